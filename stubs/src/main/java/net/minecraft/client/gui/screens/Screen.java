// Stand-in for Minecraft's Screen: a title, widgets and the life cycle the game drives (init on
// show, removed on leave, Escape closes).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the game each time the screen is shown. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected <T extends Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
    }

    /** The widgets in the order they were added. */
    public List<AbstractWidget> widgets() {
        return renderables.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    /** The game draws the (blurred) background itself, before extractRenderState. */
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.blurBeforeThisStratum();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(context, mouseX, mouseY, delta);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (AbstractWidget widget : widgets()) {
            // Only the first active widget under the point runs, in the order the widgets were
            // added; the game also gives the clicked element focus and starts a drag.
            if (widget.active && widget.isMouseOver(event.x(), event.y())) {
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
