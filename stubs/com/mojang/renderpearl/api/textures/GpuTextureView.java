// Stand-in for Minecraft's GPU texture view: a named texture, no texels.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(String label) {
}
