package dev.obtenia.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Turns a {@link CloudField} tile into a cloud of camera-facing puffs. Each puff is one quad
 *  (center + corner offsets, 24 bytes per vertex) with a baked per-vertex light and a density-derived
 *  alpha. */
public final class GasMesher {
    /** Bytes per vertex in the puff layout: 3 floats center + 2 floats corner offset + RGBA. */
    public static final int VERTEX_BYTES = 24;
    private static final float[][] CORNERS = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

    private GasMesher() {}

    /** Puffs bucketed into horizontal altitude layers, each a contiguous run of puffs that can be
     *  drawn on its own. */
    public static final class Puffs implements Geometry {
        /**
         * Six floats per puff (x, y, z, radius, shade, alpha). Starts with room for 64 puffs.
         */
        private float[] data = new float[6 * 64];
        private int count;
        private int[] layerStarts = new int[0];
        private float layerSpacing;

        /** @return the number of altitude layers. */
        public int layers() { return layerStarts.length; }

        public int layerStart(int layer) { return layerStarts[layer]; }

        public int layerEnd(int layer) {
            // The last layer runs to the total puff count. Layers stay contiguous only because
            // mesh fills them one after another.
            return layer + 1 < layerStarts.length ? layerStarts[layer + 1] : count;
        }

        /** @return the layer's nominal altitude. */
        public float layerY(int layer) { return (layer + 0.35f) * layerSpacing; }

        void add(float x, float y, float z, float radius, float shade, float alpha) {
            // Doubles the backing array when the next puff would not fit.
            if ((count + 1) * 6 > data.length) data = Arrays.copyOf(data, data.length * 2);
            int p = count * 6;
            data[p] = x; data[p + 1] = y; data[p + 2] = z;
            data[p + 3] = radius; data[p + 4] = shade; data[p + 5] = alpha;
            count++;
        }

        @Override public int quads() { return count; }

        public float x(int puff) { return data[puff * 6]; }
        public float y(int puff) { return data[puff * 6 + 1]; }
        public float z(int puff) { return data[puff * 6 + 2]; }
        public float radius(int puff) { return data[puff * 6 + 3]; }
        public float alpha(int puff) { return data[puff * 6 + 5]; }

        @Override public ByteBuffer toBuffer() {
            // Four vertices of 24 bytes per puff, so 10 puffs take 960 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(count * 4 * VERTEX_BYTES)
                    .order(ByteOrder.nativeOrder());
            for (int i = 0; i < count; i++) {
                int p = i * 6;
                float r = data[p + 3];
                // Shade and alpha are clamped to [0,1] and scaled to a byte. The one shade value
                // fills R, G and B.
                byte shade = (byte) Math.round(Math.max(0f, Math.min(1f, data[p + 4])) * 255f);
                byte alpha = (byte) Math.round(Math.max(0f, Math.min(1f, data[p + 5])) * 255f);
                for (float[] corner : CORNERS) {
                    buffer.putFloat(data[p]).putFloat(data[p + 1]).putFloat(data[p + 2]);
                    // All four vertices share the puff center and differ only in the corner
                    // offset, scaled by the radius.
                    buffer.putFloat(corner[0] * r).putFloat(corner[1] * r);
                    buffer.put(shade).put(shade).put(shade).put(alpha);
                }
            }
            return buffer.flip();
        }
    }

    /** Build the puffs for a tile. {@code spacing} is the puff cell size, so a larger spacing
     *  produces sparser, coarser puffs. */
    public static Puffs mesh(CloudField field, double minX, double minZ, int size, int spacing, int seed) {
        Puffs puffs = new Puffs();
        // Cells per tile side, by integer division. For example, 128 / 8 gives 16.
        int n = size / spacing;
        double maxHeight = field.maxHeight();
        // One extra layer above the scaled height. For example, maxHeight 60 with spacing 8 gives
        // ceil(72 / 8) + 1 = 10 layers.
        int layers = (int) Math.ceil(maxHeight * 1.2 / spacing) + 1;

        // Snap the grid to world cells so puffs never drift as the camera moves.
        long cx0 = Math.round(minX / spacing), cz0 = Math.round(minZ / spacing);
        // Per-cell emptiness, checking the neighbours too, so a puff just outside the cloud is still
        // emitted (for alpha to fade it) instead of being dropped.
        boolean[] empty = new boolean[n * n];
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            double x = (cx0 + i + 0.5) * spacing, z = (cz0 + j + 0.5) * spacing;
            // A cell is empty only if the first column value is at most zero at its center and at
            // all four neighbours one spacing away.
            empty[j * n + i] = field.column(x, z)[0] <= 0 && field.column(x + spacing, z)[0] <= 0
                    && field.column(x, z + spacing)[0] <= 0 && field.column(x - spacing, z)[0] <= 0
                    && field.column(x, z - spacing)[0] <= 0;
        }

