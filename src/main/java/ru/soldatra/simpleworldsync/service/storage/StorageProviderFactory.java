/*
 * Builds the storage backend for a config. The one-argument create uses the type saved in config,
 * the two-argument one takes an explicit type, and both pass it through StorageType.safe before
 * choosing among the local, Yandex Disk and Google Drive providers. local returns the concrete
 * local type for callers that need its extra methods.
 */
package ru.soldatra.simpleworldsync.service.storage;

import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.config.StorageType;

public final class StorageProviderFactory {
    private StorageProviderFactory() {
    }

    public static SyncStorageProvider create(ConfigManager configManager) {
        return create(configManager, configManager.getConfig().storageType);
    }

    public static SyncStorageProvider create(ConfigManager configManager, StorageType storageType) {
        return switch (StorageType.safe(storageType)) {
            case LOCAL -> local(configManager);
            case YANDEX_DISK -> new YandexDiskStorageProvider(configManager);
            case GOOGLE_DRIVE -> new GoogleDriveStorageProvider(configManager);
        };
    }

    public static LocalFolderStorageProvider local(ConfigManager configManager) {
        return new LocalFolderStorageProvider(configManager);
    }
}
