package dev.obtenia.client.render;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes the stock {@code textures/environment/clouds.png} into a flat boolean grid.
 */
final class CloudCells {

    private static final Logger LOGGER = LoggerFactory.getLogger("obtenia");
    private static final class_2960 TEXTURE =
        class_2960.method_43902("minecraft", "textures/environment/clouds.png");

    private boolean[] cells;
    private int width;
    private int height;
    private boolean loaded;

    /**
     * Reads the texture on first use, then keeps the grid until {@link #reset()}.
     */
    boolean[] cells() {
        load();
        return cells;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    void reset() {
        // Width and height keep their last values until the next read replaces them.
        cells = null;
        loaded = false;
    }

    private void load() {
        if (loaded) {
            return;
        }
        // Set before reading so a failed read is not retried on every call; cells then stays null
        // until reset().
        loaded = true;
        try (InputStream input = class_310.method_1551().method_1478().open(TEXTURE);
             class_1011 image = class_1011.method_4309(input)) {
            width = image.method_4307();
            height = image.method_4323();
            // Row-major, one cell per pixel: in a 256-wide image, pixel (3, 2) is index 3 + 2 *
            // 256 = 515.
            boolean[] read = new boolean[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // A pixel with an alpha of at least 10 counts as a solid cell.
                    read[x + y * width] = (image.method_4315(x, y) >>> 24) >= 10;
                }
            }
            cells = read;
        } catch (IOException e) {
            LOGGER.error("Obtenia could not read the cloud texture", e);
        }
    }
}
