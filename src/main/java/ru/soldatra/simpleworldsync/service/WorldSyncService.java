/*
 * Keeps track of which local worlds are synced with the configured storage, and decides before a
 * world opens whether it may start, must be restored, conflicts, or is held by another device's
 * lock. Each world folder holds an identity JSON and a copy of the manifest it was last synced at.
 * scanLocalFiles hashes the current files, so localChangedSinceSync can compare them with that
 * copy. compareVersions reads the remote manifest and weighs its version against the identity's
 * lastSyncedVersion, and launchCheck combines that with the remote lock file. recordSync moves the
 * identity, the local copy and the shared state file to a new version together.
 */
package ru.soldatra.simpleworldsync.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.StorageType;
import ru.soldatra.simpleworldsync.metadata.SyncStateDatabase;
import ru.soldatra.simpleworldsync.metadata.WorldIdentity;
import ru.soldatra.simpleworldsync.metadata.WorldManifest;
import ru.soldatra.simpleworldsync.metadata.WorldMetadata;
import ru.soldatra.simpleworldsync.service.storage.LocalFolderStorageProvider;
import ru.soldatra.simpleworldsync.service.storage.StorageProviderFactory;
import ru.soldatra.simpleworldsync.service.storage.SyncStorageProvider;

/**
 * The bookkeeping of synced worlds. Each local world keeps its identity and a copy of the manifest
 * it was last synced at in its own folder; this device's sync records go to a state file in the
 * config folder. In the storage, each world has a folder holding manifest.json, its files and, while
 * an upload runs, a lock.
 */
public final class WorldSyncService {
    /**
     * Joined to a world's slug by manifestPath, so a slug "w1" gives "w1/manifest.json" in the
     * storage.
     */
    private static final String MANIFEST_FILE = "manifest.json";
    /**
     * Sits next to the manifest in the world's remote folder; readLock, writeLock and removeLock
     * all build the same slug + "/" + LOCK_FILE path.
     */
    static final String LOCK_FILE = "simpleworldsync.lock";
    /**
     * A foreign lock past this age makes launchCheck answer STALE_LOCK instead of LOCKED, and
     * takeOverStaleLock will delete it.
     */
    static final Duration STALE_LOCK_AGE = Duration.ofMinutes(30);
    /**
     * This file and the synced manifest copy live inside the world folder, so scanLocalFiles
     * leaves both out; otherwise every recordSync would itself look like a local change.
     */
    private static final String IDENTITY_FILE = "simpleworldsync.json";
    private static final String SYNCED_MANIFEST_FILE = "simpleworldsync-synced.json";
    /**
     * Minecraft's lock of an open world; it is never synced.
     */
    private static final String SESSION_LOCK = "session.lock";
    /**
     * Pretty-printed Gson shared by the local JSON files and the remote lock file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final ConfigManager configManager;
    private final Path savesDirectory;
    /**
     * One state file for every world on this device; recordSync rewrites it under a lock on this
     * service.
     */
    private final Path stateFile;
    private final String deviceName;

    public WorldSyncService(ConfigManager configManager, Path savesDirectory, Path configDirectory) {
        this.configManager = configManager;
        this.savesDirectory = savesDirectory;
        this.stateFile = configDirectory.resolve("simpleworldsync-state.json");
        // The host name is read once here and written into every lock and state entry from this
        // instance.
        this.deviceName = localDeviceName();
    }

    public Path worldPath(String folderName) {
        return savesDirectory.resolve(folderName);
    }

    public WorldSyncIdentity identity(String folderName) {
        // readJson also answers empty for a file it cannot parse, so a corrupt identity looks like
        // a missing one: default values, and the last flag false.
        Optional<WorldIdentity> stored = readIdentity(folderName);
        WorldIdentity value = stored.orElseGet(WorldIdentity::new);
        // The display name is passed as null; the last argument records whether an identity file
        // was actually read.
        return new WorldSyncIdentity(worldPath(folderName), folderName, null, value.worldId, value.syncEnabled,
                value.remoteSlug, value.storageType, value.lastSyncedVersion, stored.isPresent());
    }

    Optional<WorldIdentity> readIdentity(String folderName) {
        return readJson(worldPath(folderName).resolve(IDENTITY_FILE), WorldIdentity.class);
    }

    void writeIdentity(String folderName, WorldIdentity identity) throws IOException {
        writeJson(worldPath(folderName).resolve(IDENTITY_FILE), identity);
    }

