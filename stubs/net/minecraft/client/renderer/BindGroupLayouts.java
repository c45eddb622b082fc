// Stand-in for Minecraft's bind group layouts, named by the uniform block each binds.
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    public static final String GLOBALS = "Globals";
    public static final String PROJECTION = "Projection";
    public static final String DYNAMIC_TRANSFORMS = "DynamicTransforms";
    public static final String FOG = "Fog";

    private BindGroupLayouts() {
    }
}
