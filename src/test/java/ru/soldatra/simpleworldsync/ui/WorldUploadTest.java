/*
 * Starts a GameHost on a game folder holding World1 with no storage set up, and presses the edit
 * screen's upload button three times. The first press has no storage, the second follows choosing
 * a storage folder through the mod menu, and the third follows changes to the world. The last two
 * check the reported version and the new, changed and deleted counts against the files that land
 * in storage.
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

class WorldUploadTest {
    @TempDir
    Path gameDir;
    @TempDir
    Path storage;

    @Test
    void theEditWorldButtonUploadsTheWorldThenOnlyItsChanges() throws Exception {
        Path world = Files.createDirectories(gameDir.resolve("saves/World1"));
        Files.writeString(world.resolve("level.dat"), "level 1");
        Files.writeString(world.resolve("r.0.0.mca"), "chunks");
        // session.lock must stay out of storage and out of the counts.
        Files.writeString(world.resolve("session.lock"), "open");
        try (GameHost host = new GameHost(gameDir)) {
            String noStorage = host.send("edit World1", "click Upload to sync storage", "wait");
            assertTrue(noStorage.contains("No sync storage is set up"), noStorage);

            // Closes the message and the edit screen, then in the mod menu types the storage path
            // into widget 2 and applies it; the numbers are the widget indices the host prints.
            host.send("click Done", "esc", "modmenu", "click 1", "type 2 " + storage, "click Use storage", "esc", "worlds");
            String first = host.send("edit World1", "click Upload to sync storage", "wait");
            assertTrue(first.contains("World1 uploaded as version 1: new 2, changed 0, deleted 0"), first);
            assertTrue(Files.exists(storage.resolve("World1/manifest.json")));
            assertEquals("chunks", Files.readString(storage.resolve("World1/r.0.0.mca")));
            assertFalse(Files.exists(storage.resolve("World1/session.lock")));

            Files.writeString(world.resolve("level.dat"), "level 2");
            Files.delete(world.resolve("r.0.0.mca"));
            Files.createDirectories(world.resolve("region"));
        // Against version 1 this is one change (level.dat), one deletion (r.0.0.mca) and one new
        // file in a subfolder.
        Files.writeString(world.resolve("region/r.1.0.mca"), "more chunks");
            // Done leaves the edit screen open, so the button is pressed again without edit
            // World1.
            String second = host.send("click Done", "click Upload to sync storage", "wait");
            assertTrue(second.contains("new 1, changed 1, deleted 1"), second);
            assertTrue(second.contains("World1 uploaded as version 2"), second);
            assertFalse(Files.exists(storage.resolve("World1/r.0.0.mca")));
            assertEquals("more chunks", Files.readString(storage.resolve("World1/region/r.1.0.mca")));
        }
    }
}