    /**
     * All three must hold; a world once enabled for one storage type counts as disabled after the
     * config switches to another, because storageType is compared by enum name.
     */
    boolean isSyncEnabledForActiveStorage(WorldSyncIdentity identity) {
        return identity.syncEnabled()
                && !identity.remoteSlug().isBlank()
                && activeStorageType().name().equals(identity.storageType());
    }

    StorageType activeStorageType() {
        return StorageType.safe(configManager.getConfig().storageType);
    }

    /**
     * No network and no test file: a local folder must exist, a cloud storage must be signed in.
     */
    boolean isStorageUsable(SyncStorageProvider provider) {
        // A local folder storage is usable only when its root is set and is an existing directory;
        // an unset root gives false.
        if (provider instanceof LocalFolderStorageProvider local) {
            return local.root().map(Files::isDirectory).orElse(false);
        }
        // Cloud storages report usable from their own isConfigured, with no request sent.
        return provider.isConfigured();
    }

    String deviceName() {
        return deviceName;
    }

    /**
     * Every file of the world but Minecraft's session lock and this mod's own files, with size and
     * SHA-256, keyed by the path relative to the world folder.
     */
    Map<String, WorldManifest.FileEntry> scanLocalFiles(String folderName) throws IOException {
        Path worldPath = worldPath(folderName);
        Map<String, WorldManifest.FileEntry> files = new TreeMap<>();
        // A missing world folder gives an empty map; with no synced copy either,
        // localChangedSinceSync then sees two empty maps and answers false.
        if (!Files.isDirectory(worldPath)) {
            return files;
        }
        List<Path> regularFiles;
        // The walk stream is closed before hashing starts, because the paths are first collected
        // into a list.
        try (Stream<Path> walk = Files.walk(worldPath)) {
            regularFiles = walk.filter(Files::isRegularFile).toList();
        }
        for (Path file : regularFiles) {
            // Backslashes become slashes, so "region\r.0.0.mca" is keyed "region/r.0.0.mca" on
            // every system and matches manifests written elsewhere.
            String relative = worldPath.relativize(file).toString().replace('\\', '/');
            // The whole relative path is compared, so only these three names at the top of the
            // world are skipped; a file with the same name in a subfolder is kept.
            if (!relative.equals(SESSION_LOCK) && !relative.equals(IDENTITY_FILE) && !relative.equals(SYNCED_MANIFEST_FILE)) {
                // The TreeMap keeps the keys sorted by path.
                files.put(relative, new WorldManifest.FileEntry(Files.size(file), sha256(file)));
            }
        }
        return files;
    }

    Optional<WorldManifest> syncedManifest(String folderName) {
        return readJson(worldPath(folderName).resolve(SYNCED_MANIFEST_FILE), WorldManifest.class);
    }

    void writeSyncedManifest(String folderName, WorldManifest manifest) throws IOException {
        writeJson(worldPath(folderName).resolve(SYNCED_MANIFEST_FILE), manifest);
    }

    /**
     * Records that the local world now equals the given manifest: the identity takes its version,
     * the manifest is kept as the local copy, and this device's state file gets the sync.
     */
    void recordSync(String folderName, WorldIdentity identity, WorldManifest manifest) throws IOException {
        // The three writes run in this order, and an exception from one stops the later ones.
        identity.lastSyncedVersion = manifest.version;
        writeIdentity(folderName, identity);
        writeSyncedManifest(folderName, manifest);
        // Reading and rewriting the shared state file is one step under this object's monitor, so
        // two worlds recorded at once through this instance cannot lose each other's entries.
        synchronized (this) {
            SyncStateDatabase database = readJson(stateFile, SyncStateDatabase.class).orElseGet(SyncStateDatabase::new);
            // A world seen for the first time gets a fresh entry keyed by its worldId.
            SyncStateDatabase.SyncStateEntry entry = database.worlds.computeIfAbsent(identity.worldId, ignored -> new SyncStateDatabase.SyncStateEntry());
            entry.lastSyncedVersion = manifest.version;
            // Right after a sync the local and known remote versions are equal, both taken from
            // the manifest.
            entry.lastKnownRemoteVersion = manifest.version;
            entry.lastUploadDevice = manifest.deviceName;
            // Stored as ISO-8601 instant text.
            entry.lastSyncTime = Instant.now().toString();
            writeJson(stateFile, database);
        }
    }

    /**
     * True when the world's files differ from the manifest it was last synced at.
     */
    boolean localChangedSinceSync(String folderName) throws IOException {
        // Without a synced copy the scan is compared with an empty map, so any world holding even
        // one file counts as changed.
        Map<String, WorldManifest.FileEntry> synced = syncedManifest(folderName).map(manifest -> manifest.files).orElse(Map.of());
        // Map equality compares path by path, so an added, removed or altered entry makes the
        // result true.
        return !scanLocalFiles(folderName).equals(synced);
    }

