// Stand-in for Minecraft's SimpleSoundInstance: a sound to play with its volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float volume) {
    public static SimpleSoundInstance forUI(SoundEvent sound, float volume) {
        return new SimpleSoundInstance(sound, volume);
    }
}
