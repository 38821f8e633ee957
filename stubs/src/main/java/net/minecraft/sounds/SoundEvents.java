// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent PLAYER_BURP = new SoundEvent("entity.player.burp");

    private SoundEvents() {
    }
}