    /**
     * Compares the version the world was last synced at with the version in the storage.
     */
    public VersionComparison compareVersions(String folderName) {
        // A provider is built from the current config on every call, so a storage switch takes
        // effect at once.
        return compareVersions(folderName, identity(folderName), StorageProviderFactory.create(configManager));
    }

    private VersionComparison compareVersions(String folderName, WorldSyncIdentity identity, SyncStorageProvider provider) {
        // The local side is always present and comes from the identity alone, plus the synced
        // copy's updatedAt, which is "" when there is no copy.
        Optional<WorldMetadata> local = Optional.of(new WorldMetadata(identity.worldId(), identity.worldDisplayName(),
                identity.lastSyncedVersion(), deviceName, syncedManifest(folderName).map(manifest -> manifest.updatedAt).orElse("")));
        // An unusable storage returns before any remote read is tried.
        if (!isStorageUsable(provider)) {
            return new VersionComparison(folderName, local, Optional.empty(), VersionState.NOT_CONFIGURED,
                    Texts.string("launch.storage_unavailable", provider.getDisplayName()));
        }
        try {
            Optional<WorldMetadata> remote = provider.readManifestFile(manifestPath(identity.remoteSlug())).map(WorldMetadata::of);
            // No readable remote manifest means the world was never uploaded: NO_REMOTE.
            if (remote.isEmpty()) {
                return new VersionComparison(folderName, local, remote, VersionState.NO_REMOTE, "");
            }
            long remoteVersion = remote.get().version();
            // With lastSyncedVersion 4, a remote version 5 gives REMOTE_NEWER, 3 gives LOCAL_NEWER
            // and 4 gives SAME; LOCAL_NEWER thus means the remote fell below what this device last
            // synced, not that local edits exist.
            VersionState state = remoteVersion == identity.lastSyncedVersion() ? VersionState.SAME
                    : remoteVersion > identity.lastSyncedVersion() ? VersionState.REMOTE_NEWER : VersionState.LOCAL_NEWER;
            return new VersionComparison(folderName, local, remote, state, "");
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not read the remote manifest of {}", folderName, exception);
            return new VersionComparison(folderName, local, Optional.empty(), VersionState.UNKNOWN,
                    Texts.string("launch.storage_unreachable", provider.getDisplayName(), exception.getMessage()));
        }
    }

    /**
     * Decides what must happen before a sync-enabled world starts. A lock of another device wins
     * over versions; an unchanged local world follows a newer remote one, a changed one conflicts.
     */
    public WorldLaunchCheck launchCheck(String folderName) {
        WorldSyncIdentity identity = identity(folderName);
        // A world without sync for the active storage starts as DISABLED, with no storage access
        // at all.
        if (!isSyncEnabledForActiveStorage(identity)) {
            return new WorldLaunchCheck(WorldLaunchCheck.Action.DISABLED, "");
        }
        SyncStorageProvider provider = StorageProviderFactory.create(configManager);
        try {
            // The lock is read only from a usable storage; an unusable one falls through to
            // compareVersions, which answers NOT_CONFIGURED.
            if (isStorageUsable(provider)) {
                Optional<SyncLock> lock = readLock(provider, identity.remoteSlug());
                // This device's own lock is ignored, so a lock left by an upload that stopped here
                // does not block it.
                if (lock.isPresent() && !lock.get().isOwnedBy(configManager.getConfig().deviceId)) {
                    boolean stale = lock.get().isOlderThan(STALE_LOCK_AGE);
                    return new WorldLaunchCheck(stale ? WorldLaunchCheck.Action.STALE_LOCK : WorldLaunchCheck.Action.LOCKED,
                            Texts.string(stale ? "launch.stale_lock" : "launch.locked", lock.get().deviceName(), lock.get().createdAt()));
                }
            }
            VersionComparison comparison = compareVersions(folderName, identity, provider);
            return switch (comparison.state()) {
                // A world that was never uploaded may start just like an up-to-date one.
                case SAME, NO_REMOTE -> new WorldLaunchCheck(WorldLaunchCheck.Action.READY, "");
                // A newer remote only needs a restore when nothing changed locally since the last
                // sync; local edits on top of an older version conflict.
                case REMOTE_NEWER -> localChangedSinceSync(folderName)
                        ? new WorldLaunchCheck(WorldLaunchCheck.Action.CONFLICT, Texts.string("conflict.message"))
                        : new WorldLaunchCheck(WorldLaunchCheck.Action.RESTORE_REQUIRED, Texts.string("launch.restore_required"));
                case LOCAL_NEWER -> new WorldLaunchCheck(WorldLaunchCheck.Action.CONFLICT, Texts.string("conflict.message"));
                // Both cases reuse the comparison's message, which names the storage and, for
                // UNKNOWN, the error.
                case NOT_CONFIGURED, UNKNOWN -> new WorldLaunchCheck(WorldLaunchCheck.Action.SYNC_FOLDER_MISSING, comparison.message());
            };
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Launch check of {} failed", folderName, exception);
            return new WorldLaunchCheck(WorldLaunchCheck.Action.SYNC_FOLDER_MISSING,
                    Texts.string("launch.storage_unreachable", provider.getDisplayName(), exception.getMessage()));
        }
    }

