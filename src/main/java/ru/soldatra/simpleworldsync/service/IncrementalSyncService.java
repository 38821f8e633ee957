/*
 * Uploads, restores, downloads and deletes worlds on the SyncStorageProvider that the current
 * config selects. It compares maps of relative path to size and SHA-256, so only files that differ
 * are moved. WorldSyncService supplies local paths, identities, locks, the local file scan and the
 * record of the last synced manifest. Each transfer reports its stage, current file and counts
 * through a Transfer to the caller's progress consumer. The loops check the cancel flag between
 * files, and failures come back as error SyncResults instead of exceptions.
 */
package ru.soldatra.simpleworldsync.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.StorageType;
import ru.soldatra.simpleworldsync.metadata.WorldIdentity;
import ru.soldatra.simpleworldsync.metadata.WorldManifest;
import ru.soldatra.simpleworldsync.service.storage.StorageProviderFactory;
import ru.soldatra.simpleworldsync.service.storage.SyncStorageProvider;
import ru.soldatra.simpleworldsync.service.storage.YandexApiDebugLog;

/**
 * Moves worlds between the saves folder and the active storage, sending only what differs from
 * the other side's manifest. It works through SyncStorageProvider alone, so every storage serves it.
 */
public final class IncrementalSyncService {
    private final ConfigManager configManager;
    private final WorldSyncService worlds;

    public IncrementalSyncService(ConfigManager configManager, WorldSyncService worlds) {
        this.configManager = configManager;
        this.worlds = worlds;
    }

    public SyncStorageProvider activeStorageProvider() {
        // A new provider is built from the config on every call, so a storage changed in the
        // settings applies from the next operation on.
        return StorageProviderFactory.create(configManager);
    }

    public boolean isWorldSyncEnabled(String folderName) {
        return worlds.isSyncEnabledForActiveStorage(worlds.identity(folderName));
    }

    public boolean isWorldSyncEnabledForAnyStorage(String folderName) {
        return worlds.identity(folderName).syncEnabled();
    }

    /**
     * The storage's name in the current language; the name saved with the link when the type is
     * unknown to this version.
     */
    public String worldSyncStorageDisplayName(String folderName) {
        // If the identity holds no storage type, or holds one that is not matched, the saved
        // display name is used; a world with no identity gives "".
        return worlds.readIdentity(folderName).map(identity -> Arrays.stream(StorageType.values())
                .filter(type -> type.name().equals(identity.storageType))
                .findFirst()
                .map(StorageType::displayName)
                .orElse(identity.storageDisplayName)).orElse("");
    }

    public boolean isSyncFolderUsable() {
        return worlds.isStorageUsable(activeStorageProvider());
    }

