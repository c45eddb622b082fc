package dev.obtenia.core;

/**
 * Meshes the cloud layer cell by cell from a {@link CellMap} of filled cells, over a square window
 * of {@code count} by {@code count} cells starting at a given cell.
 *
 * <p>Cells either mesh as plain boxes, with top and bottom faces merged along rows and side faces
 * merged into runs, or with rounded exposed edges: a profile strip along each open side, a convex
 * fillet at each outside corner and a filled valley at each inside corner, with flat top and bottom
 * faces covering the rest of the cell.
 */
public final class CellMesher {

  /** Per side (north, south, west, east): the edge's start within the cell, the direction along it and the direction inward. */
  private static final float[][] SIDE_BASE = {{0, 0}, {0, 1}, {0, 0}, {1, 0}};
  /**
   * These tables and the exposed array in roundedCell are indexed in the order of the constants
   * below, so all of them must keep that order.
   */
  private static final float[][] SIDE_ALONG = {{1, 0}, {1, 0}, {0, 1}, {0, 1}};
  private static final float[][] SIDE_INWARD = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
  private static final int NORTH = 0, SOUTH = 1, WEST = 2, EAST = 3;

  private final CellMap map;
  private final float size;
  private final float height;
  private final float radius;
  private final int segments;
  private final Mesh mesh = new Mesh();

  /** The side profile from bottom to top: inward depth, height, and the normal's inward and vertical parts. */
  private float[] profileD, profileY, profileNd, profileNy;

  /** Quarter-arc samples: inward depth, heights on the top and bottom arcs, and each step's cosine and sine. */
  private float[] arcD, arcTop, arcBottom, arcCos, arcSin;

  private CellMesher(final CellMap map, final float size, final float height, final float radius,
      final int segments) {
    this.map = map;
    this.size = size;
    this.height = height;
    this.radius = radius;
    this.segments = segments;
  }

  /**
   * Builds the layer's mesh: the cells in a {@code count} window from {@code (cellX, cellZ)}, of the
   * given {@code size}, {@code height} and corner {@code radius}. When {@code rounded} is false, or
   * the trimmed radius is too small, the cells mesh as sharp plain boxes; otherwise they round off
   * exposed corners (the radius trimmed down to half the height and 0.45 of the cell size).
   */
  public static Mesh mesh(final CellMap map, final int cellX, final int cellZ, final int count,
      final float size, final float height, final float radius, final int segments, final boolean rounded) {
    // Capping at half the height keeps the top and bottom arcs from overlapping. The 0.45 cap
    // leaves room for a fillet at each end of a side. For height 4 and size 12, the radius becomes
    // at most 2.
    final float r = Math.min(radius, Math.min(height * 0.5F, size * 0.45F));
    // At least one segment, since the arc angles divide by it.
    final CellMesher mesher = new CellMesher(map, size, height, r, Math.max(1, segments));

    // Below 0.05 the rounding would be too small to see, so the cells fall back to boxes.
    if (rounded && r > 0.05F) {
      mesher.buildProfile();
      for (int z = 0; z < count; z++) {
        for (int x = 0; x < count; x++) {
          if (map.filled(cellX + x, cellZ + z)) {
            // Map lookups use absolute cells, while geometry is placed relative to the window's
            // first cell.
            mesher.roundedCell(cellX + x, cellZ + z, x * size, z * size);
          }
        }
      }
    } else {
      mesher.boxes(cellX, cellZ, count);
    }
    return mesher.mesh;
  }

