// Stand-in for Minecraft's LevelSummary: a world's folder name and its shown name (here the same).
package net.minecraft.world.level.storage;

public class LevelSummary {
    private final String levelId;

    public LevelSummary(String levelId) {
        this.levelId = levelId;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelId;
    }
}
