/*
 * Runs a world upload or restore as a cancellable background task and shows live progress until it
 * finishes. init starts the task once, and later calls only rebuild the buttons. Progress
 * snapshots and the final result arrive on other threads and are handed to the client thread
 * through minecraft.execute before they touch screen state. A null result means the task is still
 * running: a Cancel button is shown while it is null and a Done button once it is set. Speed and
 * remaining time are measured from when the current stage label first appeared, so they restart
 * whenever the stage changes.
 */
package ru.soldatra.simpleworldsync.ui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.service.CancelableSyncTask;
import ru.soldatra.simpleworldsync.service.SyncOperation;
import ru.soldatra.simpleworldsync.service.SyncProgress;
import ru.soldatra.simpleworldsync.service.SyncResult;
import ru.soldatra.simpleworldsync.service.WorldEntry;
import ru.soldatra.simpleworldsync.service.WorldSyncService;
import ru.soldatra.simpleworldsync.service.storage.YandexApiDebugLog;

public final class SyncProgressScreen extends Screen {
    /**
     * Upper bound on the content column; extractRenderState narrows it to the window width minus
     * 24 on small windows.
     */
    private static final int CONTENT_WIDTH = 380;
    private static final int BAR_HEIGHT = 12;

    private final Screen parent;
    private final WorldEntry world;
    private final SyncOperation operation;
    private final WorldSyncService syncService;
    /**
     * Null until the first init; its presence is what stops later init calls from starting a
     * second task.
     */
    private CancelableSyncTask task;
    private SyncProgress progress;
    private SyncResult result;
    private boolean cancelRequested;
    private long stageStartedNanos;
    private String activeStage = "";

    public SyncProgressScreen(Screen parent, WorldEntry world, SyncOperation operation) {
        super(Component.literal(operation.title()));
        this.parent = parent;
        this.world = world;
        this.operation = operation;
        this.syncService = SimpleWorldSyncClient.worldSyncService();
        // Placeholder snapshot with zero totals, so frames drawn before the first real update show
        // the calculating texts and an empty bar.
        this.progress = new SyncProgress(operation, world.displayName(), Texts.string("stage.preparing"), 0L, 0L, "");
    }

    @Override
    protected void init() {
        // init also runs after a resize and after returning from the confirm dialog, which calls
        // setScreenAndShow(this); this guard keeps it to one task.
        if (task == null) {
            startTask();
        }

        rebuildButtons();
    }

    private void startTask() {
        activeStage = progress.stage();
        stageStartedNanos = System.nanoTime();
        // The upload passes the folder name as both folder and world name, and false where the
        // conflict screen passes true.
        task = CancelableSyncTask.start(isCancelled -> switch (operation) {
            case UPLOAD -> SimpleWorldSyncClient.incrementalSyncService().incrementalUploadWorld(
                    world.folderName(),
                    world.folderName(),
                    false,
                    this::publishProgress,
                    isCancelled
            );
            case RESTORE -> SimpleWorldSyncClient.incrementalSyncService().incrementalRestoreWorld(
                    world.folderName(),
                    this::publishProgress,
                    isCancelled
            );
        });

        // This callback may run on whatever thread completes the future, so all state changes are
        // posted to the client thread. If minecraft is null the outcome is dropped and the screen
        // stays in its running state.
        task.future().whenComplete((syncResult, throwable) -> {
            if (minecraft == null) {
                return;
            }

            minecraft.execute(() -> {
                if (throwable == null) {
                    result = syncResult;
                } else {
                    SimpleWorldSyncClient.LOGGER.error("World sync operation failed", throwable);
                    // An exception is turned into a failed result, so the screen still leaves the
                    // running state and offers Done.
                    result = SyncResult.error(Texts.string("error.operation_failed", friendlyMessage(throwable)));
                }

                // Only a SimpleWorldSyncScreen parent is told about the outcome; other parents get
                // nothing.
                if (parent instanceof SimpleWorldSyncScreen syncScreen) {
                    syncScreen.updateAfterOperation(result);
                }
                rebuildButtons();
            });
        });
    }

    private void publishProgress(SyncProgress snapshot) {
        if (minecraft == null) {
            return;
        }

        minecraft.execute(() -> {
            // A new stage name restarts the timer used by speedText and etaText, so rates describe
            // the current stage rather than the whole run.
            if (!snapshot.stage().equals(activeStage)) {
                activeStage = snapshot.stage();
                stageStartedNanos = System.nanoTime();
            }
            progress = snapshot;
        });
    }

    private void rebuildButtons() {
        clearWidgets();
        int centerX = width / 2;

        // While running, only Cancel is shown; after a cancel request it reads "canceling" and is
        // disabled, so it cannot be pressed twice.
        if (isRunning()) {
            Button cancelButton = Button.builder(cancelRequested ? Texts.text("button.canceling") : Texts.text("button.cancel"), button -> requestCancel())
                    .bounds(centerX - 60, height - 30, 120, 20)
                    .build();
            cancelButton.active = !cancelRequested;
            addRenderableWidget(cancelButton);
            return;
        }

        addRenderableWidget(Button.builder(Texts.text("button.done"), button -> returnToParent())
                .bounds(centerX - 60, height - 30, 120, 20)
                .build());
    }