  /** Samples the quarter arcs and the side profile from the bottom face to the top face. */
  private void buildProfile() {
    final int k = segments;
    arcD = new float[k + 1];
    arcTop = new float[k + 1];
    arcBottom = new float[k + 1];
    arcCos = new float[k + 1];
    arcSin = new float[k + 1];
    for (int i = 0; i <= k; i++) {
      final double theta = (Math.PI / 2) * i / k;
      float cos = (float) Math.cos(theta);
      float sin = (float) Math.sin(theta);
      // Pin the last sample exactly to the quarter turn so the arcs end on the top and bottom faces.
      if (i == k) {
        cos = 0;
        sin = 1;
      }
      arcCos[i] = cos;
      arcSin[i] = sin;
      // For radius 2 and height 6: the first sample gives depth 0, top 4 and bottom 2; the last
      // gives depth 2, top 6 and bottom 0.
      arcD[i] = radius - radius * cos;
      arcTop[i] = height - radius + radius * sin;
      arcBottom[i] = radius - radius * sin;
    }

    // Up an exposed side: the bottom arc, then the top arc, with a vertical segment between them
    // only when the cell is taller than two radii.
    final boolean flat = height - 2 * radius > 0.001F;
    // When the height is exactly two radii, the top arc's first sample equals the bottom arc's
    // last one, so it is dropped. For 4 segments this gives 10 points, or 9 without the straight
    // part.
    final int points = flat ? 2 * (k + 1) : 2 * k + 1;
    profileD = new float[points];
    profileY = new float[points];
    profileNd = new float[points];
    profileNy = new float[points];
    int p = 0;
    // The bottom arc runs backwards, from the bottom face inward out to the edge at height radius.
    for (int i = k; i >= 0; i--) {
      profileD[p] = arcD[i];
      profileY[p] = arcBottom[i];
      // Normals point outward (opposite the inward direction) and downward on the bottom arc.
      profileNd[p] = -arcCos[i];
      profileNy[p] = -arcSin[i];
      p++;
    }
    for (int i = flat ? 0 : 1; i <= k; i++) {
      profileD[p] = arcD[i];
      profileY[p] = arcTop[i];
      profileNd[p] = -arcCos[i];
      profileNy[p] = arcSin[i];
      p++;
    }
  }

  private boolean open(final int x, final int z) {
    return !map.filled(x, z);
  }

