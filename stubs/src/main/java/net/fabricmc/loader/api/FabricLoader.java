// Stand-in for Fabric Loader's FabricLoader: the game and config folders of the stand-in host.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Called once by the stand-in host before any mod starts. */
    public static void start(Path gameDir) {
        instance = new FabricLoader(gameDir);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
