// Stand-in for Minecraft's EditWorldScreen: the world it edits and a Back button.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

public class EditWorldScreen extends Screen {
    private final Screen lastScreen;
    private final LevelStorageSource.LevelStorageAccess levelAccess;

    public EditWorldScreen(Screen lastScreen, LevelStorageSource.LevelStorageAccess levelAccess) {
        super(Component.literal("Edit World"));
        this.lastScreen = lastScreen;
        this.levelAccess = levelAccess;
    }

    @Override
    protected void init() {
        // Back is the only button here; the game's edit screen also has a name field and buttons
        // such as Make Backup and Save.
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractRenderState(context, mouseX, mouseY, delta);
        context.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
        context.text(font, Component.literal("World folder: " + levelAccess.getLevelId()), width / 2 - 100, 40, 0xFFA0A0A0);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
