// Stand-in for Minecraft's LevelStorageSource: the saves folder, one world a folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public List<LevelSummary> loadLevelSummaries() throws IOException {
        if (!Files.isDirectory(baseDir)) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(baseDir)) {
            // Any subfolder counts as a world, sorted by name. The game needs a level.dat and
            // sorts by last played.
            return folders.filter(Files::isDirectory)
                    .map(folder -> new LevelSummary(folder.getFileName().toString()))
                    .sorted((left, right) -> left.getLevelId().compareTo(right.getLevelId()))
                    .toList();
        }
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(levelId);
    }

    public static final class LevelStorageAccess {
        private final String levelId;

        private LevelStorageAccess(String levelId) {
            this.levelId = levelId;
        }

        public String getLevelId() {
            return levelId;
        }
    }
}
