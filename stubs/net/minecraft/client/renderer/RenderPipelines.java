// Stand-in for Minecraft's built-in pipelines: only the one the mod uses.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline BLIT_DEPTH_DURING_DEPTH_BOUNDS = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/blit_depth_during_depth_bounds"))
            .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
            .withFragmentShader("core/blit_depth")
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .build();

    private RenderPipelines() {
    }
}
