// Stand-in for Minecraft's packed ARGB colour helpers.
package net.minecraft.util;

import org.joml.Vector4f;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    /** The colour's RGB with the given alpha. */
    public static int color(int alpha, int color) {
        return alpha << 24 | color & 0xFFFFFF;
    }

    public static Vector4f vector4fFromARGB32(int color) {
        return new Vector4f((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F,
                alpha(color) / 255.0F);
    }
}
