// Stand-in for Minecraft's GPU sampler.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(String addressMode, FilterMode filter) {
}
