package dev.obtenia.core;

/** Seeded value noise on the integer lattice. Deterministic: the same inputs always give the same
 *  value. {@link #value2}, {@link #fbm2} and {@link #fbm3} return values in [0, 1]. */
public final class Noise {
    private Noise() {}

    /** A hash of a lattice point whose four bytes are each well mixed. */
    public static int hash(int x, int y, int z, int seed) {
        // Multiplication binds tighter than XOR, so this is seed ^ (x * constant).
        int h = seed ^ x * 0x1B873593;
        h = Integer.rotateLeft(h, 13) * 5 + 0xE6546B64;
        h ^= y * 0xCC9E2D51;
        h = Integer.rotateLeft(h, 13) * 5 + 0xE6546B64;
        h ^= z * 0x85EBCA6B;
        // Final avalanche, so every input bit reaches every output byte.
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        // That is h ^ (h >>> 16).
        return h ^ h >>> 16;
    }

    /** The lattice point's value in [0, 1]. */
    private static double lattice(int x, int y, int z, int seed) {
        // Keeps the top 24 bits and divides by their largest value, 0xFFFFFF, so both 0 and 1 are
        // reachable.
        return (hash(x, y, z, seed) >>> 8) / (double) ((1 << 24) - 1);
    }

    private static double fade(double t) {
        // 3t² - 2t³ has zero slope at t = 0 and t = 1, so there are no creases along lattice
        // lines; t = 0.5 gives 0.5.
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** 2D value noise in [0, 1], smoothly interpolated between lattice points. */
    public static double value2(double x, double z, int seed) {
        // Floor rather than a cast, so negative coordinates take the lower lattice point: -0.5
        // gives -1, not 0.
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double tx = fade(x - x0), tz = fade(z - z0);
        return lerp(tz,
                lerp(tx, lattice(x0, 0, z0, seed), lattice(x0 + 1, 0, z0, seed)),
                lerp(tx, lattice(x0, 0, z0 + 1, seed), lattice(x0 + 1, 0, z0 + 1, seed)));
    }

    /** 3D value noise in [0, 1]. */
    private static double value3(double x, double y, double z, int seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double tx = fade(x - x0), ty = fade(y - y0), tz = fade(z - z0);
        // Interpolates within the two y planes, then blends between them by ty.
        double[] planes = new double[2];
        for (int dy = 0; dy < 2; dy++) {
            planes[dy] = lerp(tz,
                    lerp(tx, lattice(x0, y0 + dy, z0, seed), lattice(x0 + 1, y0 + dy, z0, seed)),
                    lerp(tx, lattice(x0, y0 + dy, z0 + 1, seed), lattice(x0 + 1, y0 + dy, z0 + 1, seed)));
        }
        return lerp(ty, planes[0], planes[1]);
    }

    /** Fractal sum of {@code octaves} octaves of 2D value noise, each twice the frequency and half
     *  the weight of the last; normalised back into [0, 1]. */
    public static double fbm2(double x, double z, int octaves, int seed) {
        double sum = 0, weight = 1, total = 0, frequency = 1;
        for (int i = 0; i < octaves; i++) {
            // Each octave takes its own seed so the octaves do not share one lattice.
            sum += weight * value2(x * frequency, z * frequency, seed + i);
            total += weight;
            weight *= 0.5;
            frequency *= 2;
        }
        // Dividing by the summed weights keeps the result in [0, 1]; four octaves sum to 1.875.
        // Octaves must be at least 1, or this is 0 / 0.
        return sum / total;
    }

    /** Fractal sum of 3D value noise, as {@link #fbm2}. */
    public static double fbm3(double x, double y, double z, int octaves, int seed) {
        double sum = 0, weight = 1, total = 0, frequency = 1;
        for (int i = 0; i < octaves; i++) {
            sum += weight * value3(x * frequency, y * frequency, z * frequency, seed + i);
            total += weight;
            weight *= 0.5;
            frequency *= 2;
        }
        return sum / total;
    }

    /** Hermite step: 0 at or below {@code edge0}, 1 at or above {@code edge1}, smooth between. */
    public static double smoothstep(double edge0, double edge1, double x) {
        // edge1 must exceed edge0; equal edges divide by zero.
        double t = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }
}
