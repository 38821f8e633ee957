/*
 * Shows a single result message centred in the window under the given title. The message is green
 * when success is true and red otherwise. The Done button returns to the parent screen.
 */
package ru.soldatra.simpleworldsync.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.soldatra.simpleworldsync.Texts;

public final class SimpleWorldSyncStatusScreen extends Screen {
    private final Screen parent;
    private final String message;
    private final boolean success;

    public SimpleWorldSyncStatusScreen(Screen parent, Component title, String message, boolean success) {
        super(title);
        this.parent = parent;
        // A null or blank message is shown as "-".
        this.message = message == null || message.isBlank() ? "-" : message;
        this.success = success;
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

        context.centeredText(this.font, this.title, width / 2, 28, 0xFFFFFFFF);
        // The message is drawn as one centred line just above mid-height and is not wrapped.
        context.centeredText(this.font, Component.literal(this.message), width / 2, height / 2 - 8, success ? 0xFFA5F3A5 : 0xFFFFB4A8);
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
