/*
 * Describes one stored file or directory with size, modification time and hashes; the
 * four-argument constructor sets both hashes to empty strings, as the local provider does.
 */
package ru.soldatra.simpleworldsync.service.storage;

import java.time.Instant;

public record StorageFileInfo(
        String path,
        boolean directory,
        long size,
        Instant modifiedAt,
        String sha256,
        String md5
) {
    public StorageFileInfo(String path, boolean directory, long size, Instant modifiedAt) {
        this(path, directory, size, modifiedAt, "", "");
    }
}
