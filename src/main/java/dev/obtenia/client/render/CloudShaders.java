package dev.obtenia.client.render;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_5912;
import net.minecraft.class_5944;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The two shaders this mod owns.
 *
 * <p>They are requested under {@code obtenia_}-prefixed names; a provider serves those from
 * the {@code obtenia} namespace and rewrites the imports in the shader sources.
 */
final class CloudShaders {

    private static final Logger LOGGER = LoggerFactory.getLogger("obtenia");
    private static final String PREFIX = "obtenia_";

    private class_5944 clouds;
    private class_5944 gas;
    private boolean failed;

    class_5944 clouds() {
        load();
        return clouds;
    }

    class_5944 gas() {
        load();
        return gas;
    }

    void close() {
        if (clouds != null) {
            clouds.close();
        }
        if (gas != null) {
            gas.close();
        }
        clouds = null;
        gas = null;
        failed = false;
    }

    private void load() {
        // After a failure nothing is retried until close() clears the flag.
        if (clouds != null || failed) {
            return;
        }
        class_5912 provider = provider(class_310.method_1551().method_1478());
        try {
            clouds = create(provider, "clouds", class_290.field_1576);
            gas = create(provider, "gas", class_290.field_1575);
        } catch (IOException e) {
            // Closes the clouds shader when only gas failed. The flag is set after this call
            // because close() clears it.
            close();
            failed = true;
            LOGGER.error("Obtenia could not load its cloud shaders", e);
        }
    }

    private static class_5944 create(class_5912 provider, String name, class_293 format)
            throws IOException {
        return new class_5944(provider, PREFIX + name, format);
    }

    /**
     * Serves resources as usual, except {@code minecraft:} paths whose file name starts with
     * {@code obtenia_}: those come from the {@code obtenia} namespace without the prefix, and
     * all but the json files are handed back with their imports rewritten.
     */
    private static class_5912 provider(class_5912 vanilla) {
        return id -> {
            String path = id.method_12832();
            // Index of the file name, 0 when there is no slash. For example,
            // minecraft:shaders/core/obtenia_clouds.json is served from
            // obtenia:shaders/core/clouds.json.
            int slash = path.lastIndexOf('/') + 1;
            if (!id.method_12836().equals("minecraft") || !path.startsWith(PREFIX, slash)) {
                return vanilla.method_14486(id);
            }

            class_2960 shipped = class_2960.method_43902(
                "obtenia", path.substring(0, slash) + path.substring(slash + PREFIX.length()));
            Optional<class_3298> found = vanilla.method_14486(shipped);
            // A missing resource stays empty, and json files are served unchanged.
            if (found.isEmpty() || path.endsWith(".json")) {
                return found;
            }

            class_3298 resource = found.get();
            // The rewrite runs each time the stream is opened, not when the resource is looked up.
            return Optional.of(new class_3298(resource.method_45304(), () -> rewrite(resource.method_14482())));
        };
    }

    /**
     * Drops the {@code minecraft:} namespace from imports and points {@code obtenia:} imports
     * at the prefixed names. The original stream is closed here.
     */
    private static InputStream rewrite(InputStream original) throws IOException {
        try (original) {
            String source = new String(original.readAllBytes(), StandardCharsets.UTF_8)
                .replace("<minecraft:", "<")
                .replace("<obtenia:", "<obtenia_");
            return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
        }
    }
}
