package ru.soldatra.simpleworldsync.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.soldatra.simpleworldsync.config.ConfigManager;

/**
 * Test helper: one game installation (its saves and config folders under home) whose sync
 * storage is a shared local folder, with the mod's services as the mod creates them.
 */
public record TestDevice(Path saves, WorldSyncService worlds, IncrementalSyncService sync) {
    public static TestDevice create(Path home, Path storage) {
        ConfigManager configManager = new ConfigManager(home.resolve("config"));
        configManager.setSyncFolder(storage.toString());
        WorldSyncService worlds = new WorldSyncService(configManager, home.resolve("saves"), home.resolve("config"));
        return new TestDevice(home.resolve("saves"), worlds, new IncrementalSyncService(configManager, worlds));
    }

    public TestDevice write(String path, String content) throws IOException {
        Path file = saves.resolve("World1").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return this;
    }

    public SyncResult upload(boolean force) {
        return sync.incrementalUploadWorld("World1", "World1", force, progress -> { }, () -> false);
    }

    public SyncResult download() {
        return sync.downloadRemoteWorld(new WorldEntry("World1", Path.of(""), false, "World1", true, "World1", ""), progress -> { }, () -> false);
    }
}
