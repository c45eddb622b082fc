// Stand-in for Fabric Loader's class loading: installed as the system class loader, it defines the
// classes found as files in the build's output folders from the bytes that the real Mixin
// transformer returns, weaving the mixin configs that the fabric.mod.json files name. Everything
// else (the JDK, the libraries' jars, this package) comes from the parent.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String HOST_PACKAGE = MixinClassLoader.class.getPackageName() + ".";

    private static boolean booted;

    private final List<Path> folders = new ArrayList<>();

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Only folder entries are kept, so classes inside jars come from the parent and are
            // never woven, whereas Fabric Loader's own loader also weaves classes from mod and
            // game jars.
            if (Files.isDirectory(Path.of(entry))) {
                this.folders.add(Path.of(entry));
            }
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (this.getClassLoadingLock(name)) {
            Class<?> loaded = this.findLoadedClass(name);
            if (loaded == null) {
                Path file = name.startsWith(HOST_PACKAGE) ? null : this.find(name);
                if (file == null) {
                    return super.loadClass(name, resolve);
                }
                loaded = this.define(name, file);
            }
            if (resolve) {
                this.resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Path find(String name) {
        String relative = name.replace('.', '/') + ".class";
        for (Path folder : this.folders) {
            Path file = folder.resolve(relative);
            if (Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    private Class<?> define(String name, Path file) throws ClassNotFoundException {
        boot(this);
        try {
            byte[] bytes = Files.readAllBytes(file);
            if (StandInMixinService.transformer != null) {
                bytes = StandInMixinService.transformer.transformClassBytes(name, name, bytes);
            }
            return this.defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Starts Mixin once, with the configs that the fabric.mod.json files list, in the client environment. */
    private static synchronized void boot(ClassLoader loader) {
        if (booted) {
            return;
        }
        booted = true;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            for (URL metadata : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement mixins = JsonParser.parseReader(reader).getAsJsonObject().get("mixins");
                    for (JsonElement config : mixins != null ? mixins.getAsJsonArray() : List.<JsonElement>of()) {
                        // Each entry must be a plain string, whereas Fabric Loader also accepts
                        // objects that give a config together with its environment.
                        Mixins.addConfiguration(config.getAsString());
                    }
                }
            }
            // Without these phase changes no config is selected and nothing is woven.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start Mixin", e);
        }
    }
}
