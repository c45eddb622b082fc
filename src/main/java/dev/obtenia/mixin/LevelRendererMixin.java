/*
 * Hooks the level renderer's cloud method. For a non-vanilla style it passes a band height, an
 * opaque fog color and a combined model-view matrix to the shared cloud renderer, and skips
 * vanilla clouds only when that renderer reports it drew. On the vanilla path it tints the
 * opacity, shifts the cloud height, scales the drift constant, and resets the shader color on
 * return. Resource reloads and renderer close go to the same cloud renderer.
 */
package dev.obtenia.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.obtenia.client.ObteniaClient;
import dev.obtenia.client.render.ObteniaClouds;
import dev.obtenia.config.ObteniaConfig;
import dev.obtenia.core.CloudStyle;

import net.minecraft.class_243;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_5294;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
abstract class LevelRendererMixin {

    @Shadow
    private class_638 field_4085;

    @Shadow
    private int field_4073;

    @Inject(method = "method_3259", at = @At("HEAD"), cancellable = true)
    private void obtenia$renderClouds(class_4587 matrices, Matrix4f worldProjection, Matrix4f projection,
            float tickProgress, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        ObteniaConfig config = ObteniaClient.config();
        ObteniaClouds clouds = ObteniaClouds.get();

        if (config.style() == CloudStyle.VANILLA) {
            // Vanilla clouds draw on, tinted to the configured opacity.
            clouds.deactivate();
            // Opacity is a percentage, so 75 gives an alpha of 0.75; the RETURN hook puts it back
            // to 1.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, config.opacity() / 100.0F);
            return;
        }

        float level = field_4085.method_28103().method_28108();
        if (Float.isNaN(level)) {
            // A NaN cloud height means this dimension has no clouds.
            ci.cancel();
            return;
        }

        // A positive configured height is used as is. Otherwise the dimension level gets the same
        // 0.33 offset, so a level of 192 gives 192.33.
        float bandHeight = config.height() > 0 ? config.height() : level + 0.33F;
        class_243 fog = field_4085.method_23785(tickProgress);
        // Packs the fog color as ARGB with full alpha: fog of (0.5, 1.0, 0.0) gives channels 128,
        // 255 and 0, which is 0xFF80FF00.
        int fogColor = 0xFF000000
            | channel(fog.field_1352) << 16
            | channel(fog.field_1351) << 8
            | channel(fog.field_1350);

        // Copies the pose matrix before multiplying, so the stack's own matrix is left unchanged;
        // the result is pose times worldProjection.
        Matrix4f modelView = new Matrix4f(matrices.method_23760().method_23761()).mul(worldProjection);
        boolean drew = clouds.render(
            fogColor, bandHeight,
            new class_243(cameraX, cameraY, cameraZ),
            field_4073, tickProgress,
            modelView, projection
        );

        // When nothing was drawn the method goes on, and vanilla clouds appear in place of the
        // custom ones.
        if (drew) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3259", at = @At("RETURN"))
    private void obtenia$afterClouds(CallbackInfo ci) {
        // Restores the shader color that the vanilla path may have tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Only read on the vanilla path, so a requested height has to undo the 0.33 it adds. A NaN
     *  height, a dimension without clouds, is kept. */
    @Redirect(method = "method_3259", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/class_5294;method_28108()F"
    ))
    private float obtenia$cloudHeight(class_5294 effects) {
        // With height 200 this returns 199.67, which vanilla's added 0.33 brings back to 200.
        int height = ObteniaClient.config().height();
        float level = effects.method_28108();
        return height > 0 && !Float.isNaN(level) ? height - 0.33F : level;
    }

    /**
     * Scales the vanilla drift speed by the configured percentage.
     */
    @ModifyConstant(method = "method_3259", constant = @Constant(floatValue = 0.03F))
    private float obtenia$cloudSpeed(float cloudSpeed) {
        // With speed 50, the constant 0.03 becomes 0.015; speed 0 stops the drift.
        return cloudSpeed * ObteniaClient.config().speed() / 100.0F;
    }

    @Inject(method = "method_14491", at = @At("TAIL"))
    private void obtenia$reload(class_3300 resourceManager, CallbackInfo ci) {
        ObteniaClouds.get().reload();
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void obtenia$close(CallbackInfo ci) {
        ObteniaClouds.get().close();
    }

    /**
     * Maps a 0 to 1 component to 0 to 255 and clamps values out of range, so 1.2 gives 255 and
     * -0.1 gives 0.
     */
    private static int channel(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value * 255.0)));
    }
}
