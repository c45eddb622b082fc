package dev.obtenia.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.obtenia.client.ObteniaClient;
import dev.obtenia.client.render.ObteniaClouds;
import dev.obtenia.config.ObteniaConfig;
import dev.obtenia.core.CloudStyle;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects vanilla's cloud renderer to Obtenia's styled clouds. When the user's style is
 * {@link CloudStyle#VANILLA}, prepare is delegated to vanilla's own code at the configured
 * speed; otherwise Obtenia draws instead.
 */
@Mixin(CloudRenderer.class)
abstract class CloudRendererMixin {

    @Shadow
    private CloudRenderer.TextureData texture;

    @Shadow
    abstract public void prepare(int color, CloudStatus status, float height, int distance,
                                 Vec3 cameraPosition, long gameTime, float partialTicks);

    /** Re-entrancy guard for the vanilla-passthrough branch so our own prepare call isn't altered. */
    @Unique private boolean obtenia$reentry;

    /** Cached boolean view of the cloud cell grid (the shadow {@code texture} keeps it packed). */
    @Unique private CloudRenderer.TextureData obtenia$cellsFor;
    @Unique private boolean[] obtenia$cells;

    @Inject(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;J"
            + "F)V", at = @At("HEAD"), cancellable = true)
    private void obtenia$prepare(int color, CloudStatus status, float height, int distance,
                                Vec3 cameraPos, long gameTime, float partialTick, CallbackInfo ci) {
        // No cancel here, so vanilla's original prepare body runs with the already adjusted
        // arguments.
        if (obtenia$reentry)
            return; // our vanilla-passthrough call → let vanilla's real code run
        ObteniaConfig config = ObteniaClient.config();
        // A configured height of zero or less keeps vanilla's height.
        float altitude = config.height() > 0 ? config.height() : height;
        // Opacity is a percentage of the incoming alpha. For example, alpha 255 at opacity 40
        // gives 102.
        int tinted = ARGB.color(Math.round(ARGB.alpha(color) * config.opacity() / 100.0F), color);
        ObteniaClouds clouds = ObteniaClouds.get();
        // Cancelled before branching, so vanilla's own body never runs for this call. In the
        // VANILLA style it runs only through the re-entrant call below.
        ci.cancel();
        if (config.style() == CloudStyle.VANILLA) {
            // Defer to vanilla, but at Obtenia's speed: the animation clock is scaled by speed/100,
            // split into whole ticks and a fractional part. Keyed to this frame, so a mid-session
            // config change doesn't jump the cloud position (no accumulator).
            clouds.deactivate();
            // Example: speed 50 and gameTime 1001 give scaledTicks 500.5, so baseGameTime is 500
            // and animTick is 0.5 plus half of partialTick.
            double scaledTicks = gameTime * (config.speed() / 100.0);
            long baseGameTime = (long) Math.floor(scaledTicks);
            float animTick = (float) (scaledTicks - baseGameTime) + partialTick * config.speed() / 100.0F;
            obtenia$reentry = true;
            try {
                prepare(tinted, status, altitude, distance, cameraPos, baseGameTime, animTick);
            } finally {
                // Reset in finally so a thrown prepare can't leave the guard set, which would let
                // every later call bypass Obtenia.
                obtenia$reentry = false;
            }
            return;
        }
        // Rebuilt only when the texture object changes. Any nonzero packed value counts as a
        // filled cell.
        if (texture != null && texture != obtenia$cellsFor) {
            long[] packed = texture.cells();
            boolean[] cells = new boolean[packed.length];
            for (int i = 0; i < packed.length; i++)
                cells[i] = packed[i] != 0L;
            obtenia$cells = cells;
            obtenia$cellsFor = texture;
        }
        // With no texture, the cells are null and both dimensions are 0.
        clouds.prepare(texture, texture != null ? obtenia$cells : null, texture != null ? texture.width() : 0,
                texture != null ? texture.height() : 0, color, altitude, distance, cameraPos, gameTime,
                partialTick);
    }

    @Inject(method = "render(Lnet/minecraft/client/CloudStatus;Lcom/mojang/renderpearl/api/"
            + "commands/RenderPass;)V", at = @At("HEAD"), cancellable = true)
    private void obtenia$render(CloudStatus status, RenderPass renderPass, CallbackInfo ci) {
        ObteniaClouds clouds = ObteniaClouds.get();
        // Cancel only while Obtenia is active; after deactivate, vanilla renders normally.
        if (clouds.active()) {
            clouds.render(renderPass);
            ci.cancel();
        }
    }

    @Inject(method = "renderOit", at = @At("HEAD"), cancellable = true)
    private void obtenia$renderOit(CloudStatus status, OitStage stage,
                                  GpuTextureView mainDepthTextureView,
                                  OitRenderPassProvider.Parameters parameters, CallbackInfo ci) {
        ObteniaClouds clouds = ObteniaClouds.get();
        if (clouds.active()) {
            clouds.renderOit(stage, mainDepthTextureView, parameters);
            ci.cancel();
        }
    }

    /**
     * Runs at TAIL, after vanilla's own close has finished.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void obtenia$close(CallbackInfo ci) {
        ObteniaClouds.get().close();
    }
}
