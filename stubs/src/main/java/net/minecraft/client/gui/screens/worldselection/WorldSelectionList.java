// Stand-in for Minecraft's WorldSelectionList: one row a world; a row draws its name and folder,
// and joining it opens the world (here: prints that it did and leaves no screen open).
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

public class WorldSelectionList implements Renderable {
    private static final int ROW_HEIGHT = 36;
    private static final int ROW_WIDTH = 270;

    private final List<WorldListEntry> entries = new ArrayList<>();

    public WorldSelectionList(Minecraft minecraft, List<LevelSummary> levels, int width, int top) {
        for (LevelSummary level : levels) {
            // Rows stack 36 pixels apart from top with no scrolling, unlike the game's list.
            entries.add(new WorldListEntry(minecraft, level, (width - ROW_WIDTH) / 2, top + entries.size() * ROW_HEIGHT));
        }
    }

    public List<WorldListEntry> children() {
        return entries;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        for (WorldListEntry entry : entries) {
            entry.extractContent(context, mouseX, mouseY, false, delta);
        }
    }

    public static final class WorldListEntry {
        private final Minecraft minecraft;
        private final LevelSummary summary;
        private final int contentX;
        private final int contentY;

        WorldListEntry(Minecraft minecraft, LevelSummary summary, int contentX, int contentY) {
            this.minecraft = minecraft;
            this.summary = summary;
            this.contentX = contentX;
            this.contentY = contentY;
        }

        public String levelId() {
            return summary.getLevelId();
        }

        public int getContentX() {
            return contentX;
        }

        public int getContentY() {
            return contentY;
        }

        public int getContentWidth() {
            return ROW_WIDTH;
        }

        public void extractContent(GuiGraphicsExtractor context, int mouseX, int mouseY, boolean hovered, float delta) {
            // Only the display name is drawn, 35 pixels in; the game's row also draws the world's
            // icon, folder name and details.
            context.text(minecraft.font, Component.literal(summary.getLevelName()), contentX + 35, contentY + 1, 0xFFFFFFFF);
        }

        public void joinWorld() {
            minecraft.setScreenAndShow(null);
            System.out.println("joined world " + summary.getLevelId());
        }
    }
}
