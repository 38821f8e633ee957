package ru.soldatra.simpleworldsync.service;

import java.nio.file.Path;

/**
 * A world as the sync screens name it: its local folder, whether it is on this device and in the
 * storage, and where it lives remotely.
 */
public record WorldEntry(
        String folderName,
        Path worldPath,
        boolean local,
        String displayName,
        boolean remote,
        String remoteSlug,
        String worldId
) {
}
