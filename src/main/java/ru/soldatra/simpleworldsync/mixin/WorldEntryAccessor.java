/*
 * Mixin accessor that exposes a world-list entry's private summary field, giving callers the
 * entry's level summary and folder id.
 */
package ru.soldatra.simpleworldsync.mixin;

import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WorldSelectionList.WorldListEntry.class)
public interface WorldEntryAccessor {
    @Accessor("summary")
    LevelSummary simpleworldsync$getLevel();
}
