package dev.obtenia.core;

/** Cloud cells laid out as simple shapes (squares, discs, diamonds and crosses) a few cells across,
 *  one at most in each {@value #SPACING}-cell square of the grid, so they stand apart. */
public final class Shapes {
    /** Side, in cells, of the grid square that holds one shape. */
    private static final int SPACING = 16;
    /** Largest half-width of a shape, in cells. */
    private static final int MAX_HALF = 4;

    private Shapes() {}

    /** The shapes for {@code seed}, together with the cells that {@code texture} fills. */
    public static CellMap map(CellMap texture, int seed) {
        // With clouds, a cell is filled if the texture fills it or a shape covers it.
        return (x, z) -> texture.filled(x, z) || shape(x, z, seed);
    }

    private static boolean shape(int x, int z, int seed) {
        // floorDiv puts cell -1 in square -1, not 0. All cells of a square share one hash, so each
        // square holds one shape at most.
        int h = Noise.hash(Math.floorDiv(x, SPACING), 0, Math.floorDiv(z, SPACING), seed);
        if ((h >>> 24) < 64) {
            return false; // About a quarter of the squares stay empty.
        }
        // Half-width 1 to 4, never over MAX_HALF.
        int half = 1 + (h & 3);
        // Centre the shape somewhere that keeps it at least two cells inside its square.
        int room = SPACING - 2 * (MAX_HALF + 2) + 1;
        // The hash's bit fields are used independently: bits 0-1 size, 4-7 and 8-11 centre, 12-13
        // kind, 24-31 emptiness.
        int dx = Math.floorMod(x, SPACING) - (MAX_HALF + 2 + (h >>> 4 & 0xF) % room);
        int dz = Math.floorMod(z, SPACING) - (MAX_HALF + 2 + (h >>> 8 & 0xF) % room);
        int ax = Math.abs(dx), az = Math.abs(dz);
        return switch (h >>> 12 & 3) {
            case 0 -> ax <= half && az <= half;
            // The + half rounds the disc's outline: half 2 gives d² ≤ 6, which takes (2, 1) but
            // not (2, 2).
            case 1 -> dx * dx + dz * dz <= half * half + half;
            case 2 -> ax + az <= half;
            // A cross with arms half / 2 wide; half 1 gives a plus of five cells.
            default -> ax <= half && az <= half && (ax <= half / 2 || az <= half / 2);
        };
    }
}
