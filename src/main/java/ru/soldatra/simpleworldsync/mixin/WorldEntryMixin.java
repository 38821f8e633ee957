/*
 * Hooks the world-selection list entry in two places: before a world is joined and after its row
 * content is drawn. At join time, a world with sync enabled for the active storage has the vanilla
 * join cancelled and handed to the auto-sync controller, unless the controller grants a launch
 * bypass for that folder. During rendering, a right-aligned marker shows whether the world syncs
 * with the active storage, whether its sync folder is usable, or whether it is set up for another
 * storage. The marker text steps down through shorter variants until it clears the world title.
 */
package ru.soldatra.simpleworldsync.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.soldatra.simpleworldsync.SimpleWorldSyncClient;
import ru.soldatra.simpleworldsync.Texts;
import ru.soldatra.simpleworldsync.service.IncrementalSyncService;

@Mixin(WorldSelectionList.WorldListEntry.class)
public abstract class WorldEntryMixin {
    @Inject(method = "joinWorld", at = @At("HEAD"), cancellable = true)
    private void simpleworldsync$prepareBeforePlay(CallbackInfo ci) {
        LevelSummary level = ((WorldEntryAccessor) this).simpleworldsync$getLevel();
        String folderName = level.getLevelId();
        // When the controller grants a bypass for this folder, the join goes ahead unchanged even
        // if sync is enabled.
        if (SimpleWorldSyncClient.autoSyncController().consumeLaunchBypass(folderName)) {
            return;
        }
        // Worlds not synced with the active storage join normally; a world set up only for another
        // storage is not intercepted.
        if (!SimpleWorldSyncClient.incrementalSyncService().isWorldSyncEnabled(folderName)) {
            return;
        }

        // Cancelling at HEAD stops the vanilla join entirely, so from here the controller is
        // responsible for launching the world, using this entry and its summary.
        ci.cancel();
        SimpleWorldSyncClient.autoSyncController().prepareAndLaunch((WorldSelectionList.WorldListEntry) (Object) this, level);
    }

    @Inject(method = "extractContent", at = @At("TAIL"))
    private void simpleworldsync$renderSyncMarker(GuiGraphicsExtractor context, int mouseX, int mouseY, boolean hovered, float delta, CallbackInfo ci) {
        WorldSelectionList.WorldListEntry entry = (WorldSelectionList.WorldListEntry) (Object) this;
        int contentX = entry.getContentX();
        int contentY = entry.getContentY();
        int rowWidth = entry.getContentWidth();
        LevelSummary level = ((WorldEntryAccessor) this).simpleworldsync$getLevel();
        IncrementalSyncService syncService = SimpleWorldSyncClient.incrementalSyncService();
        boolean enabledForActiveStorage = syncService.isWorldSyncEnabled(level.getLevelId());
        boolean enabledForAnyStorage = syncService.isWorldSyncEnabledForAnyStorage(level.getLevelId());
        // A world with no sync setup for any storage gets no marker at all.
        if (!enabledForActiveStorage && !enabledForAnyStorage) {
            return;
        }
        Font textRenderer = Minecraft.getInstance().font;
        // Folder usability is checked only for the active storage; a world tied to another storage
        // never gets the green marker.
        boolean syncFolderUsable = enabledForActiveStorage && syncService.isSyncFolderUsable();
        String visibleMarker = enabledForActiveStorage
            ? markerText(textRenderer, level, syncFolderUsable, contentX, rowWidth)
            : inactiveStorageMarkerText(textRenderer, level, syncService.worldSyncStorageDisplayName(level.getLevelId()), contentX, rowWidth);
        int textWidth = textRenderer.width(visibleMarker);
        // Right-aligns the marker 8 px inside the row end; with contentX 0, rowWidth 300 and a 40
        // px marker, textX is 252.
        int textX = contentX + rowWidth - textWidth - 8;
        int textY = contentY + 2;
        // Green only when the world syncs with the active storage and its folder is usable; amber
        // both for an unusable folder and for another storage.
        int color = enabledForActiveStorage && syncFolderUsable ? 0xFF66FF66 : 0xFFFFD966;
        context.text(textRenderer, Component.literal(visibleMarker), textX, textY, color);
    }

    /**
     * Tries the full text, then the short text, then a single symbol, and returns the first that
     * leaves more than 8 px between the title end and the marker.
     */
    private String markerText(Font textRenderer, LevelSummary level, boolean syncFolderUsable, int contentX, int rowWidth) {
        String[] variants = syncFolderUsable
            ? new String[]{
                Texts.string("world_marker.syncing_full"),
                Texts.string("world_marker.syncing_short"),
                "\u2713"
            }
            : new String[]{
                Texts.string("world_marker.unavailable_full"),
                Texts.string("world_marker.unavailable_short"),
                "!"
            };

        // The title is assumed to start 35 px into the row. With contentX 0, a 100 px title and
        // rowWidth 300, titleEnd is 135 and rowEnd 292, so a variant fits only if narrower than
        // 149 px.
        int titleEnd = contentX + 35 + textRenderer.width(level.getLevelName());
        int rowEnd = contentX + rowWidth - 8;
        for (String variant : variants) {
            int textX = rowEnd - textRenderer.width(variant);
            // The comparison is strict, so a gap of exactly 8 px counts as not fitting.
            if (textX > titleEnd + 8) {
                return variant;
            }
        }

        // When no variant fits, the single symbol is returned anyway, even though it does not
        // clear the title.
        return variants[variants.length - 1];
    }

    /**
     * Uses the same fitting rule as markerText over four variants: the warning sign with the
     * storage name, the generic full text, the generic short text, and finally the sign alone.
     */
    private String inactiveStorageMarkerText(Font textRenderer, LevelSummary level, String storageName, int contentX, int rowWidth) {
        String[] variants = new String[]{
            "\u26a0 " + storageName,
            Texts.string("world_marker.other_storage_full"),
            Texts.string("world_marker.other_storage_short"),
            "\u26a0"
        };

        int titleEnd = contentX + 35 + textRenderer.width(level.getLevelName());
        int rowEnd = contentX + rowWidth - 8;
        for (String variant : variants) {
            int textX = rowEnd - textRenderer.width(variant);
            if (textX > titleEnd + 8) {
                return variant;
            }
        }

        return variants[variants.length - 1];
    }
}
