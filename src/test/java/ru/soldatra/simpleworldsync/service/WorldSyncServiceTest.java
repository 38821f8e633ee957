/*
 * Checks the action from WorldSyncService.launchCheck for World1 across two devices sharing one
 * storage folder. The result moves from DISABLED before any upload, to READY, RESTORE_REQUIRED
 * when the other device uploaded newer, and CONFLICT when both sides changed. It reports LOCKED or
 * STALE_LOCK depending on the age of a lock file, and SYNC_FOLDER_MISSING when the storage is
 * gone.
 */
package ru.soldatra.simpleworldsync.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldSyncServiceTest {
    @TempDir
    Path storage;
    @TempDir
    Path devices;

    private static WorldLaunchCheck.Action action(TestDevice device) {
        return device.worlds().launchCheck("World1").action();
    }

    /**
     * Writes a lock as device other, with createdAt deciding whether it counts as fresh or stale.
     */
    private void lock(String createdAt) throws Exception {
        Files.writeString(storage.resolve("World1/simpleworldsync.lock"),
                "{\"deviceId\":\"other\",\"deviceName\":\"laptop\",\"createdAt\":\"" + createdAt + "\"}");
    }

    @Test
    void theLaunchCheckFollowsVersionsAndLocalChanges() throws Exception {
        TestDevice first = TestDevice.create(devices.resolve("a"), storage).write("level.dat", "1");
        assertEquals(WorldLaunchCheck.Action.DISABLED, action(first));
        first.upload(false);
        assertEquals(WorldLaunchCheck.Action.READY, action(first));
        first.write("level.dat", "played here");
        // Local edits on the device that made the last upload still give READY, since the remote
        // version has not moved.
        assertEquals(WorldLaunchCheck.Action.READY, action(first));

        TestDevice second = TestDevice.create(devices.resolve("b"), storage);
        second.download();
        first.upload(false);
        // a's second upload makes the remote version 2 while b holds 1, so b must restore first.
        assertEquals(WorldLaunchCheck.Action.RESTORE_REQUIRED, action(second));
        second.write("level.dat", "played there");
        WorldLaunchCheck conflict = second.worlds().launchCheck("World1");
        // With local edits on b as well the check reports CONFLICT, while compareVersions alone
        // still reports only REMOTE_NEWER.
        assertEquals(WorldLaunchCheck.Action.CONFLICT, conflict.action());
        assertTrue(conflict.message().endsWith("conflict.message"), conflict.message());
        assertEquals(VersionState.REMOTE_NEWER, second.worlds().compareVersions("World1").state());
    }

    @Test
    void aMissingStorageOrAnotherDevicesLockHoldsTheLaunch() throws Exception {
        TestDevice device = TestDevice.create(devices.resolve("a"), storage).write("level.dat", "1");
        device.upload(false);

        lock(Instant.now().toString());
        WorldLaunchCheck locked = device.worlds().launchCheck("World1");
        assertEquals(WorldLaunchCheck.Action.LOCKED, locked.action());
        assertTrue(locked.message().endsWith("launch.locked"), locked.message());

        lock("2020-01-01T00:00:00Z");
        assertEquals(WorldLaunchCheck.Action.STALE_LOCK, action(device));
        // Taking over the stale lock lets the check return READY.
        device.worlds().takeOverStaleLock("World1");
        assertEquals(WorldLaunchCheck.Action.READY, action(device));

        // Moving the storage away makes it unreachable; it is moved back afterwards so the
        // temporary folder can be cleaned up.
        Files.move(storage, storage.resolveSibling(storage.getFileName() + "-moved"));
        WorldLaunchCheck missing = device.worlds().launchCheck("World1");
        assertEquals(WorldLaunchCheck.Action.SYNC_FOLDER_MISSING, missing.action());
        assertTrue(missing.message().contains("launch.storage_unavailable"), missing.message());
        Files.move(storage.resolveSibling(storage.getFileName() + "-moved"), storage);
    }
}
