package dev.obtenia.core;

/** Identity of one sky tile. Each wider level doubles the tile side, so a tile at one level is
 *  exactly one of its parent's four children. */
public record TileKey(int level, int x, int z) {
    /**
     * Children are one level finer, and dx and dz in {0,1} pick the quadrant.
     */
    public TileKey child(int dx, int dz) {
        return new TileKey(level - 1, x * 2 + dx, z * 2 + dz);
    }
}