    /**
     * Removes a lock that another device left behind longer ago than the stale limit.
     */
    public void takeOverStaleLock(String folderName) throws IOException {
        // Age is the only test: neither the owner of the lock nor whether the storage is usable is
        // checked here.
        SyncStorageProvider provider = StorageProviderFactory.create(configManager);
        String slug = identity(folderName).remoteSlug();
        Optional<SyncLock> lock = readLock(provider, slug);
        if (lock.isPresent() && lock.get().isOlderThan(STALE_LOCK_AGE)) {
            removeLock(provider, slug);
        }
    }

    /**
     * Where a world's manifest lives in the storage.
     */
    static String manifestPath(String remoteSlug) {
        return remoteSlug + "/" + MANIFEST_FILE;
    }

    Optional<SyncLock> readLock(SyncStorageProvider provider, String remoteSlug) throws IOException {
        String path = remoteSlug + "/" + LOCK_FILE;
        // An absent lock answers empty after an exists check, with no read attempted.
        if (!provider.exists(path)) {
            return Optional.empty();
        }
        try (InputStream input = provider.readFile(path)) {
            // Gson gives null for an empty file, which becomes an empty Optional.
            return Optional.ofNullable(GSON.fromJson(new String(input.readAllBytes(), StandardCharsets.UTF_8), SyncLock.class));
        }
    }

    void writeLock(SyncStorageProvider provider, String remoteSlug) throws IOException {
        // createdAt is ISO-8601 text, the form isOlderThan parses back.
        SyncLock lock = new SyncLock(configManager.getConfig().deviceId, deviceName, Instant.now().toString());
        provider.writeFile(remoteSlug + "/" + LOCK_FILE, GSON.toJson(lock).getBytes(StandardCharsets.UTF_8));
    }

    void removeLock(SyncStorageProvider provider, String remoteSlug) throws IOException {
        provider.deleteFile(remoteSlug + "/" + LOCK_FILE);
    }

    /**
     * The lock an upload keeps in the world's remote folder.
     */
    record SyncLock(String deviceId, String deviceName, String createdAt) {
        boolean isOwnedBy(String otherDeviceId) {
            // A lock without a device id is never owned, so it blocks every device until it turns
            // stale.
            return deviceId != null && deviceId.equals(otherDeviceId);
        }

        boolean isOlderThan(Duration age) {
            try {
                // Created at 10:00 with a 30-minute age, at 10:31 the cutoff is 10:01, so the lock
                // is older and stale.
                return Instant.parse(createdAt).isBefore(Instant.now().minus(age));
            } catch (RuntimeException exception) {
                // A missing or unparseable time counts as stale, so such a lock can always be
                // taken over.
                return true;
            }
        }
    }

    private static String localDeviceName() {
        try {
            // UnknownHostException is an IOException, so a machine without a resolvable name gets
            // the fixed fallback.
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException exception) {
            return "unknown device";
        }
    }

    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest is updated as bytes pass through, and copying into a null stream reads
            // the whole file without holding it in memory.
            try (InputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
                input.transferTo(OutputStream.nullOutputStream());
            }
            // Lowercase hex, 64 characters for SHA-256.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    private static <T> Optional<T> readJson(Path file, Class<T> type) {
        // A missing file answers empty without a log line; a file that fails to read or parse is
        // logged and also answers empty.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type));
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not read {}", file, exception);
            return Optional.empty();
        }
    }

    private static void writeJson(Path file, Object value) throws IOException {
        // The parent is created first, so writing into a new world folder or config folder works.
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(value), StandardCharsets.UTF_8);
    }
}
