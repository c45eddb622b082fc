// Stand-in for Minecraft's order-independent transparency stages.
package net.minecraft.client.renderer.oit;

public enum OitStage {
    DEPTH_BOUNDS,
    ACCUMULATE,
    RESOLVE
}
