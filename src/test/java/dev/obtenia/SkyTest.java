/*
 * Checks the cloud geometry without a renderer. It covers how realistic puff count follows
 * coverage, that puffs sit on the world grid, which cells shapes fill, rounded and plain cells at
 * different levels, how the tile selector hands a parent over to its children, and the range of
 * the noise.
 */
package dev.obtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obtenia.core.CellMap;
import dev.obtenia.core.CloudField;
import dev.obtenia.core.CloudStyle;
import dev.obtenia.core.GasMesher;
import dev.obtenia.core.Mesh;
import dev.obtenia.core.Noise;
import dev.obtenia.core.Sky;
import dev.obtenia.core.TileKey;
import dev.obtenia.core.TileSelector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SkyTest {
    /**
     * An 8 by 8 texture indexed x + z * 8, with only cells (1,1) and (5,5) filled.
     */
    private static final boolean[] CELLS = new boolean[64];

    static {
        // The first index, 1 + 8, is cell (1,1), and 5 + 5 * 8 is cell (5,5).
        CELLS[1 + 8] = CELLS[5 + 5 * 8] = true;
    }

    private static int puffs(int coverage) {
        // The realistic style is given an empty cell map, so every puff comes from coverage alone.
        Sky sky = new Sky(new Sky.Settings(CloudStyle.REALISTIC, 4, 2, coverage, false), CellMap.EMPTY);
        int quads = 0;
        for (int x = -2; x < 2; x++) {
            for (int z = -2; z < 2; z++) {
                quads += sky.mesh(new TileKey(0, x, z)).quads();
            }
        }
        return quads;
    }

    /** The cells of the level-zero tiles around the origin that carry a flat top face. */
    private static Set<List<Integer>> topCells(boolean shapesWithClouds) {
        Sky sky = new Sky(new Sky.Settings(CloudStyle.SHAPES, 4, 2, 50, shapesWithClouds),
                CellMap.texture(CELLS, 8, 8));
        Set<List<Integer>> cells = new HashSet<>();
        for (int tx = -2; tx < 2; tx++) {
            for (int tz = -2; tz < 2; tz++) {
                Mesh mesh = (Mesh) sky.mesh(new TileKey(0, tx, tz));
                for (int v = 0; v < mesh.vertexCount(); v += 4) {
                    // A quad whose four vertices all lie at y 4, the thickness, is a top face.
                    if (mesh.y(v) == 4 && mesh.y(v + 1) == 4 && mesh.y(v + 2) == 4 && mesh.y(v + 3) == 4) {
                        float x = (mesh.x(v) + mesh.x(v + 1) + mesh.x(v + 2) + mesh.x(v + 3)) / 4;
                        float z = (mesh.z(v) + mesh.z(v + 1) + mesh.z(v + 2) + mesh.z(v + 3)) / 4;
                        // The average of the four corners is the face's centre; dividing by
                        // Sky.CELL gives its cell within the tile, and adding tx * 16 turns that
                        // into a world cell, since a tile is 16 cells across.
                        cells.add(List.of(tx * 16 + (int) (x / Sky.CELL), tz * 16 + (int) (z / Sky.CELL)));
                    }
                }
            }
        }
        return cells;
    }

    @Test
    void realisticPuffsFollowCoverage() {
        int some = puffs(40);
        assertTrue(some > 0);
        assertTrue(puffs(90) > some);
        // Zero coverage produces no puffs at all.
        assertEquals(0, puffs(0));
    }

    @Test
    void realisticPuffsStayOnTheWorldGridWhateverTheTileOrigin() {
        CloudField field = new CloudField(7, 0.9, 24);
        GasMesher.Puffs snapped = GasMesher.mesh(field, 64, 0, 128, 8, 7);
        // The second origin is 1.5 off the first, so the same puffs must appear shifted by exactly
        // 1.5 in x and unchanged in z.
        GasMesher.Puffs between = GasMesher.mesh(field, 65.5, 0, 128, 8, 7);
        assertTrue(snapped.quads() > 0);
        assertEquals(snapped.quads(), between.quads());
        for (int puff = 0; puff < snapped.quads(); puff++) {
            assertEquals(snapped.x(puff) + 64, between.x(puff) + 65.5, 1e-3);
            assertEquals(snapped.z(puff), between.z(puff), 1e-3);
        }
    }

    @Test
    void shapesFillCellsAloneAndKeepEveryTextureCellWithClouds() {
        Set<List<Integer>> texture = new HashSet<>();
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) {
                // floorMod repeats the texture every 8 cells into negative coordinates; the range
                // -32..31 covers the same tiles, -2..1, as topCells.
                if (CELLS[Math.floorMod(x, 8) + Math.floorMod(z, 8) * 8]) {
                    texture.add(List.of(x, z));
                }
            }
        }
        Set<List<Integer>> alone = topCells(false);
        assertFalse(alone.isEmpty());
        // With the flag off, some texture cells carry no top face.
        assertFalse(alone.containsAll(texture), "without clouds the texture's cells are left out");

        Set<List<Integer>> with = topCells(true);
        // With the flag on, the result is a superset of both the texture cells and the shapes
        // drawn alone.
        assertTrue(with.containsAll(texture));
        assertTrue(with.containsAll(alone));
    }

    @Test
    void cellsAreRoundedAtLevelZeroAndPlainBoxesAtCoarserLevels() {
        Sky sky = new Sky(new Sky.Settings(CloudStyle.ROUNDED, 4, 2, 50, false), CellMap.texture(CELLS, 8, 8));
        Mesh fine = (Mesh) sky.mesh(new TileKey(0, 0, 0));
        Mesh coarse = (Mesh) sky.mesh(new TileKey(1, 0, 0));
        boolean rounded = false;
        for (int v = 0; v < fine.vertexCount(); v++) {
            // Any vertex strictly between 0 and 4 comes from the rounding, which level 0 must show
            // and level 1 must not.
            rounded |= fine.y(v) > 0 && fine.y(v) < 4;
        }
        assertTrue(rounded);
        for (int v = 0; v < coarse.vertexCount(); v++) {
            assertTrue(coarse.y(v) == 0 || coarse.y(v) == 4);
        }
        assertTrue(coarse.quads() > 0);
    }

    @Test
    void readyParentKeepsDrawingUntilAllItsChildrenAreReady() {
        Sky sky = new Sky(new Sky.Settings(CloudStyle.ROUNDED, 4, 2, 50, false), CellMap.EMPTY);
        TileKey parent = new TileKey(1, 0, 0);
        // The predicate reports only level-1 tiles as ready, so the parent keeps drawing and its
        // children are asked for.
        TileSelector.Result waiting = TileSelector.select(sky, 96, 96, 500, key -> key.level() == 1);
        assertTrue(waiting.draw().contains(parent));
        assertTrue(waiting.wanted().contains(parent.child(1, 1)));

        // Once every tile is ready, the children replace the parent.
        TileSelector.Result ready = TileSelector.select(sky, 96, 96, 500, key -> true);
        assertFalse(ready.draw().contains(parent));
        assertTrue(ready.draw().contains(parent.child(1, 1)));
    }

    @Test
    void noiseStaysWithinZeroAndOne() {
        double min = 1;
        double max = 0;
        // 2000 sample points along two different strides cover all three noise functions.
        for (int i = 0; i < 2000; i++) {
            double x = i * 0.37;
            double z = i * 0.61 - 300;
            for (double value : new double[] {Noise.value2(x, z, 7), Noise.fbm2(x, z, 4, 7), Noise.fbm3(x, z * 0.5, z, 3, 7)}) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        assertTrue(min >= 0 && max <= 1, min + " .. " + max);
        // Besides staying within [0, 1], the values must reach below 0.2 and above 0.8.
        assertTrue(min < 0.2 && max > 0.8, "the noise spans the range: " + min + " .. " + max);
    }
}