    /**
     * The first upload of a world links it to the active storage under a free remote folder and
     * sends every file; later ones send new and changed files and delete removed ones. The upload
     * holds a lock in the world's remote folder, and is refused when the remote version moved on
     * since this device's last sync, unless force is set.
     */
    public SyncResult incrementalUploadWorld(String folderName, String worldName, boolean force, Consumer<SyncProgress> progress, BooleanSupplier isCancelled) {
        SyncStorageProvider provider = activeStorageProvider();
        if (!worlds.isStorageUsable(provider)) {
            return SyncResult.error(Texts.string("error.storage_not_configured"));
        }
        if (!Files.isDirectory(worlds.worldPath(folderName))) {
            return SyncResult.error(Texts.string("error.world_not_found", folderName));
        }
        // A null or blank world name falls back to the folder name, both in progress messages and
        // in the manifest.
        String name = worldName == null || worldName.isBlank() ? folderName : worldName;
        StorageType storageType = worlds.activeStorageType();
        // Only Yandex Disk has a debug log, so for any other storage this does nothing.
        beginDebugLog(storageType, "upload", name);
        Transfer transfer = new Transfer(SyncOperation.UPLOAD, name, progress);
        try {
            // With no identity file, a new identity is made; a missing or blank worldId gets a
            // random UUID and a creation time.
            WorldIdentity identity = worlds.readIdentity(folderName).orElseGet(WorldIdentity::new);
            if (identity.worldId == null || identity.worldId.isBlank()) {
                identity.worldId = UUID.randomUUID().toString();
                identity.createdAt = Instant.now().toString();
            }
            // Covers a first upload and a world linked to another storage. Resetting
            // lastSyncedVersion to 0 means that if the chosen folder already holds this world at,
            // say, version 5, upload refuses unless force is set.
            if (!worlds.isSyncEnabledForActiveStorage(worlds.identity(folderName))) {
                identity.remoteSlug = freeRemoteSlug(provider, folderName, identity.worldId);
                identity.lastSyncedVersion = 0L;
            }
            Optional<WorldSyncService.SyncLock> lock = worlds.readLock(provider, identity.remoteSlug);
            // The upload is blocked only by another device's lock that is younger than
            // STALE_LOCK_AGE; this device's own lock, or a stale one, is simply overwritten.
            if (lock.isPresent() && !lock.get().isOwnedBy(configManager.getConfig().deviceId) && !lock.get().isOlderThan(WorldSyncService.STALE_LOCK_AGE)) {
                return SyncResult.error(Texts.string("launch.locked", lock.get().deviceName(), lock.get().createdAt()));
            }
            // The lock is written before any file moves, and the finally block removes it after
            // success, failure or cancel. A failed removal is only logged, so the upload's result
            // still stands.
            worlds.writeLock(provider, identity.remoteSlug);
            try {
                return upload(provider, folderName, identity, storageType, name, force, transfer, isCancelled);
            } finally {
                try {
                    worlds.removeLock(provider, identity.remoteSlug);
                } catch (IOException exception) {
                    SimpleWorldSyncClient.LOGGER.warn("Could not remove the sync lock of {}", folderName, exception);
                }
            }
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Upload of {} failed", folderName, exception);
            return SyncResult.error(Texts.string("error.upload_failed", message(exception)));
        }
    }

    /**
     * Makes the local world equal to the remote manifest of its linked folder.
     */
    public SyncResult incrementalRestoreWorld(String folderName, Consumer<SyncProgress> progress, BooleanSupplier isCancelled) {
        SyncStorageProvider provider = activeStorageProvider();
        if (!worlds.isStorageUsable(provider)) {
            return SyncResult.error(Texts.string("error.storage_not_configured"));
        }
        if (!worlds.isSyncEnabledForActiveStorage(worlds.identity(folderName))) {
            return SyncResult.error(Texts.string("error.world_not_synced", folderName));
        }
        Transfer transfer = new Transfer(SyncOperation.RESTORE, folderName, progress);
        beginDebugLog(worlds.activeStorageType(), "restore", folderName);
        try {
            // A missing identity throws NoSuchElementException, which the RuntimeException catch
            // below turns into a restore error.
            WorldIdentity identity = worlds.readIdentity(folderName).orElseThrow();
            Optional<WorldManifest> remote = provider.readManifestFile(WorldSyncService.manifestPath(identity.remoteSlug));
            if (remote.isEmpty()) {
                return SyncResult.error(Texts.string("error.remote_world_missing", identity.remoteSlug));
            }
            return restore(provider, folderName, identity, remote.get(), transfer, isCancelled);
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Restore of {} failed", folderName, exception);
            return SyncResult.error(Texts.string("error.restore_failed", message(exception)));
        }
    }

    /**
     * Makes a new local world from a remote one, under the remote folder's name or a free name
     * beside it, linked to the active storage. A download that does not finish removes the folder.
     */
    public SyncResult downloadRemoteWorld(WorldEntry entry, Consumer<SyncProgress> progress, BooleanSupplier isCancelled) {
        SyncStorageProvider provider = activeStorageProvider();
        if (!worlds.isStorageUsable(provider)) {
            return SyncResult.error(Texts.string("error.storage_not_configured"));
        }
        StorageType storageType = worlds.activeStorageType();
        Transfer transfer = new Transfer(SyncOperation.RESTORE, entry.displayName(), progress);
        beginDebugLog(storageType, "download", entry.displayName());
        // Picked before the try block so the catch can remove the folder; the folder is created
        // only after the remote manifest has been read, so a missing remote world leaves nothing
        // on disk.
        String folderName = freeLocalFolder(entry.folderName());
        try {
            Optional<WorldManifest> remote = provider.readManifestFile(WorldSyncService.manifestPath(entry.remoteSlug()));
            if (remote.isEmpty()) {
                return SyncResult.error(Texts.string("error.remote_world_missing", entry.remoteSlug()));
            }
            WorldIdentity identity = new WorldIdentity();
            identity.worldId = remote.get().worldId;
            identity.syncEnabled = true;
            identity.remoteSlug = entry.remoteSlug();
            identity.storageType = storageType.name();
            identity.storageDisplayName = storageType.displayName();
            identity.createdAt = Instant.now().toString();
            Files.createDirectories(worlds.worldPath(folderName));
            // The identity is written before any file arrives, which links the new folder to the
            // remote folder and the active storage.
            worlds.writeIdentity(folderName, identity);
            SyncResult result = restore(provider, folderName, identity, remote.get(), transfer, isCancelled);
            if (!result.success()) {
                // A failed or cancelled restore removes the whole new folder, including any files
                // that had already arrived.
                deleteLocalFolder(folderName);
                return result;
            }
            return SyncResult.ok(Texts.string("status.download_done", entry.displayName(), folderName));
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Download of {} failed", entry.remoteSlug(), exception);
            deleteLocalFolder(folderName);
            return SyncResult.error(Texts.string("error.download_failed", message(exception)));
        }
    }

