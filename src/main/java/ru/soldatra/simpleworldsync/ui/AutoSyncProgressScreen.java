/*
 * Shows a progress screen while a cancelable sync task runs in the background, then hands control
 * back. The first init starts the task and gives the action two things: a progress callback and
 * the task's cancel check. Progress snapshots and the final result are both moved onto the client
 * thread with minecraft.execute, where rendering reads the latest snapshot. When the task's future
 * completes, the parent screen is restored before onFinished receives the result, and a result
 * that did not succeed is logged first.
 */
package ru.soldatra.simpleworldsync.ui;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.service.CancelableSyncTask;
import ru.soldatra.simpleworldsync.service.SyncOperation;
import ru.soldatra.simpleworldsync.service.SyncProgress;
import ru.soldatra.simpleworldsync.service.SyncResult;
import ru.soldatra.simpleworldsync.service.storage.YandexApiDebugLog;

/**
 * Runs a sync that another step waits for (a restore before launch, a download) and shows its
 * progress. When the sync ends, the parent screen comes back and the result is handed on.
 */
public final class AutoSyncProgressScreen extends Screen {
    /**
     * Pixel width of the progress bar; the left edge of every text line is also centred from it.
     */
    private static final int BAR_WIDTH = 300;

    private final Screen parent;
    /**
     * Receives a progress sink and a cancel check and returns the result; it runs inside the task,
     * off the client thread.
     */
    private final BiFunction<Consumer<SyncProgress>, BooleanSupplier, SyncResult> action;
    private final Consumer<SyncResult> onFinished;
    /**
     * Null until the first init; the null check there stops later calls to init (after cancel or a
     * resize) from starting a second task.
     */
    private CancelableSyncTask task;
    /**
     * Replaced only on the client thread, so rendering always reads one whole snapshot.
     */
    private SyncProgress progress;
    /**
     * Once set, the button is rebuilt disabled with the canceling label, and onClose does nothing
     * more.
     */
    private boolean cancelRequested;

    public AutoSyncProgressScreen(
            Screen parent,
            Component title,
            String worldName,
            SyncOperation operation,
            BiFunction<Consumer<SyncProgress>, BooleanSupplier, SyncResult> action,
            Consumer<SyncResult> onFinished
    ) {
        super(title);
        this.parent = parent;
        this.action = action;
        this.onFinished = onFinished;
        // An empty starting snapshot lets the screen draw before the action reports anything.
        this.progress = new SyncProgress(operation, worldName, Texts.string("stage.preparing"), 0L, 0L, "");
    }

    @Override
    protected void init() {
        if (task == null) {
            task = CancelableSyncTask.start(isCancelled -> action.apply(this::publishProgress, isCancelled));
            // Completion may happen on another thread, so finish is scheduled on the client
            // thread; a thrown error becomes an error result with its message, so onFinished gets
            // a result either way.
            task.future().whenComplete((result, throwable) -> minecraft.execute(() -> finish(throwable == null
                    ? result
                    : SyncResult.error(Texts.string("error.operation_failed", throwable.getMessage())))));
        }
        // Rebuilt on each init, so the label and active state follow cancelRequested.
        Button cancel = Button.builder(Texts.text(cancelRequested ? "button.canceling" : "button.cancel"), button -> onClose())
                .bounds(width / 2 - 60, height - 30, 120, 20)
                .build();
        cancel.active = !cancelRequested;
        addRenderableWidget(cancel);
    }

    private void publishProgress(SyncProgress snapshot) {
        // Called from the task's thread; the assignment is deferred to the client thread.
        minecraft.execute(() -> progress = snapshot);
    }

    private void finish(SyncResult result) {
        if (!result.success()) {
            SimpleWorldSyncClient.LOGGER.warn("{} of {} ended: {}", progress.operation(), progress.worldName(), result.message());
        }
        // The parent is shown before onFinished runs, so the callback can open another screen
        // without it being replaced.
        minecraft.setScreenAndShow(parent);
        onFinished.accept(result);
    }

    /**
     * Escape and the button both cancel; the sync stops between files and its result still comes.
     */
    @Override
    public void onClose() {
        if (!cancelRequested) {
            cancelRequested = true;
            // Only requests cancellation; the action keeps running until it checks the flag, and
            // finish still runs when the future completes.
            task.cancel();
            clearWidgets();
            // Because task is already set, init only rebuilds the button here.
            init();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        int left = width / 2 - BAR_WIDTH / 2;
        context.centeredText(font, title, width / 2, 28, 0xFFFFFFFF);
        context.text(font, Component.literal(Texts.string("label.world") + " " + progress.worldName()), left, 56, 0xFFFFFFFF);
        context.fill(left, 74, left + BAR_WIDTH, 86, 0xFF777777);
        // Inner fill inside a one-pixel border; with fraction 0.5 it is round(298 × 0.5) = 149
        // pixels wide.
        context.fill(left + 1, 75, left + 1 + (int) Math.round((BAR_WIDTH - 2) * progress.fraction()), 85, 0xFF4FA3FF);
        String bytes = SyncProgressScreen.formatBytes(progress.processedBytes()) + " / " + SyncProgressScreen.formatBytes(progress.totalBytes());
        context.text(font, Component.literal(Texts.string("label.processed") + " " + bytes + " (" + progress.percent() + "%)"), left, 94, 0xFFD6D6D6);
        context.text(font, Component.literal(Texts.string("label.stage") + " " + progress.stage()), left, 110, 0xFFD6D6D6);
        // A blank current file is shown as "-".
        context.text(font, Component.literal(Texts.string("label.file") + " " + (progress.currentFile().isBlank() ? "-" : progress.currentFile())), left, 126, 0xFFD6D6D6);
        context.text(font, Component.literal(Texts.string("label.files") + " " + Texts.string("progress.file_counters",
                progress.newFiles(), progress.changedFiles(), progress.deletedFiles())), left, 142, 0xFFD6D6D6);
        // The API summary appears only when the config flag is on, and a blank summary draws
        // nothing.
        String yandexLog = SimpleWorldSyncClient.configManager().getConfig().showYandexApiLogInProgress ? YandexApiDebugLog.lastSummary() : "";
        if (!yandexLog.isBlank()) {
            context.text(font, Component.literal(yandexLog), left, 166, 0xFFFFF3A6);
        }
    }
}
