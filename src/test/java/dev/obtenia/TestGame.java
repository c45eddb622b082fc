package dev.obtenia;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.phys.Vec3;

/** The stand-in game as its start runs it, for the tests. */
final class TestGame {
    private TestGame() {
    }

    /** Starts the game in {@code dir} with {@code config} as its obtenia.json. */
    static Minecraft start(Path dir, String config) throws IOException {
        // The config is written before launch so the start reads it.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/obtenia.json"), config);
        return Main.launch(dir);
    }

    /** A cloud texture whose opaque pixels are the given x, y pairs. */
    static Path texture(Path dir, String name, int... filled) throws IOException {
        // TYPE_INT_ARGB starts fully transparent, so only the listed pixels are opaque; filled
        // must hold whole x, y pairs.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < filled.length; i += 2) {
            image.setRGB(filled[i], filled[i + 1], 0xFFFFFFFF);
        }
        Path png = dir.resolve(name);
        ImageIO.write(image, "png", png.toFile());
        return png;
    }

    static Main.Frames frames(Minecraft minecraft, boolean oit) {
        // Camera at y 100, below the 192 cloud height, with an opaque white cloud colour.
        return Main.renderUntilIdle(minecraft, new Vec3(0, 100, 0), 192, 0xFFFFFFFF, 4, oit, 500);
    }
}
