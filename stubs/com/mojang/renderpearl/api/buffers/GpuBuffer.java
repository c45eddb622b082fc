// Stand-in for Minecraft's GPU buffer: a copy of the uploaded bytes.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

public final class GpuBuffer implements AutoCloseable {
    private final String label;
    private final ByteBuffer contents;
    private final Consumer<GpuBuffer> onClose;
    private boolean closed;

    /**
     * The usage argument is dropped and never checked, whereas the game's buffer keeps its usage
     * flags.
     */
    public GpuBuffer(String label, int usage, ByteBuffer data, Consumer<GpuBuffer> onClose) {
        this.label = label;
        this.contents = ByteBuffer.allocate(data.remaining()).put(data.duplicate()).flip();
        this.onClose = onClose;
    }

    public String label() {
        return this.label;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, this.contents.capacity());
    }

    public GpuBufferSlice slice(int offset, int length) {
        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public void close() {
        if (!this.closed) {
            this.closed = true;
            this.onClose.accept(this);
        }
    }

    @Override
    public String toString() {
        return this.label;
    }
}
