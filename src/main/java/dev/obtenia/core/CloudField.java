package dev.obtenia.core;

/**
 * Noise-based cloud shape: a column of top, bottom and strength per X/Z position, and a signed
 * density for points within it.
 */
public final class CloudField {
    private final int seed;
    private final double threshold;
    private final double maxHeight;

    public CloudField(int seed, double coverage, double maxHeight) {
        this.seed = seed;
        double c = Math.max(0, Math.min(1, coverage));
        // Coverage 0.5 gives a threshold of 0.5, and coverage 1 gives 0.15. Coverage 0 gives an
        // infinite threshold, so strength is always 0.
        this.threshold = c <= 0 ? Double.POSITIVE_INFINITY : 0.5 + 0.35 * (1 - 2 * c);
        this.maxHeight = maxHeight;
    }

    public double maxHeight() {
        return maxHeight;
    }

    /** The cloud column at an X/Z position: cloud top, cloud bottom, and the coverage strength. */
    public double[] column(double x, double z) {
        double base = Noise.fbm2(x / 180.0, z / 180.0, 4, seed);
        // Strength ramps from 0 to 1 as the base noise rises 0.14 above the threshold.
        double strength = Double.isInfinite(threshold) ? 0 : Noise.smoothstep(threshold, threshold + 0.14, base);
        double puff = Noise.fbm2(x / 48.0, z / 48.0, 3, seed + 31);
        // With strength 0 the top is 0. With strength 1 and puff 1 it reaches 1.25 times
        // maxHeight.
        double top = maxHeight * Math.pow(strength, 0.8) * (0.30 + 0.95 * puff);
        double bottom = maxHeight * 0.08 * Noise.value2(x / 70.0, z / 70.0, seed + 57);
        return new double[] {top, bottom, strength};
    }

    /** The signed density of a point in the given column: negative empty, positive cloud. */
    public double density(double[] column, double x, double y, double z) {
        double top = column[0];
        double bottom = column[1];
        double strength = column[2];

        // This is positive only between bottom and top.
        double shape = Math.min(y - bottom, top - y); // distance to the nearer of bottom and top

        // Columns with no strength get no detail noise.
        if (strength <= 0) return shape;

        double detail = (Noise.fbm3(x / 20.0, y / 12.0, z / 20.0, 3, seed + 101) - 0.5) * 2.0;

        // The floor of 1 keeps the division finite when top and bottom meet.
        double lift = Math.max(0, Math.min(1, (y - bottom) / Math.max(1, top - bottom)));
        return shape + detail * maxHeight * 0.16 * strength * (0.35 + 0.65 * lift);
    }

    /** Thin convenience: density at a single point. */
    public double density(double x, double y, double z) {
        return density(column(x, z), x, y, z);
    }
}
