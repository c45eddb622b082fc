// Stand-in for Minecraft's vertex format: its name and vertex size.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
    /**
     * No SHORT, unlike Minecraft.
     */
    public enum IndexType {
        INT
    }
}
