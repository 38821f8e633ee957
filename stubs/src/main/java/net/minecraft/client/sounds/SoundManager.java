// Stand-in for Minecraft's SoundManager: "plays" a sound by printing its name.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public final class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.println("sound played: " + sound.sound().location());
    }
}
