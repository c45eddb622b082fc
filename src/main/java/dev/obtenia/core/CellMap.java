package dev.obtenia.core;

/**
 * The cell layout the cloud mesher generates geometry from: the cells on a {@code x/z} grid that
 * are filled with cloud.
 */
@FunctionalInterface
public interface CellMap {

  /** Whether the cell at {@code (x, z)} is filled. */
  boolean filled(int x, int z);

  /**
   * Answers false for every cell, so a mesh built from it has no geometry.
   */
  CellMap EMPTY = (x, z) -> false;

  /**
   * A map backed by a tile of {@code width} by {@code height} cells, where a cell answers for its
   * wrapped position.
   */
  static CellMap texture(final boolean[] cells, final int width, final int height) {
    // Coordinates wrap in both directions and cells are row-major. For width 4, x = -1 reads
    // column 3.
    return (x, z) -> cells[Math.floorMod(x, width) + Math.floorMod(z, height) * width];
  }
}
