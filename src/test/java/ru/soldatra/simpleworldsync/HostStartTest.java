/*
 * Drives a GameHost started on a temporary game folder with text commands and checks the screen
 * text each command returns. The mod menu lists three storages, with Google Drive marked inactive.
 * Clicking that entry keeps the storage choice screen and shows the in-development note. After
 * escaping, the world list shows World1 without a sync mark.
 */
package ru.soldatra.simpleworldsync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostStartTest {
    @TempDir
    Path gameDir;

    @Test
    void modMenuOpensTheSettingsWithItsThreeStorages() throws Exception {
        // World1 exists only as an empty folder that was never uploaded, so its entry must carry
        // no Synced label.
        Files.createDirectories(gameDir.resolve("saves/World1"));
        try (GameHost host = new GameHost(gameDir)) {
            String settings = host.send("modmenu");
            assertTrue(settings.contains("== screen: Simple World Sync =="), settings);
            assertTrue(settings.contains("[1] button Local folder"), settings);
            assertTrue(settings.contains("[2] button Yandex Disk"), settings);
            assertTrue(settings.contains("[3] button Google Drive In development (inactive)"), settings);

            String afterGoogle = host.send("click 3");
            assertTrue(afterGoogle.contains("Choose where worlds are synced"), afterGoogle);
            assertTrue(afterGoogle.contains("In development"), afterGoogle);

            assertTrue(host.send("esc").contains("== screen: Minecraft (stand-in host) =="));
            String worlds = host.send("worlds");
            assertTrue(worlds.contains("  World1\n"), worlds);
            assertFalse(worlds.contains("Synced"), worlds);
        }
    }
}
