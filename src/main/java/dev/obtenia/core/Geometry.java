package dev.obtenia.core;

import java.nio.ByteBuffer;

/** Vertex data for one tile, in one of the cloud's mesh layouts. */
public interface Geometry {
    /**
     * Number of quads. Each quad is four vertices in toBuffer.
     */
    int quads();

    default boolean isEmpty() {
        return quads() == 0;
    }

    /** Packed vertices in native byte order, flipped for reading. */
    ByteBuffer toBuffer();
}
