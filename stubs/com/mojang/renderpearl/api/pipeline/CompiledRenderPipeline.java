// Stand-in for Minecraft's compiled pipeline: the pipeline with the shader sources it was built from.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline info, String vertexSource, String fragmentSource) {
}
