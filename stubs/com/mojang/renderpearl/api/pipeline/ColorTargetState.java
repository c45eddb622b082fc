// Stand-in for Minecraft's colour target state.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {
}
