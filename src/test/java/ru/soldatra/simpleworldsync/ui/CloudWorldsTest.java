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

    static Path deviceWithLocalStorage(Path folder, Path storage) throws Exception {
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/simpleworldsync.json"),
                "{\"storageType\": \"LOCAL\", \"syncFolder\": \"" + storage.toString().replace("\\", "\\\\") + "\"}");
        return folder;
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
        Files.createDirectories(second.resolve("saves/World1"));
        try (GameHost host = new GameHost(second)) {
            String list = host.send("worlds", "click Cloud worlds", "wait");
            assertTrue(list.contains("[2] button ✓ World1"), list);
            assertTrue(list.contains("Version:\n  1\n"), list);

            host.send("click Download", "wait");
            assertEquals("chunks", Files.readString(second.resolve("saves/World1 (2)/region/r.0.0.mca")));
            assertTrue(host.send("esc").contains("World1 (2)\n  Synced with storage"));

            String confirm = host.send("click Cloud worlds", "wait", "click Delete from cloud");
            assertTrue(confirm.contains("Delete World1 from the storage?"), confirm);
            String deleted = host.send("click Delete", "wait");
            assertTrue(deleted.contains("The storage holds no worlds"), deleted);
            assertFalse(Files.exists(storage.resolve("World1")));
        }
    }
}
