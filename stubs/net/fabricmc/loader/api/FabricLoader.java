// Stand-in for Fabric Loader: the config folder of the game folder, and the entrypoints that the
// fabric.mod.json files on the classpath list. The mixins are woven by MixinClassLoader.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        // This is null until launch has run, whereas Fabric Loader's instance exists before any
        // entrypoint runs.
        return instance;
    }

    /** The host's part at client start: the game folder's config folder, then every client entrypoint. */
    public static FabricLoader launch(Path gameDir) throws IOException {
        instance = new FabricLoader(gameDir);
        Files.createDirectories(instance.getConfigDir());
        for (ClientModInitializer entrypoint : instance.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        return instance;
    }

    public Path getConfigDir() {
        return this.gameDir.resolve("config");
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        ClassLoader loader = FabricLoader.class.getClassLoader();
        List<T> entrypoints = new ArrayList<>();
        try {
            for (URL metadata : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonArray names = mod.getAsJsonObject("entrypoints").getAsJsonArray(key);
                    for (JsonElement name : names != null ? names : new JsonArray()) {
                        // Each entry must be a string that names a class with a no-argument
                        // constructor, whereas Fabric Loader also accepts object entries and
                        // references to fields or methods.
                        Class<?> entrypoint = Class.forName(name.getAsString(), true, loader);
                        entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the " + key + " entrypoints", e);
        }
        return entrypoints;
    }
}
