package dev.obtenia.core;

/** The sky, meshed tile by tile. Two mesh styles hide behind this: {@link CellMesher voxels} derive
 *  their cells from the cloud {@link CellMap texture}, while {@link GasMesher realistic} clouds
 *  sample {@link CloudField} directly. */
public final class Sky {
    /** Voxel cell size in world px. */
    public static final float CELL = 12f;
    /** Cell grid resolution of a level-zero tile; every coarser level doubles it (32, 64…). */
    public static final int CELLS_PER_TILE = 16;
    /** Side of a level-zero realistic tile. */
    public static final int REALISTIC_TILE = 16 * 8;
    /** World px per puff at level zero; each coarser level doubles it. */
    public static final int GAS_SPACING = 8;
    public static final int MAX_LEVEL = 6;

    private static final int SEED = 1592635665;
    /** Segments per rounded corner for the cell mesher. */
    private static final int ARC_SEGMENTS = 4;

    private final Settings settings;
    private final CellMap cells;
    private final CloudField field;

    public Sky(Settings settings, CellMap texture) {
        this.settings = settings;
        // A null texture is treated as the empty map.
        texture = texture != null ? texture : CellMap.EMPTY;
        // Shapes build their own cell map, optionally from the cloud texture.
        this.cells = settings.style() == CloudStyle.SHAPES
                ? Shapes.map(settings.shapesWithClouds() ? texture : CellMap.EMPTY, SEED)
                : texture;
        // The field exists only for REALISTIC, and every field != null check below selects gas
        // meshing.
        this.field = settings.style() == CloudStyle.REALISTIC
                ? new CloudField(SEED, settings.coverage() / 100.0, settings.thickness() * 6.0)
                : null;
    }

    public Settings settings() { return settings; }

    /** World-px side of a tile at {@code level}; every wider level doubles it. */
    public int tileSize(int level) {
        // For example, a realistic tile at level 2 is 128 << 2 = 512 px. The cell style's 192
        // equals CELLS_PER_TILE × CELL.
        int base = field != null ? REALISTIC_TILE : 192;
        return base << level;
    }

    /** How far, in tile sizes, a tile may be from the camera while still being split into its
     *  four children. */
    public double splitFactor() {
        return field != null ? 2.5 : 1.5;
    }

    /** World-y of the cloud deck's top. Noise exceeds the plateau, so realistic clouds add
     *  headroom above the field's maximum height. */
    public double topHeight() {
        return field != null ? field.maxHeight() * 1.3 : settings.thickness();
    }

    /** Whether tiles are meshed as gas puffs rather than cells. */
    public boolean gas() {
        return field != null;
    }

    /** Mesh one tile. Pure and deterministic. */
    public Geometry mesh(TileKey key) {
        if (field != null) {
            int world = tileSize(key.level());
            // Spacing doubles with tile size, so every level meshes the same 16 × 16 puff grid.
            return GasMesher.mesh(field, key.x() * (double) world, key.z() * (double) world,
                    world, GAS_SPACING << key.level(), SEED);
        }
        // Cells per tile side. Tile coordinates are multiplied by it to get the cell origin.
        int count = CELLS_PER_TILE << key.level();
        return CellMesher.mesh(cells, key.x() * count, key.z() * count, count,
                CELL, settings.thickness(), settings.radius(), ARC_SEGMENTS, key.level() == 0);
    }

    /** Presentation knobs. */
    public record Settings(CloudStyle style, int thickness, float radius, int coverage,
                           boolean shapesWithClouds) {}
}