    private boolean isRunning() {
        return result == null;
    }

    private void requestCancel() {
        // Makes the request idempotent, so repeated clicks or a confirm dialog answered after the
        // task finished do nothing.
        if (task == null || task.isDone() || cancelRequested) {
            return;
        }

        cancelRequested = true;
        task.cancel();
        // Replaces the snapshot locally so the stage shows canceling at once while the byte counts
        // stay; a later publishProgress call will overwrite it.
        progress = new SyncProgress(
                operation,
                progress.worldName(),
                Texts.string("stage.canceling"),
                progress.processedBytes(),
                progress.totalBytes(),
                progress.currentFile()
        );
        rebuildButtons();
    }

    private void returnToParent() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public void onClose() {
        if (minecraft == null) {
            return;
        }

        if (!isRunning()) {
            returnToParent();
            return;
        }

        // Escape while running asks first. Either answer comes back to this same screen, whose
        // init does not restart the task. The "cancel" button is the confirming choice.
        minecraft.setScreenAndShow(new ConfirmScreen(
                confirmed -> {
                    if (confirmed) {
                        requestCancel();
                    }
                    if (minecraft != null) {
                        minecraft.setScreenAndShow(this);
                    }
                },
                Texts.text("dialog.cancel_operation.title"),
                Texts.text("dialog.cancel_operation.message"),
                Texts.text("button.cancel"),
                Texts.text("button.continue")
        ));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(context, mouseX, mouseY, deltaTicks);

        int contentWidth = Math.min(CONTENT_WIDTH, width - 24);
        int left = (width - contentWidth) / 2;
        int y = 28;

        context.centeredText(font, title, width / 2, y, 0xFFFFFFFF);
        y += 28;

        drawRow(context, left, y, contentWidth, Texts.string("label.world"), progress.worldName(), 0xFFFFFFFF);
        y += 18;
        drawProgressBar(context, left, y, contentWidth);
        y += BAR_HEIGHT + 8;
        // The percentage is shown only when a total is known; otherwise it reads 0%.
        String percentText = progress.totalBytes() > 0L ? progress.percent() + "%" : "0%";
        context.centeredText(font, Component.literal(percentText), width / 2, y, 0xFFFFFFFF);
        y += 22;

        drawRow(context, left, y, contentWidth, Texts.string("label.processed"), formatProgressBytes(), 0xFFD6D6D6);
        y += 16;
        drawRow(context, left, y, contentWidth, Texts.string("label.speed"), speedText(), 0xFFD6D6D6);
        y += 16;
        drawRow(context, left, y, contentWidth, Texts.string("label.remaining"), etaText(), 0xFFD6D6D6);
        y += 16;
        // 112 pixels is the label column that drawRow reserves, so the value gets the rest of the
        // width.
        drawRow(context, left, y, contentWidth, Texts.string("label.file"), currentFileText(contentWidth - 112), 0xFFD6D6D6);
        y += 16;
        drawRow(context, left, y, contentWidth, Texts.string("label.stage"), trimToWidth(progress.stage(), contentWidth - 112), 0xFFD6D6D6);
        y += 16;
        drawRow(context, left, y, contentWidth, Texts.string("label.files"), fileCounters(), 0xFFD6D6D6);
        y += 24;

        // Read from config on every frame, so toggling the option takes effect without reopening
        // the screen.
        boolean showYandexLog = SimpleWorldSyncClient.configManager().getConfig().showYandexApiLogInProgress;
        String yandexLog = showYandexLog ? YandexApiDebugLog.lastSummary() : "";
        if (showYandexLog && !yandexLog.isBlank()) {
            drawRow(context, left, y, contentWidth, "Yandex API", yandexLog, 0xFFFFF3A6);
            y += 16;
            drawRow(context, left, y, contentWidth, Texts.string("label.log"), YandexApiDebugLog.logFile().toString(), 0xFFD6D6D6);
            y += 16;
        }

        if (result != null) {
            int color = result.success() ? 0xFFA5F3A5 : 0xFFFFB4A8;
            context.centeredText(font, Component.literal(trimToWidth(result.message(), contentWidth)), width / 2, y, color);
        }
    }

