/*
 * Shows setup help for one storage type. The type's name is a heading, followed by localized
 * paragraphs wrapped to the window width. The paragraphs come from a switch over the storage type,
 * and each wrapped line moves the y position down. The Done button returns to the parent screen.
 */
package ru.soldatra.simpleworldsync.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.config.StorageType;

public final class SimpleWorldSyncHelpScreen extends Screen {
    private static final int CONTENT_WIDTH = 620;
    private static final int LINE_HEIGHT = 13;

    private final Screen parent;
    private final StorageType storageType;

    public SimpleWorldSyncHelpScreen(Screen parent, StorageType storageType) {
        super(Texts.text("screen.help.title"));
        this.parent = parent;
        // The passed type goes through StorageType.safe, and the switch in helpLines works on its
        // result.
        this.storageType = StorageType.safe(storageType);
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Texts.text("button.done"), button -> onClose())
                .bounds(width / 2 - 60, height - 30, 120, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);

        // Capped at 620 px; a narrower window keeps a 16 px margin on each side.
        int contentWidth = Math.min(CONTENT_WIDTH, width - 32);
        int left = (width - contentWidth) / 2;
        int y = 24;

        context.centeredText(this.font, this.title, width / 2, y, 0xFFFFFFFF);
        y += 30;

        context.text(this.font, Component.literal(helpTitle()), left, y, 0xFFFFFFFF);
        y += 22;

        for (String line : helpLines()) {
            // drawWrappedLine returns the y below its last wrapped line, and 5 px more separates
            // paragraphs.
            y = drawWrappedLine(context, line, left, y, contentWidth, 0xFFD6D6D6);
            y += 5;
        }
    }

    private int drawWrappedLine(GuiGraphicsExtractor context, String line, int x, int y, int maxWidth, int color) {
        // font.split breaks the text into lines no wider than maxWidth, and each one advances y by
        // 13 px.
        for (FormattedCharSequence wrappedLine : this.font.split(Component.literal(line), maxWidth)) {
            context.text(this.font, wrappedLine, x, y, color);
            y += LINE_HEIGHT;
        }
        return y;
    }

    private String helpTitle() {
        return storageType.displayName();
    }

    private List<String> helpLines() {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // StorageType without a case here fails to compile.
        return switch (storageType) {
            case LOCAL -> List.of(
                    Texts.string("help.local.1"),
                    Texts.string("help.local.2"),
                    Texts.string("help.local.3"),
                    Texts.string("help.local.4"),
                    Texts.string("help.local.5")
            );
            case YANDEX_DISK -> List.of(
                    Texts.string("help.yandex.1"),
                    Texts.string("help.yandex.2"),
                    Texts.string("help.yandex.3"),
                    Texts.string("help.yandex.4"),
                    Texts.string("help.yandex.5"),
                    Texts.string("help.yandex.6")
            );
            case GOOGLE_DRIVE -> List.of(
                    Texts.string("help.google.1"),
                    Texts.string("help.google.2"),
                    Texts.string("help.google.3"),
                    Texts.string("help.google.4"),
                    Texts.string("help.google.5"),
                    Texts.string("help.google.6")
            );
        };
    }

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
}