    /**
     * Asks the provider to delete the entry's remote folder.
     */
    public SyncResult deleteRemoteWorld(WorldEntry entry) {
        // A blank folder would name the storage root itself.
        if (entry.remoteSlug() == null || entry.remoteSlug().isBlank()) {
            return SyncResult.error(Texts.string("error.remote_world_missing", entry.displayName()));
        }
        try {
            activeStorageProvider().delete(entry.remoteSlug());
            return SyncResult.ok(Texts.string("status.cloud_world_deleted", entry.displayName()));
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Deleting {} from the storage failed", entry.remoteSlug(), exception);
            return SyncResult.error(Texts.string("cloud.status.delete_failed", message(exception)));
        }
    }

    private SyncResult upload(SyncStorageProvider provider, String folderName, WorldIdentity identity, StorageType storageType,
                              String name, boolean force, Transfer transfer, BooleanSupplier isCancelled) throws IOException {
        String slug = identity.remoteSlug;
        transfer.stage("stage.comparing");
        Optional<WorldManifest> remote = provider.readManifestFile(WorldSyncService.manifestPath(slug));
        // A missing manifest counts as version 0, so the first upload becomes version 1.
        long remoteVersion = remote.map(manifest -> manifest.version).orElse(0L);
        // A world that is gone from the storage is uploaded anew.
        if (remote.isPresent() && remoteVersion != identity.lastSyncedVersion && !force) {
            return SyncResult.error(Texts.string("error.remote_changed", name, remoteVersion));
        }
        // With no remote manifest, the remote map is empty, so every local file counts as NEW.
        Map<String, WorldManifest.FileEntry> remoteFiles = remote.map(manifest -> manifest.files).orElse(Map.of());
        Map<String, WorldManifest.FileEntry> localFiles = worlds.scanLocalFiles(folderName);
        List<String> send = new ArrayList<>();
        localFiles.forEach((path, entry) -> {
            // FileEntry is a record, so equals compares both size and hash; a file with the same
            // size but a different hash is still sent.
            if (!entry.equals(remoteFiles.get(path))) {
                send.add(path);
            }
        });
        List<String> removed = remoteFiles.keySet().stream().filter(path -> !localFiles.containsKey(path)).toList();
        // Only the bytes to be sent count toward the total; deletions add 0.
        transfer.total(send.stream().mapToLong(path -> localFiles.get(path).size()).sum());

        WorldManifest next = new WorldManifest();
        next.worldId = identity.worldId;
        next.worldName = name;
        // Always the remote version plus one, even when force overrides a mismatch; for example,
        // remote 7 gives 8.
        next.version = remoteVersion + 1;
        next.deviceName = worlds.deviceName();
        next.updatedAt = Instant.now().toString();
        // Starts as a copy of the remote map and changes only after each file succeeds, so at any
        // point it matches what the storage holds.
        next.files = new TreeMap<>(remoteFiles);
        boolean cancelled = false;
        transfer.stage("stage.uploading");
        for (String path : send) {
            if (isCancelled.getAsBoolean()) {
                cancelled = true;
                break;
            }
            transfer.file(path);
            provider.uploadFile(slug + "/" + path, worlds.worldPath(folderName).resolve(path), null);
            // A path already present in the remote map counts as CHANGED; otherwise it counts as
            // NEW.
            transfer.done(localFiles.get(path).size(), remoteFiles.containsKey(path) ? Change.CHANGED : Change.NEW);
            next.files.put(path, localFiles.get(path));
        }
        transfer.stage("stage.deleting");
        for (String path : removed) {
            // A cancel during sending also skips all deletions.
            if (cancelled || isCancelled.getAsBoolean()) {
                cancelled = true;
                break;
            }
            transfer.file(path);
            provider.deleteFile(slug + "/" + path);
            transfer.done(0L, Change.DELETED);
            next.files.remove(path);
        }
        // A cancelled upload still describes what the storage now holds, so the manifest stays
        // true to the files.
        if (!cancelled || !next.files.equals(remoteFiles)) {
            // Skipped only when the upload was cancelled before any file changed; the remote
            // manifest and the local record then stay as they were.
            transfer.stage("stage.finishing");
            provider.writeManifestFile(WorldSyncService.manifestPath(slug), next);
            // The world is marked as linked to this storage only after the new manifest has been
            // written.
            identity.syncEnabled = true;
            identity.storageType = storageType.name();
            identity.storageDisplayName = storageType.displayName();
            worlds.recordSync(folderName, identity, next);
        }
        if (cancelled) {
            return SyncResult.error(Texts.string("status.cancelled"));
        }
        // The counts are those of files actually sent or deleted, as gathered by Transfer.
        return SyncResult.ok(Texts.string("status.upload_done", name, next.version, transfer.newFiles, transfer.changedFiles, transfer.deletedFiles));
    }