    private void drawProgressBar(GuiGraphicsExtractor context, int left, int top, int width) {
        int border = 0xFF777777;
        int background = 0xFF202020;
        // The bar turns red once a failed result arrives; while running and after success it stays
        // blue.
        int fillColor = result != null && !result.success() ? 0xFFC75646 : 0xFF4FA3FF;
        // The inner width excludes the 1-pixel border on each side: for a width of 380 and a
        // fraction of 0.5, filled = round(378 × 0.5) = 189 pixels.
        int filled = progress.totalBytes() > 0L
                ? (int) Math.round((width - 2) * progress.fraction())
                : 0;

        context.fill(left, top, left + width, top + BAR_HEIGHT, border);
        context.fill(left + 1, top + 1, left + width - 1, top + BAR_HEIGHT - 1, background);
        if (filled > 0) {
            context.fill(left + 1, top + 1, left + 1 + filled, top + BAR_HEIGHT - 1, fillColor);
        }
    }

    private void drawRow(GuiGraphicsExtractor context, int left, int y, int width, String label, String value, int valueColor) {
        context.text(font, Component.literal(label), left, y, 0xFFA0A0A0);
        context.text(font, Component.literal(trimToWidth(value, width - 112)), left + 112, y, valueColor);
    }

    private String formatProgressBytes() {
        // With no known total yet, only the processed amount is shown, inside the calculating
        // text.
        if (progress.totalBytes() <= 0L) {
            return Texts.string("progress.bytes_calculating", formatBytes(progress.processedBytes()));
        }

        return formatBytes(progress.processedBytes()) + " / " + formatBytes(progress.totalBytes());
    }

    private String fileCounters() {
        return Texts.string(
                "progress.file_counters",
                progress.newFiles(),
                progress.changedFiles(),
                progress.deletedFiles()
        );
    }

    private String speedText() {
        double bytesPerSecond = bytesPerSecond();
        if (bytesPerSecond <= 0.0) {
            return Texts.string("progress.calculating");
        }

        return Texts.string("progress.bytes_per_second", formatBytes(bytesPerSecond));
    }

    private String etaText() {
        double bytesPerSecond = bytesPerSecond();
        // An estimate needs a known total, some progress and a positive rate; if any is missing it
        // shows the calculating text.
        if (progress.totalBytes() <= 0L || progress.processedBytes() <= 0L || bytesPerSecond <= 0.0) {
            return Texts.string("progress.calculating");
        }

        long remaining = Math.max(0L, progress.totalBytes() - progress.processedBytes());
        if (remaining == 0L) {
            return Texts.string("time.seconds", 0);
        }

        // Rounds up with a minimum of one second. For example, 7,500 seconds is 125 minutes, which
        // shows as 2 hours 5 minutes; 90 seconds shows as 1 minute 30 seconds.
        long seconds = Math.max(1L, (long) Math.ceil(remaining / bytesPerSecond));
        if (seconds < 60L) {
            return Texts.string("time.seconds", seconds);
        }

        long minutes = seconds / 60L;
        long restSeconds = seconds % 60L;
        if (minutes < 60L) {
            return Texts.string("time.minutes_seconds", minutes, restSeconds);
        }

        long hours = minutes / 60L;
        long restMinutes = minutes % 60L;
        return Texts.string("time.hours_minutes", hours, restMinutes);
    }

    private double bytesPerSecond() {
        if (progress.processedBytes() <= 0L) {
            return 0.0;
        }

        // The 1 ms floor avoids dividing by zero, or by a tiny interval, right after a stage
        // starts.
        double elapsedSeconds = Math.max(0.001, (System.nanoTime() - stageStartedNanos) / 1_000_000_000.0);
        return progress.processedBytes() / elapsedSeconds;
    }

    private String currentFileText(int maxWidth) {
        if (progress.currentFile().isBlank()) {
            return "-";
        }

        return trimToWidth(progress.currentFile(), maxWidth);
    }

    /**
     * Divides by 1024 until the value is below 1024 or GiB is reached, so larger sizes stay in
     * GiB. For example, 1536 gives "1.5 KiB" and 153,600 gives "150 KiB". Plain bytes and values
     * of 100 or more get no decimal.
     */
    static String formatBytes(double bytes) {
        String[] units = {Texts.string("unit.bytes"), Texts.string("unit.kib"), Texts.string("unit.mib"), Texts.string("unit.gib")};
        double value = Math.max(0.0, bytes);
        int unit = 0;

        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }

        if (unit == 0 || value >= 100.0) {
            return String.format(Locale.ROOT, "%.0f %s", value, units[unit]);
        }

        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    private String trimToWidth(String value, int maxWidth) {
        if (value == null || value.isBlank()) {
            return "";
        }

        if (font.width(value) <= maxWidth) {
            return value;
        }

        String ellipsis = "...";
        // Width is reserved for the ellipsis so the trimmed text plus "..." stays within maxWidth.
        int availableWidth = Math.max(0, maxWidth - font.width(ellipsis));
        return font.plainSubstrByWidth(value, availableWidth) + ellipsis;
    }

    /**
     * Falls back to the exception's simple class name when it has no usable message.
     */
    private String friendlyMessage(Throwable throwable) {
        String message = throwable.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }

        return throwable.getClass().getSimpleName();
    }
}
