/*
 * Builds a client settings screen with a toggle for showing the Yandex API log during progress, a
 * button that opens the log folder, and a Done button that returns to the screen that opened it.
 * The toggle reads and writes its flag through the shared config manager, and the label is rebuilt
 * from that config after each change, so it shows the stored value. init lays out the widgets, and
 * extractRenderState draws the title and subtitle using the same width formula.
 */
package ru.soldatra.simpleworldsync.ui;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.service.storage.YandexApiDebugLog;

public final class YandexDebugSettingsScreen extends Screen {
    private static final int CONTENT_WIDTH = 520;
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parent;
    private Button showLogButton;

    public YandexDebugSettingsScreen(Screen parent) {
        super(Component.literal("Yandex Debug"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Width is clamped between 120 and 520 with a 16-pixel margin on each side; e.g. a
        // 400-wide screen gives min(520, max(120, 368)) = 368 and left = 16, while a 100-wide
        // screen gives 120 and left = -10.
        int contentWidth = Math.min(CONTENT_WIDTH, Math.max(120, this.width - 32));
        int left = (this.width - contentWidth) / 2;
        int y = 82;
        // Kept in a field so toggleShowLog can relabel this button after flipping the flag.
        this.showLogButton = Button.builder(
                        Component.literal(showLogText()),
                        button -> toggleShowLog()
                )
                .bounds(left, y, contentWidth, BUTTON_HEIGHT)
                .build();
        this.addRenderableWidget(this.showLogButton);

        y += 32;
        this.addRenderableWidget(Button.builder(
                        Texts.text("button.open_log_folder"),
                        button -> openLogFolder()
                )
                .bounds(left, y, contentWidth, BUTTON_HEIGHT)
                .build());

        // Done is centred and 120 wide, 30 pixels above the bottom edge, but never higher than y =
        // 24.
        this.addRenderableWidget(Button.builder(
                        Texts.text("button.done"),
                        button -> this.onClose()
                )
                .bounds(this.width / 2 - 60, Math.max(24, this.height - 30), 120, BUTTON_HEIGHT)
                .build());
    }

    private void toggleShowLog() {
        boolean next = !SimpleWorldSyncClient.configManager().getConfig().showYandexApiLogInProgress;
        SimpleWorldSyncClient.configManager().setShowYandexApiLogInProgress(next);
        // The field is only assigned in init, so this check skips the relabel if the toggle runs
        // before then.
        if (this.showLogButton != null) {
            this.showLogButton.setMessage(Component.literal(showLogText()));
        }
    }

    private String showLogText() {
        boolean enabled = SimpleWorldSyncClient.configManager().getConfig().showYandexApiLogInProgress;
        return (enabled ? "[x] " : "[ ] ") + Texts.string("debug.show_log_in_progress");
    }

    private void openLogFolder() {
        try {
            // The folder is created before it is opened; any I/O or runtime failure is only
            // logged, and the screen stays open.
            Files.createDirectories(YandexApiDebugLog.logDirectory());
            Util.getPlatform().openUri(YandexApiDebugLog.logDirectory().toUri());
        } catch (IOException | RuntimeException exception) {
            SimpleWorldSyncClient.LOGGER.warn("Could not open Yandex API debug log folder", exception);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        int contentWidth = Math.min(CONTENT_WIDTH, Math.max(120, this.width - 32));
        int left = (this.width - contentWidth) / 2;
        context.centeredText(this.font, this.title, this.width / 2, 24, 0xFFFFFFFF);
        context.text(this.font, Texts.text("screen.yandex_debug.subtitle"), left, 54, 0xFFD6D6D6);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // With no client instance, nothing happens and this screen stays shown.
            this.minecraft.setScreenAndShow(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
