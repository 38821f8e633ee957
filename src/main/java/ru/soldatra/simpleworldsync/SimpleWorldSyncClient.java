/*
 * Builds the mod's shared objects when the client starts and hands them out through static
 * accessors. The order in onInitializeClient matters: ConfigManager comes first because each
 * service receives it or another service in its constructor, and the auto-sync controller needs
 * both sync services. Until onInitializeClient has run, every accessor returns null.
 */
package ru.soldatra.simpleworldsync;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.soldatra.simpleworldsync.config.ConfigManager;
import ru.soldatra.simpleworldsync.service.AutoSyncController;
import ru.soldatra.simpleworldsync.service.IncrementalSyncService;
import ru.soldatra.simpleworldsync.service.WorldSyncService;

/**
 * The mod's "client" entry point. It creates the config and the sync services once, and the rest of
 * the mod reaches them through the static accessors.
 */
public final class SimpleWorldSyncClient implements ClientModInitializer {
    /**
     * One logger under the mod's name, used by the other classes through this static field.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("simpleworldsync");

    private static ConfigManager configManager;
    private static WorldSyncService worldSyncService;
    private static IncrementalSyncService incrementalSyncService;
    private static AutoSyncController autoSyncController;

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        configManager = new ConfigManager(loader.getConfigDir());
        // Local worlds are looked up in the saves folder under the game directory; the config
        // directory is passed along as well.
        worldSyncService = new WorldSyncService(configManager, loader.getGameDir().resolve("saves"), loader.getConfigDir());
        incrementalSyncService = new IncrementalSyncService(configManager, worldSyncService);
        autoSyncController = new AutoSyncController(worldSyncService, incrementalSyncService);
    }

    public static ConfigManager configManager() {
        return configManager;
    }

    public static WorldSyncService worldSyncService() {
        return worldSyncService;
    }

    public static IncrementalSyncService incrementalSyncService() {
        return incrementalSyncService;
    }

    public static AutoSyncController autoSyncController() {
        return autoSyncController;
    }
}
