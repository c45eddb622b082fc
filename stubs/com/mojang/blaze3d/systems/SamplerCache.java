// Stand-in for Minecraft's sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public final class SamplerCache {
    /**
     * A new sampler is built on every call, where the game's cache returns shared ones.
     */
    public GpuSampler getClampToEdge(FilterMode filter) {
        return new GpuSampler("clamp_to_edge", filter);
    }
}
