/*
 * Registers a Mod Menu config screen factory; the constructor reference must accept the parent
 * screen that Mod Menu passes in.
 */
package ru.soldatra.simpleworldsync;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import ru.soldatra.simpleworldsync.ui.SimpleWorldSyncScreen;

public final class SimpleWorldSyncModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SimpleWorldSyncScreen::new;
    }
}
