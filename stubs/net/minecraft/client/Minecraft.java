// Stand-in for Minecraft's client: the game folder, the options, the open screen and the cloud
// renderer, which it drives frame by frame as the level renderer would.
package net.minecraft.client;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    /** The GUI's size: a 1920 by 1080 window at GUI scale 4. */
    private static final int GUI_WIDTH = 480;
    private static final int GUI_HEIGHT = 270;
    private static Minecraft instance;

    public final Options options = new Options();
    public final Path gameDirectory;
    public final CloudRenderer cloudRenderer = new CloudRenderer();
    public Screen screen;
    private long gameTime;

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /**
     * One frame's clouds, a game tick on from the last: prepare, then the cloud pass, or under
     * order-independent transparency a pass for each stage. Returns the passes drawn into.
     */
    public List<RenderPass> renderClouds(Vec3 camera, float height, int color, int range, boolean oit) {
        this.gameTime++;
        this.cloudRenderer.prepare(color, CloudStatus.FANCY, height, range, camera, this.gameTime, 0.5F);
        if (!oit) {
            try (RenderPass pass = new RenderPass("Clouds")) {
                this.cloudRenderer.render(CloudStatus.FANCY, pass);
                return List.of(pass);
            }
        }
        OitRenderPassProvider.Parameters parameters = new OitRenderPassProvider.Parameters();
        GpuTextureView mainDepth = new GpuTextureView("Main depth");
        for (OitStage stage : OitStage.values()) {
            this.cloudRenderer.renderOit(CloudStatus.FANCY, stage, mainDepth, parameters);
        }
        return parameters.passes();
    }
}
