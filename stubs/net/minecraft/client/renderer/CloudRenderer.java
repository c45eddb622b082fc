// Stand-in for Minecraft's cloud renderer: it holds the cloud texture's cells and records what its
// own (vanilla) prepare and render calls receive instead of drawing; the mod's mixin is woven into it.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer implements AutoCloseable {
    private TextureData texture;

    /** What vanilla's own prepare last received. */
    public Prepared prepared;
    /** How many times vanilla's own render or renderOit ran. */
    public int vanillaRenders;

    /** The cloud texture: one packed cell per pixel, 0 where the pixel is transparent. */
    public record TextureData(long[] cells, int width, int height) {
    }

    public record Prepared(int color, float height, int distance, long gameTime, float partialTicks) {
    }

    /** Reads the cloud texture from a PNG; a cell is filled where the pixel is not transparent. */
    public void loadTexture(Path png) throws IOException {
        BufferedImage image = ImageIO.read(png.toFile());
        if (image == null) {
            throw new IOException("Not an image: " + png);
        }
        long[] cells = new long[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                cells[x + y * image.getWidth()] = argb >>> 24 == 0 ? 0L : argb & 0xFFFFFFFFL;
            }
        }
        this.texture = new TextureData(cells, image.getWidth(), image.getHeight());
    }

    /**
     * Status and camera position are ignored here, while Minecraft's prepare builds the cloud mesh
     * from them.
     */
    public void prepare(int color, CloudStatus status, float height, int distance, Vec3 cameraPosition,
            long gameTime, float partialTicks) {
        this.prepared = new Prepared(color, height, distance, gameTime, partialTicks);
    }

    public void render(CloudStatus status, RenderPass renderPass) {
        this.vanillaRenders++;
    }

    public void renderOit(CloudStatus status, OitStage stage, GpuTextureView mainDepthTextureView,
            OitRenderPassProvider.Parameters parameters) {
        this.vanillaRenders++;
    }

    /**
     * Releases nothing here; Minecraft's renderer closes its GPU buffers.
     */
    @Override
    public void close() {
    }
}
