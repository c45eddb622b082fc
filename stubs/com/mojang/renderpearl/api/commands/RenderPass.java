// Stand-in for Minecraft's render pass: it draws nothing and records what it is asked to do.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class RenderPass implements AutoCloseable {
    private final String label;
    private final List<String> calls = new ArrayList<>();
    private final List<String> pipelines = new ArrayList<>();
    private int vertexBuffers;
    private int drawIndexedCalls;
    private long indexCount;
    private boolean closed;

    public RenderPass(String label) {
        this.label = label;
    }

    public void pushDebugGroup(Supplier<String> group) {
        this.calls.add("pushDebugGroup " + group.get());
    }

    public void popDebugGroup() {
        this.calls.add("popDebugGroup");
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipelines.add(pipeline.info().location().toString());
        this.calls.add("setPipeline " + pipeline.info().location());
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        this.calls.add("setUniform " + name + " " + slice.buffer() + "@" + slice.offset());
    }

    /**
     * The sampler is ignored, and only the texture's label is recorded.
     */
    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        this.calls.add("setUniform " + name + " " + texture.label());
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        this.calls.add("setIndexBuffer " + buffer + " " + type);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        this.vertexBuffers++;
        this.calls.add("setVertexBuffer " + slot + " " + slice.buffer());
    }

    /**
     * Nothing is drawn, and the instance arguments are left out of the record.
     */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        this.calls.add("draw " + vertexCount + " " + firstVertex);
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        this.drawIndexedCalls++;
        this.indexCount += indexCount;
        this.calls.add("drawIndexed " + indexCount + " " + firstIndex);
    }

    /** Every call in order, one line each. */
    public List<String> calls() {
        return this.calls;
    }

    public List<String> pipelines() {
        return this.pipelines;
    }

    public int drawIndexedCalls() {
        return this.drawIndexedCalls;
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        // This only marks the pass closed, and later calls are still recorded, whereas the game's
        // render pass throws when it is used after closing.
        this.closed = true;
    }

    @Override
    public String toString() {
        return this.label + ": pipelines " + this.pipelines + ", vertex buffers bound " + this.vertexBuffers
                + ", drawIndexed calls " + this.drawIndexedCalls + ", indices " + this.indexCount;
    }
}
