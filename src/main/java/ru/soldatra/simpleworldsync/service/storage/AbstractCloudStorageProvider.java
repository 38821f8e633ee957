/*
 * Base cloud provider that reads account state from the shared configuration and otherwise refuses
 * to work. Account data is looked up on every call through account(), which picks the Yandex entry
 * for YANDEX_DISK and the Google entry for any other storage type. Authorization state, account
 * name, remote folder and the access-verified flag all come from that entry, and logout delegates
 * to the config manager. Every file, manifest and directory operation throws an IOException with
 * the cloud-unavailable text, checkAccess always fails, and browser authorization always reports
 * that it is unavailable, so a subclass has to override each operation it supports.
 */
package ru.soldatra.simpleworldsync.service.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.SimpleWorldSyncConfig;
import ru.soldatra.simpleworldsync.config.StorageType;
import ru.soldatra.simpleworldsync.metadata.WorldManifest;

abstract class AbstractCloudStorageProvider implements CloudStorageProvider {
    private final ConfigManager configManager;
    private final StorageType storageType;
    private final String displayName;
    /**
     * Used by remoteFolder when the account has no folder set, or only whitespace.
     */
    private final String defaultRemoteFolder;

    AbstractCloudStorageProvider(ConfigManager configManager, StorageType storageType, String displayName, String defaultRemoteFolder) {
        this.configManager = configManager;
        this.storageType = storageType;
        this.displayName = displayName;
        this.defaultRemoteFolder = defaultRemoteFolder;
    }

    @Override
    public boolean isConfigured() {
        // Configured means only that tokens are stored; isAuthorized also accepts a flagged
        // account that has a name.
        return account().hasTokens();
    }

    @Override
    public StorageStatus checkAccess() {
        // Without tokens the user is told to sign in first; with tokens, access still fails here
        // because this base class reaches no cloud.
        if (!isConfigured()) {
            return StorageStatus.error(Texts.string("error.sign_in_first"));
        }
        return StorageStatus.error(Texts.string("error.cloud_storage_unavailable"));
    }

    @Override
    public StorageStatus beginAuthorization() {
        return StorageStatus.error(Texts.string("error.browser_login_unavailable"));
    }

    @Override
    public String accountStatus() {
        return Texts.string(isAuthorized() ? "status.authorized" : "status.not_authorized");
    }

    @Override
    public boolean isAuthorized() {
        SimpleWorldSyncConfig.CloudAccount account = account();
        // Either condition is enough: the authorized flag with a non-blank name, or stored tokens
        // whatever the flag says. For example, the flag set with a blank name and no tokens gives
        // false.
        if (account.authorized && account.accountName != null && !account.accountName.isBlank()) {
            return true;
        }
        if (account.hasTokens()) {
            return true;
        }
        return false;
    }

    @Override
    public String accountName() {
        // A null name becomes an empty string, so callers can display it without a null check.
        return account().accountName == null ? "" : account().accountName;
    }

    @Override
    public String remoteFolder() {
        String remoteFolder = account().remoteFolder;
        // Null, empty or all-space values fall back to defaultRemoteFolder; any other value is
        // returned as stored, without trimming.
        return remoteFolder == null || remoteFolder.isBlank() ? defaultRemoteFolder : remoteFolder;
    }

    @Override
    public boolean isAccessVerified() {
        return account().accessVerified;
    }

    /**
     * This operation and every one after it up to logout fail the same way until a subclass
     * overrides them.
     */
    @Override
    public boolean exists(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public List<StorageFileInfo> listFiles(String remotePath, boolean recursive) throws IOException {
        throw unavailable();
    }

    @Override
    public InputStream readFile(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public void writeFile(String remotePath, InputStream input, long size, ProgressCallback progress) throws IOException {
        throw unavailable();
    }

    @Override
    public void writeFile(String remotePath, byte[] content) throws IOException {
        throw unavailable();
    }

    @Override
    public void delete(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public void move(String sourcePath, String targetPath) throws IOException {
        throw unavailable();
    }

    @Override
    public void copy(String sourcePath, String targetPath) throws IOException {
        throw unavailable();
    }

    @Override
    public Instant lastModified(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public long fileSize(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public Optional<WorldManifest> readManifestFile(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public void writeManifestFile(String remotePath, WorldManifest manifest) throws IOException {
        throw unavailable();
    }

    @Override
    public List<RemoteWorldInfo> listRemoteWorlds() throws IOException {
        throw unavailable();
    }

    @Override
    public Optional<RemoteManifest> readManifest(String worldId) throws IOException {
        throw unavailable();
    }

    @Override
    public void writeManifest(String worldId, RemoteManifest manifest) throws IOException {
        throw unavailable();
    }

    @Override
    public InputStream downloadFile(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public void uploadFile(String remotePath, Path localFile, ProgressCallback progress) throws IOException {
        throw unavailable();
    }

    @Override
    public void deleteFile(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public void createDirectories(String remotePath) throws IOException {
        throw unavailable();
    }

    @Override
    public void logout() {
        configManager.logout(storageType);
    }

    @Override
    public String getDisplayName() {
        // The name comes from the storage type itself.
        return storageType.displayName();
    }

    /**
     * A new exception is built on each call, so each failure carries its own stack trace.
     */
    private IOException unavailable() {
        return new IOException(Texts.string("error.cloud_storage_unavailable"));
    }

    /**
     * Looks the account up through the config manager on every call instead of caching it; any
     * storage type other than YANDEX_DISK maps to the Google account.
     */
    private SimpleWorldSyncConfig.CloudAccount account() {
        SimpleWorldSyncConfig config = configManager.getConfig();
        return storageType == StorageType.YANDEX_DISK ? config.yandex : config.google;
    }
}
