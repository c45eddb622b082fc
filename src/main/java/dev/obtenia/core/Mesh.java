package dev.obtenia.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** CPU-side vertex data for a tile: 4 vertices per quad, emitted as corner-ordered quads. Layout per
 *  vertex: 3 floats position, 3 bytes light (RGB), 1 byte alpha. */
public final class Mesh implements Geometry {
    /**
     * 12 bytes of position plus 4 color bytes.
     */
    public static final int VERTEX_BYTES = 16;

    /**
     * The shades length is the vertex capacity. All three arrays grow together in vertex.
     */
    private float[] positions = new float[3 * 256];
    private byte[] shades = new byte[256];
    private byte[] alphas = new byte[256];
    private int vertices;

    @Override public int quads() { return vertices / 4; }

    @Override public boolean isEmpty() { return vertices == 0; }

    /** Emit one quad given four corners in order around the face. The winding is normalized against
     *  {@code (nx, ny, nz)} so it is counter-clockwise from outside. */
    public void quad(float[] a, float[] b, float[] c, float[] d, float nx, float ny, float nz) {
        // The cross product of the two diagonals points along the quad's normal for its winding.
        // Reversing to a, d, c, b flips that winding.
        float[] edge1 = sub(c, a), edge2 = sub(d, b);
        float[] normal = cross(edge1, edge2);
        boolean ccwFromOutside = normal[0] * nx + normal[1] * ny + normal[2] * nz >= 0;

        float[][] order = ccwFromOutside ? new float[][]{a, b, c, d} : new float[][]{a, d, c, b};
        float[] outward = ccwFromOutside ? normal : new float[]{-normal[0], -normal[1], -normal[2]};

        // The quad is split into two triangles along a fixed diagonal; rotate the vertex order by one
        // when the other diagonal gives triangles that agree better with the face normal.
        if (worstFacing(order, 0, outward) < worstFacing(order, 1, outward)) {
            order = new float[][]{order[1], order[2], order[3], order[0]};
        }
        // vertex reads p[3] as shade and p[4] as alpha when present, so every corner needs at
        // least four entries.
        for (float[] p : order) vertex(p);
    }

    private static float worstFacing(float[][] q, int shift, float[] outward) {
        float[] p0 = q[shift], p1 = q[(shift + 1) % 4], p2 = q[(shift + 2) % 4], p3 = q[(shift + 3) % 4];
        return Math.min(facing(p0, p1, p2, outward), facing(p2, p3, p0, outward));
    }

    private static float facing(float[] p0, float[] p1, float[] p2, float[] outward) {
        float[] n = cross(sub(p1, p0), sub(p2, p0));
        float length = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // A degenerate triangle counts as fully facing, so it never decides the split.
        return length < 1e-9f ? 1f : (n[0] * outward[0] + n[1] * outward[1] + n[2] * outward[2]) / length;
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] cross(float[] u, float[] v) {
        return new float[]{
                u[1] * v[2] - u[2] * v[1],
                u[2] * v[0] - u[0] * v[2],
                u[0] * v[1] - u[1] * v[0],
        };
    }

    private void vertex(float[] p) {
        if (vertices == shades.length) {
            positions = Arrays.copyOf(positions, positions.length * 2);
            shades = Arrays.copyOf(shades, shades.length * 2);
            alphas = Arrays.copyOf(alphas, alphas.length * 2);
        }
        int pos = vertices * 3;
        positions[pos] = p[0]; positions[pos + 1] = p[1]; positions[pos + 2] = p[2];
        shades[vertices] = (byte) Math.round(Math.max(0f, Math.min(1f, p[3])) * 255f);
        // A corner without a fifth entry is opaque.
        alphas[vertices] = (byte) Math.round(Math.max(0f, Math.min(1f, p.length > 4 ? p[4] : 1f)) * 255f);
        vertices++;
    }

    public float x(int vertex) { return positions[vertex * 3]; }

    public float y(int vertex) { return positions[vertex * 3 + 1]; }

    public float z(int vertex) { return positions[vertex * 3 + 2]; }

    public int vertexCount() { return vertices; }

    /** Copy into a direct buffer ready for VBO upload (see {@link #VERTEX_BYTES} for layout). */
    @Override public ByteBuffer toBuffer() {
        int bytes = vertices * VERTEX_BYTES;
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        for (int i = 0; i < vertices; i++) {
            int pos = i * 3;
            buffer.putFloat(positions[pos]).putFloat(positions[pos + 1]).putFloat(positions[pos + 2]);
            byte shade = shades[i];
            buffer.put(shade).put(shade).put(shade).put(alphas[i]);
        }
        return buffer.flip();
    }

    /** Normal-based shade in [0,1]. Directional bias — top brightest, then the x faces, then the
     *  z faces, underside darkest. */
    public static float shade(float nx, float ny, float nz) {
        // With unit axis normals this gives 1.0 for the top, 0.9 for x faces, 0.8 for z faces and
        // 0.7 for the underside.
        return nx * nx * 0.9f + nz * nz * 0.8f + ny * ny * (ny > 0 ? 1f : 0.7f);
    }
}
