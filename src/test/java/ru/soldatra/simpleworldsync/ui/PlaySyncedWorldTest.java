/*
 * Runs the mod in a GameHost on device b's game folder, sends it text commands and checks the
 * screens it prints. twoDevices uses TestDevice to leave World1 in the storage and synced on b,
 * plus a Plain folder the storage never saw. The tests then change the storage, the config's
 * storage type, the world files or a lock file from outside. They check the list labels, the
 * restore before play, the refusal while locked and each choice on the conflict screen.
 */
package ru.soldatra.simpleworldsync.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldatra.simpleworldsync.GameHost;
import ru.soldatra.simpleworldsync.service.TestDevice;

class PlaySyncedWorldTest {
    /**
     * Parent of both devices' game folders, a and b, and of the place the storage is moved to.
     */
    @TempDir
    Path devices;
    @TempDir
    Path storage;

    /** Device b, which the host runs, has World1 from the storage; device a uploads to it. */
    private TestDevice[] twoDevices() throws Exception {
        TestDevice first = TestDevice.create(devices.resolve("a"), storage).write("level.dat", "v1");
        first.upload(false);
        TestDevice second = TestDevice.create(devices.resolve("b"), storage);
        // Device b now holds World1 as a synced world, the state every test below starts from.
        second.download();
        Files.createDirectories(second.saves().resolve("Plain"));
        return new TestDevice[] {first, second};
    }

    @Test
    void theWorldListMarksSyncedWorldsByTheirStorage() throws Exception {
        twoDevices();
        Path game = devices.resolve("b");
        try (GameHost host = new GameHost(game)) {
            String worlds = host.send("worlds");
            assertTrue(worlds.contains("  World1\n  Synced with storage\n"), worlds);
            // Plain's name is followed straight by World1's, so an unsynced world gets no status
            // line; this also checks that Plain is listed first.
            assertTrue(worlds.contains("  Plain\n  World1\n"), worlds);

            // Moving the storage away while the host runs must change the label on the next screen
            // print; it is moved back before the host closes.
            Files.move(storage, devices.resolve("moved"));
            assertTrue(host.send("screen").contains("  World1\n  Sync storage unavailable\n"));
            Files.move(devices.resolve("moved"), storage);
        }
        Path config = game.resolve("config/simpleworldsync.json");
        // Only the storage type in the config changes; if the file lacks the exact quoted LOCAL,
        // the text stays as it was and the check below fails.
        Files.writeString(config, Files.readString(config).replace("\"LOCAL\"", "\"YANDEX_DISK\""));
        try (GameHost host = new GameHost(game)) {
            String worlds = host.send("worlds");
            assertTrue(worlds.contains("  World1\n  ⚠ Local folder\n"), worlds);
        }
    }

    @Test
    void playRestoresANewerVersionFirstAndTheNextPlayIsCheckedAgain() throws Exception {
        TestDevice[] devicesAB = twoDevices();
        // Storage now has v2 while b still holds an unchanged v1, so play should bring v2 down
        // without asking.
        devicesAB[0].write("level.dat", "v2").upload(false);
        try (GameHost host = new GameHost(devices.resolve("b"))) {
            // wait gives queued game-thread tasks a run before the output is taken, so the outcome
            // of play shows up in it.
            String played = host.send("worlds", "play World1", "wait");
            assertTrue(played.contains("joined world World1"), played);
            assertEquals("v2", Files.readString(devicesAB[1].saves().resolve("World1/level.dat")));

            // A lock in storage from another device, stamped with the current time; its
            // deviceName, laptop, is what the refusal message names.
            Files.writeString(storage.resolve("World1/simpleworldsync.lock"),
                    "{\"deviceId\":\"other\",\"deviceName\":\"laptop\",\"createdAt\":\"" + Instant.now() + "\"}");
            String locked = host.send("worlds", "play World1", "wait");
            assertFalse(locked.contains("joined world"), locked);
            assertTrue(locked.contains("  The world cannot start now\n  The world is being uploaded from laptop"), locked);
        }
    }

    @Test
    void aConflictOffersTheServerVersionTheLocalOneOrCancel() throws Exception {
        TestDevice[] devicesAB = twoDevices();
        devicesAB[0].write("level.dat", "from a").upload(false);
        devicesAB[1].write("level.dat", "from b");
        try (GameHost host = new GameHost(devices.resolve("b"))) {
            String conflict = host.send("worlds", "play World1", "wait");
            assertTrue(conflict.contains("== screen: Sync conflict ==\n  Sync conflict\n"
                    + "  This world changed both here and in the storage since the last sync.\n  World1\n"), conflict);
            assertTrue(host.send("click Cancel").contains("== screen: Select World =="));

            // Cancel left the world list open, so play can be sent straight away; the server
            // choice replaces b's copy with a's.
            String server = host.send("play World1", "wait", "click Download server version", "wait");
            assertTrue(server.contains("joined world World1"), server);
            assertEquals("from a", Files.readString(devicesAB[1].saves().resolve("World1/level.dat")));

            devicesAB[0].write("level.dat", "a again").upload(false);
            devicesAB[1].write("level.dat", "b again");
            // A second conflict settled the other way: b's copy must end up in the storage folder
            // itself.
            String local = host.send("worlds", "play World1", "wait", "click Force upload local version", "wait");
            assertTrue(local.contains("joined world World1"), local);
            assertEquals("b again", Files.readString(storage.resolve("World1/level.dat")));
        }
    }
}
