/*
 * Decides in the background whether a world picked from the list may start, then acts on the
 * answer back on the client thread. prepareAndLaunch runs WorldSyncService.launchCheck inside a
 * CompletableFuture. When the lock is stale, it takes the lock over and checks once more. The
 * result is handled through minecraft.execute, because screens are changed there. Every path that
 * starts the game adds the folder to launchBypass before calling joinWorld, and
 * consumeLaunchBypass removes it again.
 */
package ru.soldatra.simpleworldsync.service;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.world.level.storage.LevelSummary;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.ui.AutoSyncProgressScreen;
import ru.soldatra.simpleworldsync.ui.SimpleWorldSyncStatusScreen;
import ru.soldatra.simpleworldsync.ui.SyncConflictScreen;

/**
 * Stands between Play and the game for sync-enabled worlds: it runs the launch check in the
 * background and then launches, restores first, asks about a conflict, or explains why the world
 * cannot start now. The launch itself is the game's own join, let through once by the bypass.
 */
public final class AutoSyncController {
    private final WorldSyncService worldSyncService;
    private final IncrementalSyncService incrementalSyncService;
    /**
     * Folder names whose next launch was approved here; a concurrent set, because it is filled
     * inside callbacks.
     */
    private final Set<String> launchBypass = ConcurrentHashMap.newKeySet();

    public AutoSyncController(WorldSyncService worldSyncService, IncrementalSyncService incrementalSyncService) {
        this.worldSyncService = worldSyncService;
        this.incrementalSyncService = incrementalSyncService;
    }

    /**
     * True once after a launch of that folder was let through.
     */
    public boolean consumeLaunchBypass(String folderName) {
        // remove returns false when the folder is not in the set, so a second call after the same
        // launch gives false.
        return launchBypass.remove(folderName);
    }

    public void prepareAndLaunch(WorldSelectionList.WorldListEntry entry, LevelSummary level) {
        Minecraft minecraft = Minecraft.getInstance();
        // Captured before the check starts, so every screen shown afterwards returns to the screen
        // that was open when Play was pressed.
        Screen parent = minecraft.screen;
        String folderName = level.getLevelId();
        Runnable launch = () -> {
            // Added before joinWorld, so consumeLaunchBypass returns true for the join that
            // follows.
            launchBypass.add(folderName);
            entry.joinWorld();
        };
        CompletableFuture.supplyAsync(() -> {
            WorldLaunchCheck check = worldSyncService.launchCheck(folderName);
            // Only a stale lock gets a second look; every other result is final.
            if (check.action() != WorldLaunchCheck.Action.STALE_LOCK) {
                return check;
            }
            try {
                worldSyncService.takeOverStaleLock(folderName);
            } catch (IOException exception) {
                SimpleWorldSyncClient.LOGGER.warn("Could not take over the stale lock of {}", folderName, exception);
                // A failed take-over is shown as LOCKED, using the message from the first check.
                return new WorldLaunchCheck(WorldLaunchCheck.Action.LOCKED, check.message());
            }
            // If this check reports STALE_LOCK again, the switch below shows it as blocked instead
            // of retrying.
            return worldSyncService.launchCheck(folderName);
        }).whenComplete((check, throwable) -> minecraft.execute(() -> {
            // An exception thrown by the check or the take-over ends on the blocked screen,
            // showing that exception's message.
            if (throwable != null) {
                SimpleWorldSyncClient.LOGGER.error("Launch check of {} failed", folderName, throwable);
                showBlocked(minecraft, parent, throwable.getMessage());
                return;
            }
            switch (check.action()) {
                // DISABLED worlds are not synced and start at once, just like READY ones.
                case DISABLED, READY -> launch.run();
                // The restore runs first, and the game starts only if the restore succeeds.
                case RESTORE_REQUIRED -> minecraft.setScreenAndShow(new AutoSyncProgressScreen(
                        parent,
                        Texts.text("screen.preparation.title"),
                        level.getLevelName(),
                        SyncOperation.RESTORE,
                        (progress, isCancelled) -> incrementalSyncService.incrementalRestoreWorld(folderName, progress, isCancelled),
                        result -> {
                            if (result.success()) {
                                launch.run();
                            } else {
                                showBlocked(minecraft, parent, result.message());
                            }
                        }
                ));
                // The conflict screen receives the launch runnable, so it can start the world with
                // the bypass set.
                case CONFLICT -> minecraft.setScreenAndShow(new SyncConflictScreen(parent, folderName, level.getLevelName(), launch));
                case SYNC_FOLDER_MISSING, LOCKED, STALE_LOCK -> showBlocked(minecraft, parent, check.message());
            }
        }));
    }

    private static void showBlocked(Minecraft minecraft, Screen parent, String message) {
        minecraft.setScreenAndShow(new SimpleWorldSyncStatusScreen(parent, Texts.text("screen.launch_blocked.title"), message, false));
    }
}
