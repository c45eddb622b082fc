package dev.obtenia.client.render;

import static dev.obtenia.client.ObteniaClient.MOD_ID;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.obtenia.client.ObteniaClient;
import dev.obtenia.config.ObteniaConfig;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

// Draws all tiles in ONE render pass: each tile binds its own vertex buffer and writes its own
// copy of the offset uniform; indices are a shared quad buffer no wider than the largest tile.
public final class ObteniaClouds {
    /**
     * Shared by the plain pipeline and its OIT set.
     */
    private static final Identifier VERTEX_SHADER = Identifier.fromNamespaceAndPath(MOD_ID, "core/clouds");
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withLocation(Identifier.fromNamespaceAndPath(MOD_ID, "pipeline/clouds"))
            .withVertexShader(VERTEX_SHADER)
            .withFragmentShader("core/clouds")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .build();

    // The same clouds pipeline under OIT; the depth-bounds stage gets the default depth state.
    private static final OitPipelineSet OIT_PIPELINES = OitPipelineSet.builder("obtenia_clouds",
            RenderPipeline.builder()
                    .withVertexShader(VERTEX_SHADER)
                    .withFragmentShader("core/clouds")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(BindGroupLayouts.FOG))
            .withDepthBoundsModifier(b -> b.withDepthStencilState(DepthStencilState.DEFAULT))
            .build();

    // The gas layer (config style "realistic"): textured quads, no culling, depth tested without
    // depth writes.
    private static final Identifier GAS_SHADER = Identifier.fromNamespaceAndPath(MOD_ID, "core/gas");
    private static final RenderPipeline GAS_PIPELINE = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withLocation(Identifier.fromNamespaceAndPath(MOD_ID, "pipeline/gas"))
            .withVertexShader(GAS_SHADER)
            .withFragmentShader(GAS_SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    // The gas pipeline under OIT, with culling off.
    private static final OitPipelineSet GAS_OIT_PIPELINES = OitPipelineSet.builder("obtenia_gas",
            RenderPipeline.builder()
                    .withVertexShader(GAS_SHADER)
                    .withFragmentShader(GAS_SHADER)
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withCull(false)
                    .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                    .withBindGroupLayout(BindGroupLayouts.FOG))
            .build();

    /**
     * Single shared instance; the tile cache and its GPU buffers live as long as it does.
     */
    private static final ObteniaClouds INSTANCE = new ObteniaClouds();

    private final CloudTiles<GpuBuffer> tiles = new CloudTiles<>(new CloudTiles.Gpu<>() {
        @Override
        public GpuBuffer upload(String label, ByteBuffer data, int vertices) {
            return RenderSystem.getDevice().createBuffer(() -> label, 40, data);
        }

        @Override
        public void close(GpuBuffer buffer) {
            buffer.close();
        }
    });

    // Lazily-grown shared quad indices; sized off the largest tile currently drawn.
    private final RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);

    // Tile-constant gas parameters, precomputed in prepare, written per draw.
    private final Matrix4f gasInfo = new Matrix4f();
    // Cloud tint, with the configured opacity applied to alpha.
    private Vector4f color = new Vector4f(1.0f, 1.0f, 1.0f, 1.0f);
    private boolean active;

    private ObteniaClouds() {}

    public static ObteniaClouds get() {
        return INSTANCE;
    }

    /** True once prepared and not yet closed. */
    public boolean active() {
        return active;
    }

    /**
     * Releases all tile buffers; a no-op if never prepared or already closed.
     */
    public void deactivate() {
        if (this.active) {
            this.close();
        }
    }

    /** Per-frame preparation: updates the tile cache and the per-frame draw parameters. */
    public void prepare(Object textureKey, boolean[] cells, int width, int height, int argb,
            float bottomY, int rangeChunks, Vec3 camera, long gameTick, float partialTick) {
        this.active = true;
        ObteniaConfig cfg = ObteniaClient.config();
        this.tiles.prepare(ObteniaClient.skySettings(), textureKey, cells, width, height,
                camera.x, camera.y, camera.z, bottomY, rangeChunks,
                gameTick, partialTick, cfg.speed());
        if (this.tiles.maxQuads() > 0) {
            // Six indices per quad, so 1000 quads need 6000 indices. Skipped when nothing is
            // drawn.
            this.indices.requestIndexCount(6 * this.tiles.maxQuads());
        }

        // opacity is a percentage applied to alpha.
        this.color = ARGB.vector4fFromARGB32(argb);
        // Opacity 50 turns an alpha of 0.8 into 0.4.
        this.color.w *= cfg.opacity() / 100.0f;
        // The gas inputs go into the fourth column: X phase, eye height, Z phase, time.
        this.gasInfo.identity().m30(this.tiles.gasX()).m31(this.tiles.eyeHeight())
                .m32(this.tiles.gasZ()).m33(this.tiles.gasTime());
    }

