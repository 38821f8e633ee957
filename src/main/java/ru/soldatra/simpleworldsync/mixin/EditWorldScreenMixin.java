/*
 * Injects, at the end of the Edit World screen's init, a button that opens SyncProgressScreen to
 * upload the world being edited. The folder name comes from the screen's storage session, read
 * through EditWorldScreenAccessor. The button passes this screen as the parent of the progress
 * screen. Because the injection runs at the tail of init, the button is added again each time the
 * screen initializes.
 */
package ru.soldatra.simpleworldsync.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.service.SyncOperation;
import ru.soldatra.simpleworldsync.service.WorldEntry;
import ru.soldatra.simpleworldsync.ui.SyncProgressScreen;

/**
 * Adds the upload button to the Edit World screen; the first upload makes the world sync-enabled.
 * Extends Screen only to reach addRenderableWidget; the constructor is never called.
 */
@Mixin(EditWorldScreen.class)
public abstract class EditWorldScreenMixin extends Screen {
    protected EditWorldScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void simpleworldsync$addUploadButton(CallbackInfo ci) {
        // The level id is the world's folder name under saves, which the service uses to build the
        // world path.
        String folderName = ((EditWorldScreenAccessor) this).simpleworldsync$getStorageSession().getLevelId();
        WorldEntry world = new WorldEntry(folderName, SimpleWorldSyncClient.worldSyncService().worldPath(folderName), true, folderName, false, "", "");
        // A 200-pixel button centred horizontally and placed 52 pixels above the bottom edge; for
        // example, a width of 854 gives x = 327.
        addRenderableWidget(Button.builder(Texts.text("button.upload_world"),
                        button -> minecraft.setScreenAndShow(new SyncProgressScreen(this, world, SyncOperation.UPLOAD)))
                .bounds(width / 2 - 100, height - 52, 200, 20)
                .build());
    }
}
