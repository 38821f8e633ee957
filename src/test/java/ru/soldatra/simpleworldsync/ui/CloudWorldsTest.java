/*
 * Drives GameHost through the Cloud worlds screen with LOCAL storage pointed at a temporary
 * folder. One test pages through five stored worlds in a short window, then widens it. Another
 * starts deleting a world with thousands of files and opens the settings while the delete runs.
 * The last uploads a world on one device, then downloads and deletes it on a second.
 */
package ru.soldatra.simpleworldsync.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldatra.simpleworldsync.GameHost;

class CloudWorldsTest {
    @TempDir
    Path devices;
    @TempDir
    Path storage;

    /**
     * Writes a config choosing LOCAL storage at the given folder; backslashes are doubled so
     * Windows paths stay valid inside the JSON string.
     */
    static Path deviceWithLocalStorage(Path folder, Path storage) throws Exception {
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/simpleworldsync.json"),
                "{\"storageType\": \"LOCAL\", \"syncFolder\": \"" + storage.toString().replace("\\", "\\\\") + "\"}");
        return folder;
    }

    /**
     * A folder holding a minimal manifest.json is enough for the storage to list it as a world at
     * version 1.
     */
    private Path storedWorld(String name) throws Exception {
        Path world = Files.createDirectories(storage.resolve(name));
        Files.writeString(world.resolve("manifest.json"), "{\"worldId\": \"" + name + "\", \"worldName\": \"" + name + "\", \"version\": 1}");
        return world;
    }

    @Test
    void wideningTheWindowOnTheLastPageStillShowsTheWorlds() throws Exception {
        for (int i = 1; i <= 5; i++) {
            storedWorld("W" + i);
        }
        try (GameHost host = new GameHost(deviceWithLocalStorage(devices.resolve("a"), storage))) {
            // At height 300 the five worlds span more than one page; Next becomes inactive, which
            // shows this is the last page.
            String lastPage = host.send("resize 854 300", "worlds", "click Cloud worlds", "wait", "click Next");
            assertTrue(lastPage.contains("[4] button Next (inactive)"), lastPage);
            String widened = host.send("resize 854 480");
            // Splitting gives one piece more than there are matching world buttons, so 6 pieces
            // mean all five worlds are shown once the window is widened.
            assertEquals(6, widened.split("button [✓☁] W").length, widened);
        }
    }

    @Test
    void aDeleteStillRunningWhenTheSettingsOpenFinishesAndIsShown() throws Exception {
        Path region = Files.createDirectories(storedWorld("W1").resolve("region"));
        // Enough files that the delete is still running when the next command arrives.
        for (int i = 0; i < 5000; i++) {
            Files.createFile(region.resolve("r." + i + ".mca"));
        }
        try (GameHost host = new GameHost(deviceWithLocalStorage(devices.resolve("a"), storage))) {
            // The delete is confirmed and the settings opened at once; escaping back and waiting
            // must show the finished result.
            host.send("worlds", "click Cloud worlds", "wait", "click Delete from cloud", "click Delete", "click ⚙");
            String back = host.send("esc", "wait");
            assertTrue(back.contains("The storage holds no worlds"), back);
        }
        // Checked after the host has closed: the world folder is gone, so the delete completed.
        assertFalse(Files.exists(storage.resolve("W1")));
    }

    @Test
    void aSecondDeviceDownloadsTheWorldThenDeletesItFromTheStorage() throws Exception {
        Path first = deviceWithLocalStorage(devices.resolve("a"), storage);
        Files.createDirectories(first.resolve("saves/World1/region"));
        Files.writeString(first.resolve("saves/World1/level.dat"), "level");
        Files.writeString(first.resolve("saves/World1/region/r.0.0.mca"), "chunks");
        try (GameHost host = new GameHost(first)) {
            host.send("edit World1", "click Upload to sync storage", "wait");
        }

        Path second = deviceWithLocalStorage(devices.resolve("b"), storage);
        // An existing local World1 folder makes the download land under a new name, World1 (2).
        Files.createDirectories(second.resolve("saves/World1"));
        try (GameHost host = new GameHost(second)) {
            String list = host.send("worlds", "click Cloud worlds", "wait");
            assertTrue(list.contains("[2] button ✓ World1"), list);
            // The details show the version from the manifest, 1 after a single upload.
            assertTrue(list.contains("Version:\n  1\n"), list);

            host.send("click Download", "wait");
            assertEquals("chunks", Files.readString(second.resolve("saves/World1 (2)/region/r.0.0.mca")));
            // Back on the world list, the downloaded copy is marked as synced.
            assertTrue(host.send("esc").contains("World1 (2)\n  Synced with storage"));

            String confirm = host.send("click Cloud worlds", "wait", "click Delete from cloud");
            assertTrue(confirm.contains("Delete World1 from the storage?"), confirm);
            String deleted = host.send("click Delete", "wait");
            assertTrue(deleted.contains("The storage holds no worlds"), deleted);
            assertFalse(Files.exists(storage.resolve("World1")));
        }
    }
}
