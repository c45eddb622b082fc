// Stand-in for Minecraft's default vertex formats, with the vertex sizes they pack.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position (3 floats) and colour (4 bytes). */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    /** Position (3 floats), texture coordinates (2 floats) and colour (4 bytes). */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);

    private DefaultVertexFormat() {
    }
}
