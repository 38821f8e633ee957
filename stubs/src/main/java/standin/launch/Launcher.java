// Stand-in for the game launcher and the part of Fabric Loader that applies mixins: starts the
// served Mixin library with this host's own service, adds each mod's mixin configs, and loads the
// game through a class loader that hands every class to the Mixin transformer.
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        // CompletableFuture runs its async work in the common pool only when the pool has two or
        // more threads; the host's "wait" watches that pool.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        MixinBootstrap.init();
        ClassLoader parent = Launcher.class.getClassLoader();
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            try (InputStream input = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        Mixins.addConfiguration(config.getAsString());
                    }
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = StandInMixinService.transformerFactory().createTransformer();
        TransformingClassLoader loader = new TransformingClassLoader(parent, transformer);
        StandInMixinService.useLoader(loader);
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> game = Class.forName("net.minecraft.client.main.Main", true, loader);
        game.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
