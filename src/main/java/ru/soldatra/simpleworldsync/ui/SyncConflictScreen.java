/*
 * Shows a choice for a world whose local and server copies conflict: download the server copy,
 * force-upload the local copy, or go back. Both sync buttons replace this screen with an
 * AutoSyncProgressScreen. Each one hands it a lambda that calls the incremental sync service with
 * the progress callback and cancellation check it is given, plus a result callback that runs the
 * launch action. The progress screen gets this screen's parent rather than this screen, so the
 * conflict prompt is not shown again.
 */
package ru.soldatra.simpleworldsync.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.service.IncrementalSyncService;
import ru.soldatra.simpleworldsync.service.SyncOperation;

public final class SyncConflictScreen extends Screen {
    private final Screen parent;
    private final String folderName;
    private final String worldName;
    private final Runnable launchAction;
    private final IncrementalSyncService syncService;

    public SyncConflictScreen(Screen parent, String folderName, String worldName, Runnable launchAction) {
        super(Texts.text("screen.conflict.title"));
        this.parent = parent;
        this.folderName = folderName;
        // A null or blank world name falls back to the folder name, so the heading and the
        // progress screen always have a label to show.
        this.worldName = worldName == null || worldName.isBlank() ? folderName : worldName;
        this.launchAction = launchAction;
        // Looked up once here; both button lambdas capture this instance.
        this.syncService = SimpleWorldSyncClient.incrementalSyncService();
    }

    @Override
    protected void init() {
        // init runs again on every resize, so old buttons are removed first to avoid duplicates.
        clearWidgets();
        int centerX = width / 2;
        // The floor of 110 keeps the buttons below the text drawn at y 42, 70 and 88 in
        // extractRenderState, even on short windows.
        int y = Math.max(110, height / 2 - 20);

        addRenderableWidget(Button.builder(Texts.text("button.download_server_version"), button -> {
            if (minecraft == null) {
                return;
            }

            // The result callback ignores the result value and always runs the launch action.
            minecraft.setScreenAndShow(new AutoSyncProgressScreen(
                    parent,
                    Texts.text("screen.preparation.title"),
                    worldName,
                    SyncOperation.RESTORE,
                    (progress, isCancelled) -> syncService.incrementalRestoreWorld(
                            folderName,
                            progress,
                            isCancelled
                    ),
                    result -> launchAction.run()
            ));
        }).bounds(centerX - 120, y, 240, 20).build());

        addRenderableWidget(Button.builder(Texts.text("button.force_upload_local"), button -> {
            if (minecraft == null) {
                return;
            }

            minecraft.setScreenAndShow(new AutoSyncProgressScreen(
                    parent,
                    Texts.text("operation.upload"),
                    worldName,
                    SyncOperation.UPLOAD,
                    (progress, isCancelled) -> syncService.incrementalUploadWorld(
                            folderName,
                            worldName,
                            true,
                            progress,
                            isCancelled
                    ),
                    result -> launchAction.run()
            ));
        }).bounds(centerX - 150, y + 26, 300, 20).build());

        addRenderableWidget(Button.builder(Texts.text("button.cancel"), button -> {
            if (minecraft != null) {
                minecraft.setScreenAndShow(parent);
            }
        }).bounds(centerX - 60, y + 52, 120, 20).build());
    }

    /**
     * Escape behaves like the cancel button and returns to the parent without syncing.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(context, mouseX, mouseY, deltaTicks);

        // Title at 42, message at 70, world name at 88, all centred; the buttons start at 110 or
        // lower.
        int y = 42;
        context.centeredText(font, title, width / 2, y, 0xFFFFFFFF);
        y += 28;
        context.centeredText(font, Texts.text("conflict.message"), width / 2, y, 0xFFFFD966);
        y += 18;
        context.centeredText(font, Component.literal(worldName), width / 2, y, 0xFFD6D6D6);
    }
}
