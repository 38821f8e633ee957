package ru.soldatra.simpleworldsync.metadata;

import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest.json in a world's remote folder: which version of the world the folder holds and
 * its files, keyed by their path relative to the world folder with forward slashes.
 */
public final class WorldManifest {
    public String worldId;
    public String worldName;
    public long version;
    public String deviceName;
    public String updatedAt;
    public Map<String, FileEntry> files = new TreeMap<>();

    public record FileEntry(long size, String sha256) {
    }
}