    private SyncResult restore(SyncStorageProvider provider, String folderName, WorldIdentity identity, WorldManifest remote,
                               Transfer transfer, BooleanSupplier isCancelled) throws IOException {
        transfer.stage("stage.comparing");
        Path worldPath = worlds.worldPath(folderName);
        Map<String, WorldManifest.FileEntry> localFiles = worlds.scanLocalFiles(folderName);
        // Fetches each remote file that is missing locally or differs in size or hash.
        List<String> fetch = remote.files.keySet().stream().filter(path -> !remote.files.get(path).equals(localFiles.get(path))).toList();
        // Local files that the remote manifest does not list are deleted.
        List<String> removed = localFiles.keySet().stream().filter(path -> !remote.files.containsKey(path)).toList();
        transfer.total(fetch.stream().mapToLong(path -> remote.files.get(path).size()).sum());
        // The local copy of the manifest follows each file, so a cancel leaves it true to the disk.
        WorldManifest synced = worlds.syncedManifest(folderName).orElseGet(WorldManifest::new);
        // Copied into a fresh TreeMap so the puts and removes below work on a map of their own.
        synced.files = new TreeMap<>(synced.files);

        transfer.stage("stage.downloading");
        for (String path : fetch) {
            if (isCancelled.getAsBoolean()) {
                // On cancel, the partly updated record is saved, so the next comparison starts
                // from what is really on disk.
                worlds.writeSyncedManifest(folderName, synced);
                return SyncResult.error(Texts.string("status.cancelled"));
            }
            transfer.file(path);
            // Normalizing before the check rejects remote paths that leave the world folder; for
            // example, "../other/level.dat" ends outside worldPath and aborts the restore.
            Path target = worldPath.resolve(path).normalize();
            if (!target.startsWith(worldPath)) {
                throw new IOException(Texts.string("cloud.error.unsafe_storage_path"));
            }
            Files.createDirectories(target.getParent());
            // The download goes to a sibling ".simpleworldsync-part" file and replaces the target
            // only once it is complete, so a failed download leaves the old file as it was.
            Path temporary = target.resolveSibling(target.getFileName() + ".simpleworldsync-part");
            try (InputStream input = provider.downloadFile(identity.remoteSlug + "/" + path)) {
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            transfer.done(remote.files.get(path).size(), localFiles.containsKey(path) ? Change.CHANGED : Change.NEW);
            synced.files.put(path, remote.files.get(path));
        }
        transfer.stage("stage.deleting");
        for (String path : removed) {
            if (isCancelled.getAsBoolean()) {
                worlds.writeSyncedManifest(folderName, synced);
                return SyncResult.error(Texts.string("status.cancelled"));
            }
            transfer.file(path);
            Files.deleteIfExists(worldPath.resolve(path));
            transfer.done(0L, Change.DELETED);
            synced.files.remove(path);
        }
        // Runs only after every fetch and delete has succeeded, and records the full remote
        // manifest.
        worlds.recordSync(folderName, identity, remote);
        return SyncResult.ok(Texts.string("status.restore_done", folderName, remote.version, transfer.newFiles, transfer.changedFiles, transfer.deletedFiles));
    }

    /**
     * The world's folder name, or the first of "name-2", "name-3"... that is free or already holds
     * this world.
     */
    private String freeRemoteSlug(SyncStorageProvider provider, String folderName, String worldId) throws IOException {
        // The loop has no upper bound and ends at the first usable name: 1 gives the folder name
        // itself, 2 gives "name-2", and so on.
        for (int number = 1; ; number++) {
            String slug = number == 1 ? folderName : folderName + "-" + number;
            Optional<WorldManifest> manifest = provider.readManifestFile(WorldSyncService.manifestPath(slug));
            // A name is usable if its manifest belongs to this world, or if there is no manifest
            // and nothing exists at that path; a folder without a manifest counts as taken.
            if (manifest.isPresent() ? worldId.equals(manifest.get().worldId) : !provider.exists(slug)) {
                return slug;
            }
        }
    }

    /**
     * The name with the characters that some systems refuse in file names replaced, or the first
     * of "name (2)", "name (3)"... that no local world uses.
     */
    private String freeLocalFolder(String name) {
        // Each of \ / : * ? " < > | becomes "_", so "a:b" becomes "a_b".
        String base = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        String folder = base;
        // Numbering starts at 2, so the second world gets "a_b (2)".
        for (int number = 2; Files.exists(worlds.worldPath(folder)); number++) {
            folder = base + " (" + number + ")";
        }
        return folder;
    }

    private void deleteLocalFolder(String folderName) {
        try (Stream<Path> walk = Files.walk(worlds.worldPath(folderName))) {
            // Sorting in reverse puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException exception) {
            // A folder that was never created makes Files.walk throw, which lands here as a
            // warning.
            SimpleWorldSyncClient.LOGGER.warn("Could not remove the unfinished world {}", folderName, exception);
        }
    }

    private static void beginDebugLog(StorageType storageType, String operation, String worldName) {
        if (storageType == StorageType.YANDEX_DISK) {
            YandexApiDebugLog.beginOperation(operation, worldName);
        }
    }

    private static String message(Throwable throwable) {
        // Falls back to the exception's class name, so an exception with no message still shows
        // as, for example, "NullPointerException".
        return throwable.getMessage() == null || throwable.getMessage().isBlank() ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    private enum Change {
        NEW,
        CHANGED,
        DELETED
    }

    /**
     * Counts one operation's bytes and files and hands each step on as a SyncProgress.
     */
    private static final class Transfer {
        private final SyncOperation operation;
        private final String worldName;
        private final Consumer<SyncProgress> listener;
        /**
         * Reported until the first call to stage replaces it.
         */
        private String stage = Texts.string("stage.preparing");
        private String currentFile = "";
        private long processedBytes;
        private long totalBytes;
        private int newFiles;
        private int changedFiles;
        /**
         * upload and restore read these counts directly to build their result messages.
         */
        private int deletedFiles;

        private Transfer(SyncOperation operation, String worldName, Consumer<SyncProgress> listener) {
            this.operation = operation;
            this.worldName = worldName;
            this.listener = listener;
        }

        private void stage(String key) {
            stage = Texts.string(key);
            publish();
        }

        private void total(long bytes) {
            totalBytes = bytes;
            publish();
        }

        private void file(String path) {
            currentFile = path;
            publish();
        }

        /**
         * Bytes add up toward totalBytes; deletions pass 0, so processedBytes reaches the total
         * once every file has been sent.
         */
        private void done(long bytes, Change change) {
            processedBytes += bytes;
            switch (change) {
                case NEW -> newFiles++;
                case CHANGED -> changedFiles++;
                case DELETED -> deletedFiles++;
            }
            publish();
        }

        private void publish() {
            // A null listener is allowed; the counts are still kept for the result message.
            if (listener != null) {
                listener.accept(new SyncProgress(operation, worldName, stage, processedBytes, totalBytes, currentFile, newFiles, changedFiles, deletedFiles));
            }
        }
    }
}