        puffs.layerStarts = new int[layers];
        puffs.layerSpacing = spacing;
        for (int layer = 0; layer < layers; layer++) {
            // The start is recorded before the layer is filled, so each layer is the run up to the
            // next start.
            puffs.layerStarts[layer] = puffs.count;
            for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
                if (empty[j * n + i]) continue;
                int cx = (int) (cx0 + i), cz = (int) (cz0 + j);
                double bx = (cx0 + i + 0.5) * spacing, bz = (cz0 + j + 0.5) * spacing;
                // Mixing spacing into the seed gives each level its own pattern, while a given
                // cell and layer stay stable. Bits 0-7 jitter x, bits 8-15 jitter y, bits 16-23
                // jitter z, and bits 24-31 vary the radius.
                int h = Noise.hash(cx, layer, cz, seed ^ spacing);
                double x = bx + jitter(h) * spacing;
                double y = (layer + 0.35) * spacing + jitter(h >>> 8) * spacing * 0.6;
                double z = bz + jitter(h >>> 16) * spacing;

                double[] col = field.column(x, z);
                // Columns whose third value is not positive get no puff at this spot.
                if (col[2] <= 0) continue;
                double thickness = Math.max(0, col[0] - col[1]);
                double d = field.density(col, x, y, z);
                // Densities below -0.3 spacing are dropped. t then ramps from 0 to 1 between -0.3
                // and 1.2 spacing.
                if (d < -spacing * 0.3) continue;
                double t = Noise.smoothstep(-spacing * 0.3, spacing * 1.2, d);

                // The radius grows from 1.05 to 1.6 spacing with t. It is then scaled by a random
                // 0.85 to 1.15, since h >>> 24 is 0..255.
                float r = (float) (spacing * (1.05 + 0.55 * t) * (0.85 + 0.3 * ((h >>> 24) / 255.0)));
                // Denser puffs and puffs higher above the column base are more opaque. The result
                // is capped at 1. Thickness is floored at 4 to avoid dividing by tiny values.
                float alpha = (float) Math.min(1.0,
                        (0.28 + 0.62 * t) * (0.8 + 0.35 * Math.min(1.0, (y - col[1]) / Math.max(4, thickness))));
                // Positions are stored relative to the tile's min corner. Only y stays in world
                // units.
                puffs.add((float) (x - minX), (float) y, (float) (z - minZ), r, shade(y, thickness, maxHeight, col[1]), alpha);
            }
        }
        return puffs;
    }

    private static double jitter(int bits) {
        // Uses the low byte only, giving an offset in [-0.4, 0.4].
        return ((bits & 0xFF) / 255.0 - 0.5) * 0.8;
    }

    /** Shading for puffs, which are viewer-facing and have no normal: darker under thick cloud and
     *  toward the base, brightening with height above the base. */
    static float shade(double y, double thickness, double maxHeight, double base) {
        // Fraction of the way from the base to the top of the column, clamped to [0,1].
        double along = Math.max(0, Math.min(1, (y - base) / Math.max(4, thickness)));
        double deep = Math.max(0, Math.min(1, thickness / Math.max(1, maxHeight * 0.9)));
        // Thin cloud tops out at 0.90 and the thickest at 0.64. The result is never below 0.4.
        double top = 0.90 - 0.26 * deep;
        return (float) Math.max(0.40, Math.min(1.0, top + (1 - top) * Math.pow(along, 0.6)));
    }
}
