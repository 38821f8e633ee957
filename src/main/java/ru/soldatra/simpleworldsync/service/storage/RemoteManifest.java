/*
 * Pairs a world manifest with its world id and storage location; the local provider stores the
 * absolute folder path there.
 */
package ru.soldatra.simpleworldsync.service.storage;

import ru.soldatra.simpleworldsync.metadata.WorldManifest;

public record RemoteManifest(
        String worldId,
        String remotePath,
        WorldManifest manifest
) {
}
