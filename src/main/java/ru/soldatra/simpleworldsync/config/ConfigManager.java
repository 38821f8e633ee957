/*
 * Keeps one SimpleWorldSyncConfig for the game session, read from simpleworldsync.json in the
 * config directory, and writes the whole object back after each change. Tokens take a separate
 * path. The constructor loads the file first and then fills each cloud account's tokens from
 * SecureTokenStore. storeTokens and logout update both the store and the in-memory account. Only
 * save is synchronized; the setters change the shared config object directly before calling it.
 */
package ru.soldatra.simpleworldsync.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;

/**
 * Reads the config file once and writes it on every change. Tokens are kept in the config object
 * for the running game and stored through SecureTokenStore.
 */
public final class ConfigManager {
    /**
     * Gson leaves transient fields out by default, so the tokens never reach the JSON file; pretty
     * printing keeps the file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configFile;
    private final SecureTokenStore tokenStore;
    private final SimpleWorldSyncConfig config;

    public ConfigManager(Path configDirectory) {
        this.configFile = configDirectory.resolve("simpleworldsync.json");
        this.tokenStore = new SecureTokenStore(configDirectory);
        // load must run before loadTokens, because it is load that guarantees the yandex and
        // google accounts are not null.
        this.config = load();
        loadTokens(StorageType.YANDEX_DISK, config.yandex);
        loadTokens(StorageType.GOOGLE_DRIVE, config.google);
        // A missing or blank id is replaced by a random UUID and saved at once, so the same id is
        // used after every restart.
        if (config.deviceId == null || config.deviceId.isBlank()) {
            config.deviceId = UUID.randomUUID().toString();
            save();
        }
    }

    public SimpleWorldSyncConfig getConfig() {
        return config;
    }

    public synchronized void save() {
        try {
            Files.createDirectories(configFile.getParent());
            // The whole config is rewritten each time; if the write fails, only a warning is
            // logged and the change still lives in memory for this session.
            Files.writeString(configFile, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not save config {}", configFile, exception);
        }
    }

    public void setSyncFolder(String folder) {
        // A null folder is stored as "", matching what effectiveLocalSyncFolder returns when no
        // folder is set.
        config.syncFolder = folder == null ? "" : folder.trim();
        save();
    }

    public void setStorageType(StorageType storageType) {
        // Goes through StorageType.safe, the same way load treats the value read from the file.
        config.storageType = StorageType.safe(storageType);
        save();
    }

    public void setShowYandexApiLogInProgress(boolean show) {
        config.showYandexApiLogInProgress = show;
        save();
    }

    /**
     * A failing credential store is logged; the tokens then last for this game session.
     */
    public void storeTokens(StorageType storageType, String accessToken, String refreshToken, long expiresAt) {
        SimpleWorldSyncConfig.CloudAccount account = account(storageType);
        // Null tokens become "", which hasTokens treats as no token.
        account.accessToken = accessToken == null ? "" : accessToken;
        account.refreshToken = refreshToken == null ? "" : refreshToken;
        account.expiresAt = expiresAt;
        try {
            tokenStore.save(storageType, new SecureTokenStore.TokenCredentials(account.accessToken, account.refreshToken, expiresAt));
        } catch (IOException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not store {} tokens with {}", storageType, tokenStore.backendName(), exception);
        }
        // Writes the non-token settings; the tokens themselves have only gone to the store above.
        save();
    }

    /**
     * Clears the tokens and the account of that storage; the remote folder setting stays.
     */
    public void logout(StorageType storageType) {
        SimpleWorldSyncConfig.CloudAccount account = account(storageType);
        account.authorized = false;
        account.accountName = "";
        account.accessVerified = false;
        account.accessToken = "";
        account.refreshToken = "";
        account.expiresAt = 0L;
        try {
            // If the store cannot delete, the in-memory tokens are already cleared, so this
            // session is logged out either way.
            tokenStore.delete(storageType);
        } catch (IOException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not delete {} tokens from {}", storageType, tokenStore.backendName(), exception);
        }
        save();
    }

    /**
     * A missing or unreadable file gives the defaults; missing parts of a readable one are filled
     * in.
     */
    private SimpleWorldSyncConfig load() {
        SimpleWorldSyncConfig loaded = null;
        if (Files.isRegularFile(configFile)) {
            try {
                loaded = GSON.fromJson(Files.readString(configFile, StandardCharsets.UTF_8), SimpleWorldSyncConfig.class);
            } catch (IOException | RuntimeException exception) {
                SimpleWorldSyncClient.LOGGER.warn("Could not read config {}, using defaults", configFile, exception);
            }
        }
        // Gson returns null for an empty file, which also leads to a fresh default config here.
        SimpleWorldSyncConfig result = loaded == null ? new SimpleWorldSyncConfig() : loaded;
        result.storageType = StorageType.safe(result.storageType);
        // Catches an explicit null in the file; an omitted field already keeps the field
        // initializer's value.
        result.yandex = result.yandex == null ? new SimpleWorldSyncConfig.CloudAccount() : result.yandex;
        result.google = result.google == null ? new SimpleWorldSyncConfig.CloudAccount() : result.google;
        return result;
    }

    private void loadTokens(StorageType storageType, SimpleWorldSyncConfig.CloudAccount account) {
        try {
            Optional<SecureTokenStore.TokenCredentials> credentials = tokenStore.load(storageType);
            // When the store holds nothing for this storage, the account keeps its empty tokens.
            credentials.ifPresent(value -> {
                account.accessToken = value.accessToken();
                account.refreshToken = value.refreshToken();
                account.expiresAt = value.expiresAt();
            });
        } catch (IOException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not load {} tokens from {}", storageType, tokenStore.backendName(), exception);
        }
    }

    private SimpleWorldSyncConfig.CloudAccount account(StorageType storageType) {
        // Every type other than YANDEX_DISK, LOCAL included, maps to the google account.
        return storageType == StorageType.YANDEX_DISK ? config.yandex : config.google;
    }
}
