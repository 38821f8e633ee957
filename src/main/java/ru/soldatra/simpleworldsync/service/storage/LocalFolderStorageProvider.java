/*
 * Implements the storage contract on a folder of the local filesystem chosen in config, so
 * "remote" paths are plain files under that folder. Each method taking a remote path turns it into
 * a real path through resolve, which re-reads the configured root, removes leading slashes,
 * converts backslashes and refuses any result that normalizes to a place outside the root. Worlds
 * live as one subdirectory each under the root, holding a manifest.json. A world is located either
 * by a subdirectory named after its id or by scanning the manifests of all subdirectories.
 * Manifests go through one shared Gson, and an unreadable manifest is logged and treated as
 * absent.
 */
package ru.soldatra.simpleworldsync.service.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.StorageType;
import ru.soldatra.simpleworldsync.metadata.WorldManifest;

public final class LocalFolderStorageProvider implements SyncStorageProvider {
    /**
     * Pretty printing makes written manifests indented multi-line JSON; reading accepts any JSON
     * layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Scratch file that checkAccess writes, reads back and deletes to prove real access to the
     * folder.
     */
    private static final String ACCESS_TEST_FILE = ".simpleworldsync-access-test.tmp";

    /**
     * Config is read again on each root() call, so a changed sync folder takes effect without
     * building a new provider.
     */
    private final ConfigManager configManager;

