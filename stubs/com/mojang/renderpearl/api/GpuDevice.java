// Stand-in for Minecraft's GPU device: buffers keep their bytes in memory; nothing is rendered.
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class GpuDevice {
    private final List<GpuBuffer> open = new ArrayList<>();
    private int created;

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data, this.open::remove);
        this.open.add(buffer);
        this.created++;
        return buffer;
    }

    /** The buffers created and not yet closed. */
    public List<GpuBuffer> openBuffers() {
        return List.copyOf(this.open);
    }

    public int createdBuffers() {
        return this.created;
    }
}
