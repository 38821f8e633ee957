package ru.soldatra.simpleworldsync.config;

/**
 * The settings saved in the config file. The tokens of each cloud account are transient: they go
 * to SecureTokenStore and never into the file.
 */
public final class SimpleWorldSyncConfig {
    public StorageType storageType = StorageType.LOCAL;
    public String syncFolder = "";
    public boolean showYandexApiLogInProgress;
    /**
     * Names this game installation in remote locks, so another device can tell a lock is not its
     * own.
     */
    public String deviceId = "";
    public CloudAccount yandex = new CloudAccount();
    public CloudAccount google = new CloudAccount();

    /**
     * The configured folder without surrounding spaces; "" when none is set.
     */
    public String effectiveLocalSyncFolder() {
        return syncFolder == null ? "" : syncFolder.trim();
    }

    public static final class CloudAccount {
        public boolean authorized;
        public String accountName = "";
        public String remoteFolder = "";
        public boolean accessVerified;
        public transient String accessToken = "";
        public transient String refreshToken = "";
        /**
         * Epoch seconds.
         */
        public transient long expiresAt;

        public boolean hasTokens() {
            return (accessToken != null && !accessToken.isBlank()) || (refreshToken != null && !refreshToken.isBlank());
        }
    }
}
