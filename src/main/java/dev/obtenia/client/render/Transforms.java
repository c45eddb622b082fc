/*
 * Builds DynamicGpuData.Transform values by passing the model-view matrix, color, model offset and
 * texture matrix unchanged, in that order, to its constructor.
 */
package dev.obtenia.client.render;

import net.minecraft.client.renderer.DynamicGpuData;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Factory for {@link DynamicGpuData.Transform}.
 */
final class Transforms {

    /**
     * Private, so the static helper is reached without creating instances.
     */
    private Transforms() {
    }

    static DynamicGpuData.Transform of(
        final Matrix4f modelView,
        final Vector4f color,
        final Vector3f modelOffset,
        final Matrix4f textureMatrix) {
        return new DynamicGpuData.Transform(modelView, color, modelOffset, textureMatrix);
    }
}