    public LocalFolderStorageProvider(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Absolute, normalized form of the configured folder, or empty when unset or blank; for
     * example "a/../sync" with working directory /home/u becomes /home/u/sync.
     */
    public Optional<Path> root() {
        String configured = configManager.getConfig().effectiveLocalSyncFolder();
        if (configured == null || configured.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(Path.of(configured).toAbsolutePath().normalize());
    }

    @Override
    public boolean isConfigured() {
        // Only checks that a folder string is set; whether it exists or is usable is left to
        // checkAccess.
        return root().isPresent();
    }

    @Override
    public StorageStatus checkAccess() {
        return checkAccess(configManager.getConfig().effectiveLocalSyncFolder());
    }

    /**
     * Static and driven by its argument, so any candidate path can be checked, not only the
     * configured one. Checks run in order (blank, unparsable, missing, not a directory, not
     * readable, not writable, then a real write and read-back) and the first failure decides the
     * message.
     */
    public static StorageStatus checkAccess(String configuredPath) {
        if (configuredPath == null || configuredPath.isBlank()) {
            return StorageStatus.error(Texts.string("error.sync_folder_not_selected"));
        }

        Path folder;
        try {
            folder = Path.of(configuredPath).toAbsolutePath().normalize();
        } catch (RuntimeException exception) {
            return StorageStatus.error(Texts.string("error.folder_not_found"));
        }

        if (!Files.exists(folder)) {
            return StorageStatus.error(Texts.string("error.folder_not_found"));
        }
        if (!Files.isDirectory(folder)) {
            return StorageStatus.error(Texts.string("error.path_not_folder"));
        }
        if (!Files.isReadable(folder)) {
            return StorageStatus.error(Texts.string("error.no_read_access"));
        }
        if (!Files.isWritable(folder)) {
            return StorageStatus.error(Texts.string("error.no_write_access"));
        }

        // Permission flags alone may not match what the filesystem actually allows, so a real file
        // is written and read back.
        Path testFile = folder.resolve(ACCESS_TEST_FILE);
        try {
            // CREATE with TRUNCATE_EXISTING overwrites a test file left over from an earlier run.
            Files.writeString(
                    testFile,
                    "simple-world-sync",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
        } catch (IOException exception) {
            return StorageStatus.error(Texts.string("error.no_write_access"));
        }

        try {
            String content = Files.readString(testFile, StandardCharsets.UTF_8);
            // Reading back different content counts as a read failure.
            if (!"simple-world-sync".equals(content)) {
                return StorageStatus.error(Texts.string("error.no_read_access"));
            }
            return StorageStatus.ok(Texts.string("status.local_access_ok"));
        } catch (IOException exception) {
            return StorageStatus.error(Texts.string("error.no_read_access"));
        } finally {
            try {
                Files.deleteIfExists(testFile);
            } catch (IOException exception) {
                SimpleWorldSyncClient.LOGGER.warn("Could not remove sync folder access test file {}", testFile, exception);
            }
        }
    }

    @Override
    public boolean exists(String remotePath) throws IOException {
        return Files.exists(resolve(remotePath));
    }

    @Override
    public List<StorageFileInfo> listFiles(String remotePath, boolean recursive) throws IOException {
        // A missing start path gives an empty list instead of an error.
        Path start = resolve(remotePath);
        if (!Files.exists(start)) {
            return List.of();
        }
        List<StorageFileInfo> result = new ArrayList<>();
        // Non-recursive mode lists direct children only, files and subdirectories alike.
        if (!recursive) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(start)) {
                for (Path path : stream) {
                    result.add(fileInfo(path));
                }
            }
            return result;
        }

        // Recursive mode adds every file and subdirectory below start; paths in the result are
        // relative to the sync root, not to start.
        Files.walkFileTree(start, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                result.add(fileInfo(file));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Leaves start itself out, so listing "w" returns what is inside "w" but not "w".
                if (!dir.equals(start)) {
                    result.add(fileInfo(dir));
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return result;
    }

    @Override
    public InputStream readFile(String remotePath) throws IOException {
        return Files.newInputStream(resolve(remotePath), StandardOpenOption.READ);
    }

    @Override
    public void writeFile(String remotePath, InputStream input, long size, ProgressCallback progress) throws IOException {
        Path target = resolve(remotePath);
        // Parent folders are created first, so a nested path such as "w/region/r.0.0.mca" can be
        // written into an empty folder.
        Files.createDirectories(target.getParent());
        // REPLACE_EXISTING overwrites an existing file; Files.copy reads the stream to its end but
        // does not close it, so the caller keeps ownership.
        Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        // Progress is reported once, after the copy, with done equal to total; a negative size
        // means unknown and the written file is measured instead, e.g. size -1 and 5000 bytes
        // written gives onProgress(5000, 5000).
        if (progress != null) {
            long total = size >= 0L ? size : Files.size(target);
            progress.onProgress(total, total);
        }
    }

    @Override
    public void writeFile(String remotePath, byte[] content) throws IOException {
        Path target = resolve(remotePath);
        Files.createDirectories(target.getParent());
        Files.write(target, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    @Override
    public void delete(String remotePath) throws IOException {
        Path target = resolve(remotePath);
        // Covers plain files and missing paths; deleteIfExists makes deleting an absent path a
        // no-op.
        if (!Files.isDirectory(target)) {
            Files.deleteIfExists(target);
            return;
        }

        // Files.walk yields a directory before its contents; reverse order puts deeper paths first
        // ("a/b/c", then "a/b", then "a"), so each directory is already empty when it is deleted.
        try (Stream<Path> stream = Files.walk(target)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    @Override
    public void move(String sourcePath, String targetPath) throws IOException {
        Path target = resolve(targetPath);
        Files.createDirectories(target.getParent());
        // Both ends go through resolve, so neither the source nor the target can leave the root;
        // an existing target is replaced.
        Files.move(resolve(sourcePath), target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void copy(String sourcePath, String targetPath) throws IOException {
        Path target = resolve(targetPath);
        Files.createDirectories(target.getParent());
        Files.copy(resolve(sourcePath), target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public Instant lastModified(String remotePath) throws IOException {
        return Files.getLastModifiedTime(resolve(remotePath)).toInstant();
    }

    @Override
    public long fileSize(String remotePath) throws IOException {
        return Files.size(resolve(remotePath));
    }

    @Override
    public Optional<WorldManifest> readManifestFile(String remotePath) throws IOException {
        // A missing or malformed file gives an empty result instead of an exception.
        return readWorldManifest(resolve(remotePath));
    }

    @Override
    public void writeManifestFile(String remotePath, WorldManifest manifest) throws IOException {
        Path target = resolve(remotePath);
        Files.createDirectories(target.getParent());
        // Truncation keeps a shorter manifest from leaving a tail of older JSON behind it.
        try (Writer writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            GSON.toJson(manifest, writer);
        }
    }

    @Override
    public List<RemoteWorldInfo> listRemoteWorlds() throws IOException {
        // Each direct subdirectory holding a readable manifest.json counts as one remote world;
        // other entries are skipped silently.
        Optional<Path> root = root();
        if (root.isEmpty() || !Files.isDirectory(root.get())) {
            return List.of();
        }

        List<RemoteWorldInfo> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root.get())) {
            for (Path remoteWorldDir : stream) {
                if (!Files.isDirectory(remoteWorldDir)) {
                    continue;
                }
                Optional<WorldManifest> manifest = readWorldManifest(remoteWorldDir.resolve("manifest.json"));
                if (manifest.isEmpty()) {
                    continue;
                }

                WorldManifest value = manifest.get();
                // Folder name becomes remoteSlug and also the display name when the manifest has
                // no worldName; a missing worldId becomes "".
                result.add(new RemoteWorldInfo(
                        value.worldId == null ? "" : value.worldId,
                        remoteWorldDir.getFileName().toString(),
                        value.worldName == null ? remoteWorldDir.getFileName().toString() : value.worldName,
                        value.version
                ));
            }
        }
        return result;
    }

    @Override
    public Optional<RemoteManifest> readManifest(String worldId) throws IOException {
        Optional<Path> remoteWorldDir = findRemoteWorldDir(worldId);
        if (remoteWorldDir.isEmpty()) {
            return Optional.empty();
        }
        Optional<WorldManifest> manifest = readWorldManifest(remoteWorldDir.get().resolve("manifest.json"));
        // remotePath in the result is the absolute world folder as a string.
        return manifest.map(value -> new RemoteManifest(worldId, remoteWorldDir.get().toString(), value));
    }

    @Override
    public void writeManifest(String worldId, RemoteManifest manifest) throws IOException {
        // An existing folder, found by name or by manifest id, is reused; otherwise a folder named
        // after worldId is created under the root, and with no root set an IllegalStateException
        // is thrown.
        Path remoteWorldDir = findRemoteWorldDir(worldId).orElseGet(() -> root()
                .orElseThrow(() -> new IllegalStateException(Texts.string("error.sync_folder_not_selected")))
                .resolve(worldId));
        Files.createDirectories(remoteWorldDir);

        // With no open options, newBufferedWriter creates the file or truncates an existing one.
        try (Writer writer = Files.newBufferedWriter(remoteWorldDir.resolve("manifest.json"), StandardCharsets.UTF_8)) {
            // Only the inner WorldManifest is stored; the record's worldId and remotePath are not
            // written.
            GSON.toJson(manifest.manifest(), writer);
        }
    }

    @Override
    public InputStream downloadFile(String remotePath) throws IOException {
        // Local storage needs no separate transfer path, so download, upload and deleteFile
        // forward to readFile, writeFile and delete.
        return readFile(remotePath);
    }

    @Override
    public void uploadFile(String remotePath, Path localFile, ProgressCallback progress) throws IOException {
        try (InputStream input = Files.newInputStream(localFile, StandardOpenOption.READ)) {
            // Passing the file's real size makes the reported total equal that size.
            writeFile(remotePath, input, Files.size(localFile), progress);
        }
    }

    @Override
    public void deleteFile(String remotePath) throws IOException {
        delete(remotePath);
    }

    @Override
    public void createDirectories(String remotePath) throws IOException {
        Files.createDirectories(resolve(remotePath));
    }

    @Override
    public void logout() {
        // Local folder storage keeps no cloud session.
    }

    @Override
    public String getDisplayName() {
        return StorageType.LOCAL.displayName();
    }

    /**
     * Blank id or no root gives empty. A folder named exactly worldId wins; otherwise
     * subdirectories are scanned and the first whose manifest has a matching worldId is returned,
     * in directory-stream order.
     */
    private Optional<Path> findRemoteWorldDir(String worldId) throws IOException {
        Optional<Path> root = root();
        if (root.isEmpty() || worldId == null || worldId.isBlank()) {
            return Optional.empty();
        }

        Path direct = root.get().resolve(worldId);
        if (Files.isDirectory(direct)) {
            return Optional.of(direct);
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root.get())) {
            for (Path candidate : stream) {
                if (!Files.isDirectory(candidate)) {
                    continue;
                }
                Optional<WorldManifest> manifest = readWorldManifest(candidate.resolve("manifest.json"));
                if (manifest.isPresent() && worldId.equals(manifest.get().worldId)) {
                    return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Returns empty for a missing or non-regular file, an I/O error, a Gson parse error, and an
     * empty file, for which fromJson returns null.
     */
    private Optional<WorldManifest> readWorldManifest(Path manifestPath) {
        if (!Files.isRegularFile(manifestPath)) {
            return Optional.empty();
        }
        try (Reader reader = Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8)) {
            return Optional.ofNullable(GSON.fromJson(reader, WorldManifest.class));
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not read remote manifest {}", manifestPath, exception);
            return Optional.empty();
        }
    }

    /**
     * Path must lie under the root; the relative path uses forward slashes, directories report
     * size 0, and both hashes are left empty.
     */
    private StorageFileInfo fileInfo(Path path) throws IOException {
        Path root = root().orElseThrow(() -> new IOException(Texts.string("error.sync_folder_not_selected")));
        String relativePath = normalizeRemotePath(root.relativize(path).toString());
        return new StorageFileInfo(
                relativePath,
                Files.isDirectory(path),
                Files.isDirectory(path) ? 0L : Files.size(path),
                Files.getLastModifiedTime(path).toInstant()
        );
    }

    private Path resolve(String remotePath) throws IOException {
        // After normalization, "../other" under root /data/sync becomes /data/other, which fails
        // the check; Path.startsWith compares whole name elements, so /data/sync2 is not inside
        // /data/sync.
        Path root = root().orElseThrow(() -> new IOException(Texts.string("error.sync_folder_not_selected")));
        // Leading slashes are stripped first because resolving an absolute path would discard the
        // root.
        Path target = root.resolve(normalizeRemotePath(remotePath)).toAbsolutePath().normalize();
        if (!target.startsWith(root.toAbsolutePath().normalize())) {
            throw new IOException(Texts.string("cloud.error.unsafe_storage_path"));
        }
        return target;
    }

    private String normalizeRemotePath(String remotePath) {
        // Null means the root itself; for example "\w\level.dat" becomes "w/level.dat".
        String value = remotePath == null ? "" : remotePath.replace('\\', '/');
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value;
    }
}
