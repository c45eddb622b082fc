/*
 * Uploads one vertex buffer into a new GL vertex array and buffer pair, then binds, unbinds or
 * deletes that pair. Call upload before bind, and call close once to release both names.
 */
package dev.obtenia.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.class_286;
import net.minecraft.class_293;

/**
 * Raw GL ownership for one uploaded tile. The vertex array captures the attribute pointers
 * set up by the vertex format.
 */
record GlTile(int vertexArray, int vertexBuffer) {

    private static final int ARRAY_BUFFER = 0x8892;
    private static final int STATIC_DRAW = 0x88E4;

    static GlTile upload(ByteBuffer vertices, class_293 format) {
        int array = GlStateManager._glGenVertexArrays();
        int buffer = GlStateManager._glGenBuffers();

        class_286.method_43436();
        // The format sets its attribute pointers only while this array is bound, so the array
        // records them. Binding 0 afterwards keeps later GL calls from changing this tile's array.
        GlStateManager._glBindVertexArray(array);
        GlStateManager._glBindBuffer(ARRAY_BUFFER, buffer);
        GlStateManager._glBufferData(ARRAY_BUFFER, vertices, STATIC_DRAW);
        format.method_22649();
        GlStateManager._glBindVertexArray(0);

        return new GlTile(array, buffer);
    }

    void bind() {
        class_286.method_43436();
        GlStateManager._glBindVertexArray(vertexArray);
    }

    static void unbind() {
        class_286.method_43436();
        GlStateManager._glBindVertexArray(0);
    }

    /**
     * The record still holds both names after deletion, so bind must not be called after close.
     */
    void close() {
        RenderSystem.glDeleteBuffers(vertexBuffer);
        RenderSystem.glDeleteVertexArrays(vertexArray);
    }
}
