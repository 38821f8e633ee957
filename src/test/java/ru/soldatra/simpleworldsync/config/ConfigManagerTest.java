/*
 * Checks ConfigManager against a temporary config folder. Account tokens are kept out of
 * simpleworldsync.json while the config still reports them. Logout clears the tokens, the
 * authorization flag and the account name, and rewrites the file. Settings written by one manager
 * are read back by a fresh one. An unreadable file gives defaults together with a non-blank device
 * id.
 */
package ru.soldatra.simpleworldsync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    @TempDir
    Path configDir;

    @Test
    void tokensStayOutOfTheConfigFileAndSignOutClearsTheAccount() throws Exception {
        ConfigManager manager = new ConfigManager(configDir);
        manager.getConfig().yandex.authorized = true;
        manager.getConfig().yandex.accountName = "player";
        manager.storeTokens(StorageType.YANDEX_DISK, "access-secret", "refresh-secret", 123L);

        String file = Files.readString(configDir.resolve("simpleworldsync.json"));
        assertFalse(file.contains("access-secret") || file.contains("refresh-secret"), file);
        assertTrue(manager.getConfig().yandex.hasTokens());

        manager.logout(StorageType.YANDEX_DISK);
        SimpleWorldSyncConfig.CloudAccount account = manager.getConfig().yandex;
        assertFalse(account.hasTokens());
        assertFalse(account.authorized);
        assertEquals("", account.accountName);
        // The file is read again, not just the object, to show that logout also saved the cleared
        // account name.
        assertFalse(Files.readString(configDir.resolve("simpleworldsync.json")).contains("player"));
    }

    @Test
    void settingsAreReadBackAndADamagedFileGivesDefaults() throws Exception {
        ConfigManager first = new ConfigManager(configDir);
        // The surrounding spaces are expected to be trimmed, so the reread folder is exactly
        // /some/folder.
        first.setSyncFolder("  /some/folder  ");
        first.setStorageType(StorageType.YANDEX_DISK);
        first.setShowYandexApiLogInProgress(true);

        SimpleWorldSyncConfig reread = new ConfigManager(configDir).getConfig();
        assertEquals("/some/folder", reread.effectiveLocalSyncFolder());
        assertEquals(StorageType.YANDEX_DISK, reread.storageType);
        assertTrue(reread.showYandexApiLogInProgress);
        // Every manager reads the same file, so the device id created by the first must come back
        // unchanged rather than being generated anew.
        assertEquals(first.getConfig().deviceId, reread.deviceId);

        // Invalid JSON must not throw: the next manager falls back to LOCAL storage, an empty
        // folder and a fresh device id.
        Files.writeString(configDir.resolve("simpleworldsync.json"), "{ not json");
        SimpleWorldSyncConfig defaults = new ConfigManager(configDir).getConfig();
        assertEquals(StorageType.LOCAL, defaults.storageType);
        assertEquals("", defaults.effectiveLocalSyncFolder());
        assertFalse(defaults.deviceId.isBlank());
    }
}