  /** Builds one cell's flat faces, its side strips and the corner pieces where exposures meet. */
  private void roundedCell(final int cx, final int cz, final float ox, final float oz) {
    // Which sides reach empty space: north and south run along x, west and east along z.
    final boolean[] exposed = {
        open(cx, cz - 1), open(cx, cz + 1), open(cx - 1, cz), open(cx + 1, cz)
    };
    final float s = size;
    final float r = radius;

    // A strip along each open side, shortened by a radius at each end where the neighbouring side is open too.
    for (int side = 0; side < 4; side++) {
      if (!exposed[side]) {
        continue;
      }
      final boolean alongX = side == NORTH || side == SOUTH;
      // The start of a north or south side is its west end, and the start of a west or east side
      // is its north end, matching SIDE_BASE and SIDE_ALONG.
      final boolean startOpen = alongX ? exposed[WEST] : exposed[NORTH];
      final boolean endOpen = alongX ? exposed[EAST] : exposed[SOUTH];
      // An open end is shortened by a radius, which leaves that corner to the convex fillet.
      strip(side, ox, oz, startOpen ? r : 0, endOpen ? s - r : s);
    }

    // The top and bottom faces as a 3x3 grid cut at the radius: the centre always, an edge band
    // unless its side is open, and a corner square as decided by corner().
    final float[] cuts = {0, r, s - r, s};
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        if (cuts[col + 1] - cuts[col] < 0.0001F || cuts[row + 1] - cuts[row] < 0.0001F) {
          continue;
        }
        final boolean flat;
        if (col == 1 && row == 1) {
          flat = true;
        } else if (col == 1) {
          flat = !exposed[row == 0 ? NORTH : SOUTH];
        } else if (row == 1) {
          flat = !exposed[col == 0 ? WEST : EAST];
        } else {
          // corner() builds the fillet or valley as a side effect, once for each of the four
          // corners.
          flat = corner(cx, cz, ox, oz, col == 0 ? 0 : s, row == 0 ? 0 : s, exposed);
        }
        if (flat) {
          flatSquare(ox + cuts[col], oz + cuts[row], ox + cuts[col + 1], oz + cuts[row + 1]);
        }
      }
    }
  }

  /**
   * Resolves one footprint corner: if both adjacent sides are open it carries a convex fillet; if
   * neither is open but the diagonal neighbour is, it is a concave corner with a filled valley. A
   * corner with only one side open builds nothing. Returns whether the corner's square should be
   * filled flat, which is only when both sides and the diagonal are filled.
   */
  private boolean corner(final int cx, final int cz, final float ox, final float oz, final float cu,
      final float cw, final boolean[] exposed) {
    final int dx = cu == 0 ? -1 : 1;
    final int dz = cw == 0 ? -1 : 1;
    final boolean xOpen = exposed[dx < 0 ? WEST : EAST];
    final boolean zOpen = exposed[dz < 0 ? NORTH : SOUTH];

    if (xOpen && zOpen) {
      // The fillet's centre sits one radius in from both open sides.
      convexCorner(ox + cu - dx * radius, oz + cw - dz * radius, dx, dz);
      return false;
    }
    if (!xOpen && !zOpen) {
      // Both sides are filled but the diagonal is empty, so this square takes the valley instead
      // of a flat square.
      if (open(cx + dx, cz + dz)) {
        concaveCorner(ox + cu, oz + cw, dx, dz);
        return false;
      }
      return true;
    }
    // With one side open, that side's strip runs unshortened across this corner and covers the
    // square.
    return false;
  }

  private void flatSquare(final float x0, final float z0, final float x1, final float z1) {
    final float top = Mesh.shade(0, 1, 0);
    final float bottom = Mesh.shade(0, -1, 0);
    // Top face
    mesh.quad(v(x0, height, z0, top), v(x1, height, z0, top),
        v(x1, height, z1, top), v(x0, height, z1, top), 0, 1, 0);
    // Bottom face
    mesh.quad(v(x0, 0, z0, bottom), v(x1, 0, z0, bottom),
        v(x1, 0, z1, bottom), v(x0, 0, z1, bottom), 0, -1, 0);
  }

  /** Builds a side's profile strip from {@code from} to {@code to} along the edge, split at the radius marks. */
  private void strip(final int side, final float ox, final float oz, final float from, final float to) {
    final float s = size;
    final float bx = ox + SIDE_BASE[side][0] * s;
    final float bz = oz + SIDE_BASE[side][1] * s;
    final float ax = SIDE_ALONG[side][0];
    final float az = SIDE_ALONG[side][1];
    final float ix = SIDE_INWARD[side][0];
    final float iz = SIDE_INWARD[side][1];
    // Split points: the radius marks that fall inside the range.
    final float[] stops = {from, radius, s - radius, to};
    float last = from;
    for (int i = 1; i < stops.length; i++) {
      final float t = i == stops.length - 1 ? to : stops[i];
      if (t <= last + 0.0001F || t > to + 0.0001F) {
        continue;
      }
      for (int p = 0; p + 1 < profileD.length; p++) {
        final float[] a = stripVertex(bx, bz, ax, az, ix, iz, last, p);
        final float[] b = stripVertex(bx, bz, ax, az, ix, iz, t, p);
        final float[] c = stripVertex(bx, bz, ax, az, ix, iz, t, p + 1);
        final float[] d = stripVertex(bx, bz, ax, az, ix, iz, last, p + 1);
        // Face normal: the average of the two profile points' normals.
        final float nd = (profileNd[p] + profileNd[p + 1]) * 0.5F;
        final float ny = (profileNy[p] + profileNy[p + 1]) * 0.5F;
        // The profile's normal depth is negative, so multiplying it by the inward direction points
        // the face outward.
        mesh.quad(a, b, c, d, ix * nd, ny, iz * nd);
      }
      last = t;
    }
  }

  private float[] stripVertex(final float bx, final float bz, final float ax, final float az,
      final float ix, final float iz, final float t, final int p) {
    final float d = profileD[p];
    final float nd = profileNd[p];
    final float ny = profileNy[p];
    return v(bx + ax * t + ix * d, profileY[p], bz + az * t + iz * d,
        Mesh.shade(ix * nd, ny, iz * nd));
  }

  /** A convex corner: the side profile swept a quarter turn around the given centre. */
  private void convexCorner(final float centerX, final float centerZ, final int dx, final int dz) {
    final int k = segments;
    for (int j = 0; j < k; j++) {
      final double phi0 = (Math.PI / 2) * j / k;
      final double phi1 = (Math.PI / 2) * (j + 1) / k;
      // Scaling by dx and dz turns the quarter sweep into the quadrant that faces away from the
      // cell.
      final float ox0 = (float) Math.cos(phi0) * dx;
      final float oz0 = (float) Math.sin(phi0) * dz;
      final float ox1 = (float) Math.cos(phi1) * dx;
      final float oz1 = (float) Math.sin(phi1) * dz;

      for (int p = 0; p + 1 < profileD.length; p++) {
        final float[] a = cornerVertex(centerX, centerZ, ox0, oz0, p);
        final float[] b = cornerVertex(centerX, centerZ, ox1, oz1, p);
        final float[] c = cornerVertex(centerX, centerZ, ox1, oz1, p + 1);
        final float[] d = cornerVertex(centerX, centerZ, ox0, oz0, p + 1);
        // Outward part of the averaged profile normal, turned to the middle of this step.
        final float out = -(profileNd[p] + profileNd[p + 1]) * 0.5F;
        final float ny = (profileNy[p] + profileNy[p + 1]) * 0.5F;
        mesh.quad(a, b, c, d, (ox0 + ox1) * 0.5F * out, ny, (oz0 + oz1) * 0.5F * out);
      }
    }
  }

  private float[] cornerVertex(final float centerX, final float centerZ, final float ox, final float oz,
      final int p) {
    // The profile depth is measured inward from the edge; here it becomes the distance from the centre.
    final float rho = radius - profileD[p];
    final float out = -profileNd[p];
    final float ny = profileNy[p];
    return v(centerX + ox * rho, profileY[p], centerZ + oz * rho, Mesh.shade(ox * out, ny, oz * out));
  }

  /** A concave corner: a filled valley on the top face and one on the bottom face. */
  private void concaveCorner(final float cornerX, final float cornerZ, final int dx, final int dz) {
    for (final boolean top : new boolean[] {true, false}) {
      valley(cornerX, cornerZ, dx, dz, top);
    }
  }

  /**
   * Fills one face of a concave corner: a grid over the inner arc samples, then a fan from the far
   * sample around the grid's rim.
   */
  private void valley(final float cornerX, final float cornerZ, final int dx, final int dz,
      final boolean top) {
    final int k = segments;
    final float ny = top ? 1 : -1;

    // The grid has (k-1) by (k-1) quads. With one segment it is empty and only the fan below
    // remains.
    for (int i = 0; i < k - 1; i++) {
      for (int j = 0; j < k - 1; j++) {
        mesh.quad(valleyVertex(cornerX, cornerZ, dx, dz, i, j, top),
            valleyVertex(cornerX, cornerZ, dx, dz, i + 1, j, top),
            valleyVertex(cornerX, cornerZ, dx, dz, i + 1, j + 1, top),
            valleyVertex(cornerX, cornerZ, dx, dz, i, j + 1, top), 0, ny, 0);
      }
    }

    // The rim: the grid's outer row and column, fanned from the far sample between the start and end samples.
    final int[][] inner = new int[2 * k - 1][];
    int n = 0;
    for (int j = 0; j < k; j++) {
      inner[n++] = new int[] {k - 1, j};
    }
    for (int i = k - 2; i >= 0; i--) {
      inner[n++] = new int[] {i, k - 1};
    }
    final float[] far = valleyVertex(cornerX, cornerZ, dx, dz, k, k, top);
    final float[] start = valleyVertex(cornerX, cornerZ, dx, dz, k, 0, top);
    final float[] end = valleyVertex(cornerX, cornerZ, dx, dz, 0, k, top);
    float[] previous = start;
    for (int i = 0; i <= inner.length; i++) {
      final float[] next = i < inner.length
          ? valleyVertex(cornerX, cornerZ, dx, dz, inner[i][0], inner[i][1], top)
          : end;
      // Repeating next makes this quad a triangle: far, previous, next.
      mesh.quad(far, previous, next, next, 0, ny, 0);
      previous = next;
    }
  }

  /**
   * One sample of a valley: on the top face the higher of the two arcs' heights, on the bottom face
   * the lower, with the normal of the arc that was taken.
   */
  private float[] valleyVertex(final float cornerX, final float cornerZ, final int dx, final int dz,
      final int i, final int j, final boolean top) {
    final float x = cornerX - dx * arcD[i];
    final float z = cornerZ - dz * arcD[j];
    final float ux = arcCos[i] * dx;
    final float uz = arcCos[j] * dz;
    final float y;
    final float nx;
    final float nz;
    final float ny;
    if (top) {
      // Ties take the x arc. The top face takes the higher arc and the bottom face the lower one,
      // so the two arcs never cut through each other.
      final boolean useX = arcTop[i] >= arcTop[j];
      y = useX ? arcTop[i] : arcTop[j];
      nx = useX ? ux : 0;
      nz = useX ? 0 : uz;
      ny = useX ? arcSin[i] : arcSin[j];
    } else {
      final boolean useX = arcBottom[i] <= arcBottom[j];
      y = useX ? arcBottom[i] : arcBottom[j];
      nx = useX ? ux : 0;
      nz = useX ? 0 : uz;
      ny = -(useX ? arcSin[i] : arcSin[j]);
    }
    return v(x, y, z, Mesh.shade(nx, ny, nz));
  }

  /** Sharp plain boxes: top and bottom faces merged along each row, side faces merged into runs. */
  private void boxes(final int cellX, final int cellZ, final int count) {
    final float s = size;
    final float h = height;
    final float top = Mesh.shade(0, 1, 0);
    final float bottom = Mesh.shade(0, -1, 0);
    final float ns = Mesh.shade(0, 0, 1);
    final float we = Mesh.shade(1, 0, 0);

    for (int z = 0; z < count; z++) {
      int x = 0;
      while (x < count) {
        // Consecutive filled cells of the row share one top and one bottom quad.
        if (!map.filled(cellX + x, cellZ + z)) {
          x++;
          continue;
        }
        int end = x;
        while (end < count && map.filled(cellX + end, cellZ + z)) {
          end++;
        }

        final float x0 = x * s;
        final float x1 = end * s;
        final float z0 = z * s;
        final float z1 = (z + 1) * s;
        mesh.quad(v(x0, h, z0, top), v(x1, h, z0, top), v(x1, h, z1, top), v(x0, h, z1, top), 0, 1, 0);
        mesh.quad(v(x0, 0, z0, bottom), v(x1, 0, z0, bottom), v(x1, 0, z1, bottom), v(x0, 0, z1, bottom), 0,
            -1, 0);
        x = end;
      }

      // Exposed faces along each open z side of this row, run by run.
      sideRuns(cellX, cellZ, count, z, -1, z * s, -1, ns);
      sideRuns(cellX, cellZ, count, z, 1, (z + 1) * s, 1, ns);
    }

    // And along each open x side of every column.
    for (int x = 0; x < count; x++) {
      columnRuns(cellX, cellZ, count, x, -1, x * s, -1, we);
      columnRuns(cellX, cellZ, count, x, 1, (x + 1) * s, 1, we);
    }
  }

  private void sideRuns(final int cellX, final int cellZ, final int count, final int z, final int dz,
      final float planeZ, final int normal, final float shade) {
    int x = 0;
    while (x < count) {
      if (!faceOpen(cellX + x, cellZ + z, 0, dz)) {
        x++;
        continue;
      }
      int end = x;
      while (end < count && faceOpen(cellX + end, cellZ + z, 0, dz)) {
        end++;
      }
      final float x0 = x * size;
      final float x1 = end * size;
      mesh.quad(v(x0, 0, planeZ, shade), v(x1, 0, planeZ, shade), v(x1, height, planeZ, shade),
          v(x0, height, planeZ, shade), 0, 0, normal);
      x = end;
    }
  }

  private void columnRuns(final int cellX, final int cellZ, final int count, final int x, final int dx,
      final float planeX, final int normal, final float shade) {
    int z = 0;
    while (z < count) {
      if (!faceOpen(cellX + x, cellZ + z, dx, 0)) {
        z++;
        continue;
      }
      int end = z;
      while (end < count && faceOpen(cellX + x, cellZ + end, dx, 0)) {
        end++;
      }
      final float z0 = z * size;
      final float z1 = end * size;
      mesh.quad(v(planeX, 0, z0, shade), v(planeX, 0, z1, shade), v(planeX, height, z1, shade),
          v(planeX, height, z0, shade), normal, 0, 0);
      z = end;
    }
  }

  private boolean faceOpen(final int x, final int z, final int dx, final int dz) {
    // The neighbour is read from the map even beyond the window, so no face is drawn against
    // filled cells just outside it.
    return map.filled(x, z) && !map.filled(x + dx, z + dz);
  }

  /** {x, y, z, shade} */
  private static float[] v(final float x, final float y, final float z, final float shade) {
    return new float[] {x, y, z, shade};
  }
}
