package dev.obtenia.client.render;

import net.minecraft.client.renderer.DynamicGpuData;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Factory for {@link DynamicGpuData.Transform}.
 */
final class Transforms {

    private Transforms() {
    }

    static DynamicGpuData.Transform of(
        final org.joml.Matrix4f modelView,
        final org.joml.Vector4f color,
        final org.joml.Vector3f modelOffset,
        final org.joml.Matrix4f textureMatrix) {
        return new DynamicGpuData.Transform(modelView, color, modelOffset, textureMatrix);
    }
}
