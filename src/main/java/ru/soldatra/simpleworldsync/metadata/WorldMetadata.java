package ru.soldatra.simpleworldsync.metadata;

/**
 * One side of a version comparison: the version the local world was last synced at, or the version
 * the remote manifest holds, with the device and time that produced it.
 */
public record WorldMetadata(String worldId, String worldName, long version, String deviceName, String syncTime) {
    public static WorldMetadata of(WorldManifest manifest) {
        return new WorldMetadata(manifest.worldId, manifest.worldName, manifest.version, manifest.deviceName, manifest.updatedAt);
    }
}
