// Stand-in for Minecraft's OIT render pass provider: hands out recording passes and keeps them.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class OitRenderPassProvider {
    private OitRenderPassProvider() {
    }

    public static RenderPass createRenderPass(OitStage stage, Supplier<String> label, Parameters parameters) {
        RenderPass pass = new RenderPass(label.get() + " (" + stage + ")");
        parameters.passes().add(pass);
        return pass;
    }

    /** The frame's OIT targets; here, the passes opened on them. */
    public record Parameters(List<RenderPass> passes) {
        public Parameters() {
            this(new ArrayList<>());
        }
    }
}
