// Stand-in for Minecraft's SoundEvent: a sound's name.
package net.minecraft.sounds;

public record SoundEvent(String location) {
}
