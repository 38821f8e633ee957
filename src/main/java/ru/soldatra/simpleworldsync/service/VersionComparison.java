/*
 * Immutable result of comparing one world's local and remote metadata, where either side may be
 * absent, together with the resulting state and a message.
 */
package ru.soldatra.simpleworldsync.service;

import java.util.Optional;

import ru.soldatra.simpleworldsync.metadata.WorldMetadata;

public record VersionComparison(
    String worldFolderName,
    Optional<WorldMetadata> localMetadata,
    Optional<WorldMetadata> remoteMetadata,
    VersionState state,
    String message
) {
}
