/*
 * Drives the mod menu's storage settings through GameHost and reads the saved config. A checked
 * folder switches storage to LOCAL, is written to simpleworldsync.json and shows up again after a
 * restart. A file path is refused and nothing is saved. The help screen shows text from the
 * language file instead of the raw key.
 */
package ru.soldatra.simpleworldsync.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldatra.simpleworldsync.GameHost;

class LocalStorageSettingsTest {
    @TempDir
    Path gameDir;
    @TempDir
    Path syncFolder;

    @Test
    void aCheckedFolderIsSavedAndReadBackAfterARestart() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Starting from YANDEX_DISK makes the switch to LOCAL visible in the saved file.
        Files.writeString(gameDir.resolve("config/simpleworldsync.json"), "{\"storageType\": \"YANDEX_DISK\"}");
        try (GameHost host = new GameHost(gameDir)) {
            // Field 2 on the local folder screen holds the sync folder path.
            host.send("modmenu", "click 1", "type 2 " + syncFolder);
            String used = host.send("click Use storage");
            assertTrue(used.contains("Local folder is now used for sync"), used);
        }
        String config = Files.readString(gameDir.resolve("config/simpleworldsync.json"));
        assertTrue(config.contains("\"storageType\": \"LOCAL\""), config);
        assertTrue(config.contains(syncFolder.toString()), config);

        // A new host reads the file again, so the menu marks Local folder as used and the field
        // shows the saved path.
        try (GameHost host = new GameHost(gameDir)) {
            assertTrue(host.send("modmenu").contains("[1] button Local folder Used"));
            String settings = host.send("click 1");
            assertTrue(settings.contains("[2] field Sync folder: \"" + syncFolder + "\""), settings);
        }
    }

    @Test
    void aFileInsteadOfAFolderIsRefusedAndNothingIsSaved() throws Exception {
        Path file = Files.writeString(syncFolder.resolve("notes.txt"), "not a folder");
        try (GameHost host = new GameHost(gameDir)) {
            host.send("modmenu", "click 1", "type 2 " + file);
            String refused = host.send("click Use storage");
            assertTrue(refused.contains("The path is a file, not a folder"), refused);
        }
        String config = Files.readString(gameDir.resolve("config/simpleworldsync.json"));
        // The refused path leaves syncFolder empty in the config file the host wrote.
        assertTrue(config.contains("\"syncFolder\": \"\""), config);
    }

    @Test
    void theHelpButtonShowsTheStorageHelpFromTheLanguageFile() throws Exception {
        try (GameHost host = new GameHost(gameDir)) {
            String help = host.send("modmenu", "click Yandex Disk", "click ?");
            assertTrue(help.contains("== screen: Simple World Sync help ==\n  Simple World Sync help\n  Yandex Disk\n"), help);
            assertTrue(help.contains("Press Sign in with Yandex: the Yandex sign-in page opens in the browser."), help);
            // The raw key must not appear, which shows the help text was looked up in the language
            // file.
            assertEquals(false, help.contains("simpleworldsync.help"), help);
            assertTrue(host.send("esc").contains("Storage: Yandex Disk"));
        }
    }
}
