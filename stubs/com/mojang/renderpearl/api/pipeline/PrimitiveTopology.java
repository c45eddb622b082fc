// Stand-in for Minecraft's primitive topology.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES,
    QUADS
}
