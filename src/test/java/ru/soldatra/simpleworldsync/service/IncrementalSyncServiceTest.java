/*
 * Exercises IncrementalSyncService with TestDevice instances that each have their own saves folder
 * but share one storage folder holding World1 and its manifest.json. Each test uploads, changes
 * files on one or two devices, then checks the stored files, the manifest version and file list,
 * progress counts and result messages. The cases are a partial upload, a restore over a stale
 * copy, refusal when the remote moved on, cancellation between files, and another device's lock
 * file.
 */
package ru.soldatra.simpleworldsync.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.soldatra.simpleworldsync.metadata.WorldManifest;

class IncrementalSyncServiceTest {
    @TempDir
    Path storage;
    @TempDir
    Path devices;

    private TestDevice device(String name) {
        return TestDevice.create(devices.resolve(name), storage);
    }

    /**
     * Maps each regular file's path, relative to folder, to its text, so whole folders can be
     * compared in one assertion; directories are skipped.
     */
    private static Map<String, String> files(Path folder) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                files.put(folder.relativize(file).toString(), Files.readString(file));
            }
        }
        return files;
    }

    /**
     * Parses manifest.json straight from storage with Gson, so assertions see what was actually
     * written rather than what the service reports.
     */
    private WorldManifest manifest() throws IOException {
        return new Gson().fromJson(Files.readString(storage.resolve("World1/manifest.json")), WorldManifest.class);
    }

    @Test
    void uploadsSendOnlyNewAndChangedFilesDeleteRemovedOnesAndSkipTheSessionLock() throws Exception {
        // session.lock is written locally but must never reach the storage.
        TestDevice device = device("a").write("level.dat", "1").write("region/r.0.0.mca", "r0").write("region/r.0.1.mca", "r1").write("session.lock", "x");
        assertTrue(device.upload(false).success());
        Map<String, String> remote = files(storage.resolve("World1"));
        // manifest.json is written by the upload itself, so it is removed before the world files
        // are compared.
        remote.remove("manifest.json");
        assertEquals(Map.of("level.dat", "1", "region/r.0.0.mca", "r0", "region/r.0.1.mca", "r1"), remote);
        assertTrue(device.sync().isWorldSyncEnabled("World1"));
        // The stored r.0.0.mca gets an old timestamp; its content stays the same, so an
        // incremental upload must not rewrite it, which the timestamp check below proves.
        FileTime old = FileTime.from(Instant.parse("2020-01-01T00:00:00Z"));
        Files.setLastModifiedTime(storage.resolve("World1/region/r.0.0.mca"), old);

        // After this step level.dat is changed, data/raids.dat is new and r.0.1.mca is deleted,
        // giving one file of each kind.
        device.write("level.dat", "2").write("data/raids.dat", "new");
        Files.delete(device.saves().resolve("World1/region/r.0.1.mca"));
        List<SyncProgress> progress = new ArrayList<>();
        SyncResult second = device.sync().incrementalUploadWorld("World1", "World1", false, progress::add, () -> false);

        assertTrue(second.success(), second.message());
        SyncProgress last = progress.get(progress.size() - 1);
        assertEquals(List.of(1, 1, 1), List.of(last.newFiles(), last.changedFiles(), last.deletedFiles()));
        // 4 bytes: the new data/raids.dat has 3 and the changed level.dat has 1; unchanged and
        // deleted files add nothing.
        assertEquals(4L, last.totalBytes());
        assertEquals(old, Files.getLastModifiedTime(storage.resolve("World1/region/r.0.0.mca")));
        assertFalse(Files.exists(storage.resolve("World1/region/r.0.1.mca")));
        // The first upload made version 1, so this one is 2, and the manifest lists the three
        // remaining files in sorted path order.
        assertEquals(2L, manifest().version);
        assertEquals(List.of("data/raids.dat", "level.dat", "region/r.0.0.mca"), List.copyOf(manifest().files.keySet()));
    }

    @Test
    void restoreMakesTheLocalWorldEqualToTheStorage() throws Exception {
        TestDevice first = device("a").write("level.dat", "1").write("region/r.0.0.mca", "r0");
        first.upload(false);
        TestDevice second = device("b");
        assertTrue(second.download().success());

        first.write("level.dat", "2");
        Files.delete(first.saves().resolve("World1/region/r.0.0.mca"));
        first.upload(false);
        second.write("stray.dat", "left behind");
        // Device b holds version 1 plus a stray.dat; restore must bring level.dat to version 2 and
        // remove both the deleted region file and the stray file.
        SyncResult restored = second.sync().incrementalRestoreWorld("World1", progress -> { }, () -> false);

        assertTrue(restored.success(), restored.message());
        Map<String, String> local = files(second.saves().resolve("World1"));
        local.keySet().removeIf(path -> path.startsWith("simpleworldsync"));
        assertEquals(Map.of("level.dat", "2"), local);
        assertEquals(2L, second.worlds().identity("World1").lastSyncedVersion());
    }

    @Test
    void anUploadOverANewerRemoteVersionIsRefusedUnlessForced() throws Exception {
        TestDevice first = device("a").write("level.dat", "1");
        first.upload(false);
        TestDevice second = device("b");
        second.download();
        // Device a uploads again, so the remote is at version 2 while device b last synced version
        // 1.
        first.write("level.dat", "from a").upload(false);

        second.write("level.dat", "from b");
        // b's change is based on version 1, so an unforced upload is refused with
        // error.remote_changed and the storage keeps a's content.
        SyncResult refused = second.upload(false);
        assertFalse(refused.success());
        assertTrue(refused.message().contains("error.remote_changed"), refused.message());
        assertEquals("from a", Files.readString(storage.resolve("World1/level.dat")));

        assertTrue(second.upload(true).success());
        assertEquals("from b", Files.readString(storage.resolve("World1/level.dat")));
        assertEquals(3L, manifest().version);
    }

    @Test
    void aCancelledUploadStopsBetweenFilesAndLeavesAManifestTrueToTheStorage() throws Exception {
        TestDevice device = device("a").write("a.dat", "a1").write("b.dat", "b1").write("c.dat", "c1");
        device.upload(false);
        device.write("a.dat", "a2").write("b.dat", "b2").write("c.dat", "c2");
        List<SyncProgress> progress = new ArrayList<>();
        // Cancellation is requested once a progress step reports one changed file, so only a.dat
        // is uploaded before the run stops.
        SyncResult cancelled = device.sync().incrementalUploadWorld("World1", "World1", false, progress::add,
                () -> progress.stream().anyMatch(step -> step.changedFiles() == 1));

        assertFalse(cancelled.success());
        assertTrue(cancelled.message().endsWith("status.cancelled"), cancelled.message());
        assertEquals(Map.of("a.dat", "a2", "b.dat", "b1", "c.dat", "c1"), Map.of(
                "a.dat", Files.readString(storage.resolve("World1/a.dat")),
                "b.dat", Files.readString(storage.resolve("World1/b.dat")),
                "c.dat", Files.readString(storage.resolve("World1/c.dat"))));
        // After the cancel the manifest is still version 2, a.dat matches the local entry, b.dat
        // keeps its old 2-byte entry, and the storage lock is released.
        WorldManifest manifest = manifest();
        assertEquals(2L, manifest.version);
        assertEquals(manifest.files.get("a.dat"), device.worlds().scanLocalFiles("World1").get("a.dat"));
        assertEquals(2L, manifest.files.get("b.dat").size());
        assertFalse(Files.exists(storage.resolve("World1/simpleworldsync.lock")));

        // A later unforced upload succeeds and sends the changes the cancelled run left behind.
        SyncResult rest = device.upload(false);
        assertTrue(rest.success(), rest.message());
        assertEquals("c2", Files.readString(storage.resolve("World1/c.dat")));
    }

    @Test
    void anotherDevicesFreshLockRefusesTheUploadAndAStaleOneDoesNot() throws Exception {
        TestDevice device = device("a").write("level.dat", "1");
        assertTrue(device.upload(false).success());
        assertFalse(Files.exists(storage.resolve("World1/simpleworldsync.lock")));

        Path lock = storage.resolve("World1/simpleworldsync.lock");
        // A lock from device other created just now counts as fresh: the upload is refused with
        // launch.locked and the lock file stays.
        Files.writeString(lock, "{\"deviceId\":\"other\",\"deviceName\":\"laptop\",\"createdAt\":\"" + Instant.now() + "\"}", StandardCharsets.UTF_8);
        device.write("level.dat", "2");
        SyncResult locked = device.upload(false);
        assertFalse(locked.success());
        assertTrue(locked.message().contains("launch.locked"), locked.message());
        assertTrue(Files.exists(lock));

        // The same lock with an old createdAt counts as stale: the upload goes ahead and removes
        // the lock when done.
        Files.writeString(lock, "{\"deviceId\":\"other\",\"deviceName\":\"laptop\",\"createdAt\":\"2020-01-01T00:00:00Z\"}", StandardCharsets.UTF_8);
        assertTrue(device.upload(false).success());
        assertFalse(Files.exists(lock));
    }
}
