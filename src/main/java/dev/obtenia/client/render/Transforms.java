package dev.obtenia.client.render;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Factory for {@link DynamicUniforms.Transform}.
 */
final class Transforms {

    private Transforms() {
    }

    static DynamicUniforms.Transform of(
        final org.joml.Matrix4f modelView,
        final org.joml.Vector4f color,
        final org.joml.Vector3f modelOffset,
        final org.joml.Matrix4f textureMatrix) {
        return new DynamicUniforms.Transform(modelView, color, modelOffset, textureMatrix);
    }
}
