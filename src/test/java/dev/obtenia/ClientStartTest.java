/*
 * Checks how the config is read and written: the client start loads the file the game is launched
 * with, a broken or unknown file falls back to defaults, and a saved config loads back with every
 * field unchanged.
 */
package dev.obtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.obtenia.client.ObteniaClient;
import dev.obtenia.config.ObteniaConfig;
import dev.obtenia.core.CloudStyle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {
    @TempDir
    Path dir;

    @Test
    void clientEntrypointLoadsTheConfigAndFramesRenderInItsStyle() throws Exception {
        // TestGame.start writes this JSON as config/obtenia.json before launching, so the
        // entrypoint reads it at start.
        Minecraft minecraft = TestGame.start(this.dir, "{\"style\": \"realistic\", \"speed\": 150}");
        try {
            assertEquals(CloudStyle.REALISTIC, ObteniaClient.config().style());
            assertEquals(150, ObteniaClient.config().speed());
            // The realistic style is drawn with the gas pipeline, so a config that loaded
            // correctly changes what the frame draws.
            assertEquals(List.of("obtenia:pipeline/gas"), TestGame.frames(minecraft, false).last().get(0).pipelines());
        } finally {
            // Closing in finally releases the renderer's buffers even when an assertion fails.
            minecraft.cloudRenderer.close();
        }
    }

    @Test
    void malformedFileGivesDefaultsAndUnknownStyleReadsAsRounded() throws Exception {
        Path file = this.dir.resolve("obtenia.json");
        // A truncated JSON object makes Gson throw, so load logs a warning and returns a fresh
        // config with all its defaults.
        Files.writeString(file, "{\"style\": ");
        ObteniaConfig broken = ObteniaConfig.load(file);
        assertEquals(CloudStyle.ROUNDED, broken.style());
        assertEquals(100, broken.speed());
        assertEquals(100, broken.opacity());
        assertEquals(0, broken.height());
        assertEquals(4, broken.thickness());

        // The unknown id still parses as a string, so opacity keeps its 40 while style() turns the
        // unrecognised id into ROUNDED.
        Files.writeString(file, "{\"style\": \"cumulonimbus\", \"opacity\": 40}");
        ObteniaConfig unknown = ObteniaConfig.load(file);
        assertEquals(CloudStyle.ROUNDED, unknown.style());
        assertEquals(40, unknown.opacity());
    }

    @Test
    void saveReadsBackUnchanged() throws Exception {
        ObteniaConfig config = new ObteniaConfig();
        config.setStyle(CloudStyle.SHAPES);
        config.setShapesWithClouds(true);
        config.setHeight(250);
        config.setThickness(9);
        config.setRadius(3.5f);
        config.setCoverage(20);
        config.setOpacity(70);
        config.setSpeed(300);
        // The folder does not exist yet, so this also checks that saveQuietly creates parent
        // directories.
        Path file = this.dir.resolve("new folder/obtenia.json");
        config.saveQuietly(file);

        ObteniaConfig read = ObteniaConfig.load(file);
        assertEquals(CloudStyle.SHAPES, read.style());
        assertEquals(List.of(true, 250, 9, 3.5f, 20, 70, 300), List.of(read.shapesWithClouds(), read.height(),
                read.thickness(), read.radius(), read.coverage(), read.opacity(), read.speed()));
        // The file holds the style's id rather than the enum constant's name.
        assertFalse(Files.readString(file).contains("SHAPES"), "the style is stored by its id");
    }
}
