// Stand-in for Minecraft's RenderSystem: one in-memory GPU device, pipelines "compiled" by reading
// their shader sources, and the shared quad index buffer.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new ConcurrentHashMap<>();
    private static final DynamicGpuData DYNAMIC_UNIFORMS = new DynamicGpuData();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final GpuBuffer FRAME_UNIFORMS = new GpuBuffer("Frame uniforms", 128, ByteBuffer.allocate(0), b -> { });

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        // A new buffer is made on every call and the topology is ignored, so callers never share
        // one; the game keeps one shared buffer for each primitive mode.
        return new AutoStorageIndexBuffer();
    }

    /** Binds the frame-wide uniform blocks. */
    public static void bindDefaultUniforms(RenderPass renderPass) {
        for (String block : new String[] {"Globals", "Projection", "Fog"}) {
            // All three blocks get the same zero-length slice, so shaders receive no frame data,
            // whereas the game binds buffers that hold it.
            renderPass.setUniform(block, FRAME_UNIFORMS.slice());
        }
    }

    /** Compiles a pipeline once: its {@code obtenia} shaders are read from the classpath and must exist. */
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, p -> new CompiledRenderPipeline(p,
                source(p.vertexShader(), ".vsh"), source(p.fragmentShader(), ".fsh")));
    }

    private static String source(Identifier shader, String extension) {
        if (shader.namespace().equals("minecraft")) {
            return ""; // Vanilla's own shaders are not part of the stand-in.
        }
        String path = "assets/" + shader.namespace() + "/shaders/" + shader.path() + extension;
        try (InputStream in = RenderSystem.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing shader " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        // Always the identity matrix, since nothing here ever changes it, whereas the game returns
        // its current model-view matrix.
        return new Matrix4f(MODEL_VIEW);
    }

    public static DynamicGpuData getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    /** Quad indices (0 1 2 2 3 0, then the next four vertices), grown on request. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;
        private int size;

        public void requestIndexCount(int count) {
            if (count <= this.size) {
                return;
            }
            if (this.buffer != null) {
                this.buffer.close();
            }
            int quads = (count + 5) / 6;
            ByteBuffer indices = ByteBuffer.allocate(quads * 6 * Integer.BYTES).order(ByteOrder.nativeOrder());
            for (int quad = 0; quad < quads; quad++) {
                int v = quad * 4;
                indices.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
            }
            this.buffer = DEVICE.createBuffer(() -> "Auto storage index buffer", 64, indices.flip());
            this.size = quads * 6;
        }

        public GpuBuffer getBuffer(int count) {
            this.requestIndexCount(count);
            return this.buffer;
        }

        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }
}
