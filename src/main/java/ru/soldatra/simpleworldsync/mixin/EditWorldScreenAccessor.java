/*
 * Mixin accessor that exposes the edit-world screen's private levelAccess field, which is the
 * storage access for the world being edited.
 */
package ru.soldatra.simpleworldsync.mixin;

import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditWorldScreen.class)
public interface EditWorldScreenAccessor {
    @Accessor("levelAccess")
    LevelStorageSource.LevelStorageAccess simpleworldsync$getStorageSession();
}
