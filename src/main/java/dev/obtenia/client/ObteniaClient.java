package dev.obtenia.client;

import dev.obtenia.config.ObteniaConfig;
import dev.obtenia.core.Sky;

import java.nio.file.Path;

/** Client-only entry point for the obtenia clouds mod. */
public final class ObteniaClient {
    /**
     * Also the prefix of the shader and pipeline identifiers used by the renderer.
     */
    public static final String MOD_ID = "obtenia";

    /**
     * Defaults stand in until init loads the file, so config() never returns null.
     */
    private static ObteniaConfig config = new ObteniaConfig();
    private static Path configPath;

    private ObteniaClient() {}

    /** Loads the config from {@code obtenia.json} in the given directory. */
    public static void init(Path configDir) {
        configPath = configDir.resolve("obtenia.json");
        config = ObteniaConfig.load(configPath);
    }

    public static ObteniaConfig config() {
        return config;
    }

    public static void saveConfig() {
        config.saveQuietly(configPath);
    }

    /** The exact settings the cloud tiles cache against. */
    public static Sky.Settings skySettings() {
        // A fresh record on every call; CloudTiles compares it with equals, so the sky is rebuilt
        // only when one of these values changes.
        return new Sky.Settings(
                config.style(),
                config.thickness(),
                config.radius(),
                config.coverage(),
                config.shapesWithClouds());
    }
}
