package dev.obtenia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.obtenia.core.CloudStyle;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The player's cloud settings, kept as {@code obtenia.json}. Defaults give the vanilla look where
 *  vanilla has one. */
public final class ObteniaConfig {
    private static final Logger LOGGER = LogManager.getLogger("obtenia");
    /**
     * Pretty-printed so the file stays readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Stored by its {@link dev.obtenia.core.Choice} id. */
    private String style = CloudStyle.ROUNDED.id();
    /**
     * Off by default: the shapes are drawn alone.
     */
    private boolean shapesWithClouds;
    /** Cloud height; 0 keeps vanilla's. */
    private int height;
    private int thickness = 4;
    private float radius = 2.0f;
    /** Percent of the sky the realistic clouds cover. */
    private int coverage = 50;
    /** Percent of the cloud colour's alpha. */
    private int opacity = 100;
    /** Percent of vanilla's cloud speed. */
    private int speed = 100;

    /** Reads the settings; a missing file gives the defaults, and so does an unreadable one, with a warning. */
    public static ObteniaConfig load(Path path) {
        // A missing file is the normal first run, so it gives the defaults without a warning.
        if (!Files.exists(path)) {
            return new ObteniaConfig();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            // Gson builds through the no-argument constructor, so keys absent from the file keep
            // the defaults set above; a file holding only opacity 40 gets every other default.
            ObteniaConfig config = GSON.fromJson(reader, ObteniaConfig.class);
            // Gson returns null for an empty file.
            return config != null ? config : new ObteniaConfig();
        } catch (IOException | JsonParseException e) {
            LOGGER.warn("Could not read {}, using the default cloud settings", path, e);
            return new ObteniaConfig();
        }
    }

    /** Writes the settings, creating the folder; a failure is logged, not thrown. */
    public void saveQuietly(Path path) {
        try {
            // Made absolute so that a bare file name still has a parent folder to create.
            Files.createDirectories(path.toAbsolutePath().getParent());
            // Replaces any existing file whole.
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Could not save {}", path, e);
        }
    }

    public CloudStyle style() {
        // An unknown stored id reads as ROUNDED, as the tests check.
        return CloudStyle.byId(style);
    }

    public void setStyle(CloudStyle style) {
        // Stored by id rather than enum name, so the file holds, for example, "realistic".
        this.style = style.id();
    }

    public boolean shapesWithClouds() {
        return shapesWithClouds;
    }

    public void setShapesWithClouds(boolean shapesWithClouds) {
        this.shapesWithClouds = shapesWithClouds;
    }

    public int height() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int thickness() {
        return thickness;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public float radius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int coverage() {
        return coverage;
    }

    public void setCoverage(int coverage) {
        this.coverage = coverage;
    }

    public int opacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int speed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
