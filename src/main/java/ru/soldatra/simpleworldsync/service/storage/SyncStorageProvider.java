/*
 * Contract shared by every storage backend. File operations take slash-separated remote path
 * strings, while listRemoteWorlds, readManifest and writeManifest work per world and find a
 * world's storage by its id. checkAccess reports problems as a StorageStatus instead of throwing.
 * downloadFile, uploadFile and deleteFile overlap with readFile, writeFile and delete; the local
 * implementation simply forwards to them.
 */
package ru.soldatra.simpleworldsync.service.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import ru.soldatra.simpleworldsync.metadata.WorldManifest;

public interface SyncStorageProvider {
    boolean isConfigured();

    StorageStatus checkAccess();

    boolean exists(String remotePath) throws IOException;

    List<StorageFileInfo> listFiles(String remotePath, boolean recursive) throws IOException;

    InputStream readFile(String remotePath) throws IOException;

    /**
     * size may be negative when unknown; the local implementation then measures the written file
     * for progress.
     */
    void writeFile(String remotePath, InputStream input, long size, ProgressCallback progress) throws IOException;

    void writeFile(String remotePath, byte[] content) throws IOException;

    void delete(String remotePath) throws IOException;

    void move(String sourcePath, String targetPath) throws IOException;

    void copy(String sourcePath, String targetPath) throws IOException;

    Instant lastModified(String remotePath) throws IOException;

    long fileSize(String remotePath) throws IOException;

    Optional<WorldManifest> readManifestFile(String remotePath) throws IOException;

    void writeManifestFile(String remotePath, WorldManifest manifest) throws IOException;

    List<RemoteWorldInfo> listRemoteWorlds() throws IOException;

    Optional<RemoteManifest> readManifest(String worldId) throws IOException;

    void writeManifest(String worldId, RemoteManifest manifest) throws IOException;

    InputStream downloadFile(String remotePath) throws IOException;

    void uploadFile(String remotePath, Path localFile, ProgressCallback progress) throws IOException;

    void deleteFile(String remotePath) throws IOException;

    void createDirectories(String remotePath) throws IOException;

    void logout();

    String getDisplayName();
}
