// Stand-in for Minecraft's per-draw uniform data: transforms packed std140 into a uniform buffer.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class DynamicGpuData {
    /** Bytes per transform: two matrices, a vec4 and a vec3 padded to 16. */
    private static final int TRANSFORM_BYTES = 160;

    public record Transform(Matrix4f modelView, Vector4f color, Vector3f modelOffset, Matrix4f textureMatrix) {
    }

    public GpuBufferSlice[] writeTransforms(Transform... transforms) {
        ByteBuffer data = ByteBuffer.allocateDirect(transforms.length * TRANSFORM_BYTES).order(ByteOrder.nativeOrder());
        for (int i = 0; i < transforms.length; i++) {
            int at = i * TRANSFORM_BYTES;
            transforms[i].modelView().get(at, data);
            transforms[i].color().get(at + 64, data);
            transforms[i].modelOffset().get(at + 80, data);
            transforms[i].textureMatrix().get(at + 96, data);
        }
        GpuBuffer buffer = new GpuBuffer("Dynamic transforms", 128, data, b -> { });
        GpuBufferSlice[] slices = new GpuBufferSlice[transforms.length];
        for (int i = 0; i < slices.length; i++) {
            slices[i] = buffer.slice(i * TRANSFORM_BYTES, TRANSFORM_BYTES);
        }
        return slices;
    }
}
