// Stand-in for Minecraft's TitleScreen: the empty screen the stand-in host starts on.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft (stand-in host)"));
    }

    @Override
    public void onClose() {
    }
}