    /** Draws the prepared tiles - call inside the cloud layer's own render pass. */
    public void render(RenderPass renderPass) {
        // With no tiles, neither the debug group nor a pipeline is bound.
        if (this.tiles.draws().isEmpty()) {
            return;
        }

        renderPass.pushDebugGroup(() -> "Obtenia clouds");
        RenderSystem.bindDefaultUniforms(renderPass);
        // The gas flag comes from the current sky, so one pass never mixes the two pipelines.
        renderPass.setPipeline(RenderSystem.getCompiledPipeline(
                this.tiles.gas() ? GAS_PIPELINE : PIPELINE));
        this.drawTiles(renderPass);
        renderPass.popDebugGroup();
    }

    /** Draws under order-independent transparency. The caller owns the OIT stages; {@code mainDepth}
     *  is the main depth texture blitted in the depth-bounds stage. */
    public void renderOit(
            OitStage stage,
            GpuTextureView mainDepth,
            OitRenderPassProvider.Parameters params
    ) {
        if (this.tiles.draws().isEmpty()) {
            return;
        }

        try (RenderPass renderPass = OitRenderPassProvider.createRenderPass(stage, () -> "Obtenia clouds", params)) {
            // The depth-bounds stage blits the main depth first, then draws the tiles in the same
            // pass.
            if (stage == OitStage.DEPTH_BOUNDS) {
                // Nearest-filtered blit of the main depth into the depth-bounds target.
                final GpuSampler inSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
                renderPass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_DURING_DEPTH_BOUNDS));
                renderPass.setUniform("InSampler", mainDepth, inSampler);
                renderPass.draw(3, 1, 0, 0);
            }

            // The pipeline is chosen per stage from the set matching the current style.
            final OitPipelineSet pipelines = this.tiles.gas() ? GAS_OIT_PIPELINES : OIT_PIPELINES;
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(pipelines.getPipeline(stage)));
            this.drawTiles(renderPass);
        }
    }

    // Shared by both render entry points: upload all per-tile transforms in one batch, then per
    // tile bind its vertex buffer and draw - one draw-indexed per quad range.
    private void drawTiles(RenderPass renderPass) {
        List<CloudTiles.Draw<GpuBuffer>> draws = this.tiles.draws();
        Matrix4f modelView = RenderSystem.getModelViewMatrixCopy();
        // One transform per draw; uniforms[i] belongs to draws.get(i), which the loop below relies
        // on.
        DynamicGpuData.Transform[] transforms = new DynamicGpuData.Transform[draws.size()];
        for (int i = 0; i < transforms.length; i++) {
            CloudTiles.Draw<GpuBuffer> draw = draws.get(i);
            transforms[i] = Transforms.of(modelView, this.color,
                    new Vector3f(draw.x(), draw.y(), draw.z()), this.gasInfo);
        }
        GpuBufferSlice[] uniforms = RenderSystem.getDynamicUniforms().writeTransforms(transforms);
        // Sized by maxQuads, so every tile's quad ranges fit one shared index buffer.
        GpuBuffer indexBuffer = this.indices.getBuffer(6 * this.tiles.maxQuads());
        renderPass.setIndexBuffer(indexBuffer, this.indices.type());

        for (int i = 0; i < uniforms.length; i++) {
            CloudTiles.Draw<GpuBuffer> tile = draws.get(i);
            renderPass.setUniform("DynamicTransforms", uniforms[i]);
            renderPass.setVertexBuffer(0, tile.buffer().slice());
            this.tiles.forEachRange(tile, (firstQuad, quadCount) ->
                    renderPass.drawIndexed(6 * quadCount, 1, 6 * firstQuad, 0, 0));
        }
    }

    /**
     * Frees every tile buffer and drops the sky; the next prepare rebuilds it.
     */
    public void close() {
        this.tiles.close();
        this.active = false;
    }

    // On-screen readout figures.
    public int drawnTiles() {
        return this.tiles.draws().size();
    }

    public long drawnQuads() {
        return this.tiles.drawnQuads();
    }

    public boolean busy() {
        return this.tiles.busy();
    }
}
