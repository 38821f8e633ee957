// Stand-in for Minecraft's SelectWorldScreen: the world list of the saves folder and a Back button.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;
    private final LevelStorageSource levelSource;
    private WorldSelectionList list;

    public SelectWorldScreen(Screen lastScreen, LevelStorageSource levelSource) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
        this.levelSource = levelSource;
    }

    @Override
    protected void init() {
        try {
            // Summaries load at once on each init, and a read error throws; the game loads the
            // list in the background.
            list = new WorldSelectionList(minecraft, levelSource.loadLevelSummaries(), width, 48);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        addRenderableWidget(list);
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(width / 2 + 82, height - 28, 72, 20)
                .build());
    }

    public WorldSelectionList list() {
        return list;
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
