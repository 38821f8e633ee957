// Part of the stand-in launcher: a child-first class loader that defines game, library and mod
// classes itself and passes each one through the Mixin transformer.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "standin.launch."
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("standin-game", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Owned names skip the parent-first delegation of the standard loadClass, and the parent
        // only supplies their bytes. A class that the parent also loads therefore becomes a
        // second, distinct class here.
        if (!ownsClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = name.startsWith("org.spongepowered.asm.synthetic.") ? null : readClass(getParent(), name);
                if (bytes == null && !name.startsWith("org.spongepowered.asm.synthetic.")) {
                    throw new ClassNotFoundException(name);
                }
                byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                if (transformed == null) {
                    throw new ClassNotFoundException(name);
                }
                loaded = defineClass(name, transformed, 0, transformed.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    static byte[] readClass(ClassLoader source, String name) {
        try (InputStream input = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input == null ? null : input.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }

    private static boolean ownsClass(String name) {
        if (name.startsWith("org.spongepowered.asm.synthetic.")) {
            return true;
        }
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
