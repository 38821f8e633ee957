package ru.soldatra.simpleworldsync.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.ui.CloudWorldsScreen;

/**
 * Adds the Cloud worlds button to the world list, so another device can fetch a synced world.
 * Extends Screen only to reach addRenderableWidget; the constructor is never called.
 */
@Mixin(SelectWorldScreen.class)
public abstract class SelectWorldScreenMixin extends Screen {
    protected SelectWorldScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void simpleworldsync$addCloudWorldsButton(CallbackInfo ci) {
        addRenderableWidget(Button.builder(Texts.text("button.cloud_worlds"), button -> minecraft.setScreenAndShow(new CloudWorldsScreen(this)))
                .bounds(8, 8, 120, 20)
                .build());
    }
}
