package dev.obtenia.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Picks which sky tiles to draw for a viewpoint — quadtree selection seen from above.
 *  {@code radius} is how far from the eye any sky is wanted. A tile splits into its children while
 *  the eye is within {@link Sky#splitFactor()}·size of it; a ready parent keeps drawing until all
 *  its children are ready. {@code draw} lists the tiles to draw now, {@code wanted} the tiles to
 *  bake, nearest first. */
public final class TileSelector {
    private final Sky sky;
    private final double cameraX, cameraZ, radius;
    private final Predicate<TileKey> ready;

    public record Result(List<TileKey> draw, List<TileKey> wanted) {}

    private final List<TileKey> draw = new ArrayList<>();
    private final List<TileKey> wanted = new ArrayList<>();

    private TileSelector(Sky sky, double cameraX, double cameraZ, double radius, Predicate<TileKey> ready) {
        this.sky = sky;
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
        this.radius = radius;
        this.ready = ready;
    }

    public static Result select(Sky sky, double cameraX, double cameraZ, double radius,
                                 Predicate<TileKey> ready) {
        TileSelector sel = new TileSelector(sky, cameraX, cameraZ, radius, ready);
        // Start at the first level whose tiles are at least half the radius, up to the level cap.
        int level = 0;
        while (level < Sky.MAX_LEVEL && sky.tileSize(level) * 2 < radius) level++;
        int tileSize = sky.tileSize(level);
        // floor keeps negative coordinates in the correct tile.
        int minX = (int) Math.floor((cameraX - radius) / tileSize);
        int maxX = (int) Math.floor((cameraX + radius) / tileSize);
        int minZ = (int) Math.floor((cameraZ - radius) / tileSize);
        int maxZ = (int) Math.floor((cameraZ + radius) / tileSize);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                sel.visit(new TileKey(level, x, z));
            }
        }
        // Only wanted is sorted, and draw keeps visit order.
        sel.wanted.sort(Comparator.comparingDouble(sel::distance));
        return new Result(sel.draw, sel.wanted);
    }

    public double distance(TileKey key) {
        int tileSize = sky.tileSize(key.level());
        double minX = key.x() * (double) tileSize, minZ = key.z() * (double) tileSize;
        // Horizontal distance to the nearest edge of the footprint, or 0 when the camera is inside
        // it.
        double dx = Math.max(0, Math.max(minX - cameraX, cameraX - (minX + tileSize)));
        double dz = Math.max(0, Math.max(minZ - cameraZ, cameraZ - (minZ + tileSize)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean inRange(TileKey key) {
        return distance(key) <= radius;
    }

    private List<TileKey> children(TileKey key) {
        List<TileKey> out = new ArrayList<>(4);
        for (int dz = 0; dz < 2; dz++)
            for (int dx = 0; dx < 2; dx++) {
                TileKey child = key.child(dx, dz);
                // Out-of-range children are left out, so the list may be empty.
                if (inRange(child)) out.add(child);
            }
        return out;
    }

    private boolean allReady(List<TileKey> keys) {
        for (TileKey key : keys) if (!ready.test(key)) return false;
        return true;
    }

    private void visit(TileKey key) {
        if (!inRange(key)) return;
        // Level 0 never splits.
        boolean split = key.level() > 0
                && distance(key) < sky.splitFactor() * sky.tileSize(key.level());
        if (split) {
            List<TileKey> kids = children(key);
            // A ready parent keeps drawing until all its children are ready, so splitting never
            // opens a hole.
            if (!allReady(kids) && ready.test(key)) {
                wanted.addAll(kids);
                // The parent stays wanted so it remains baked while it covers for its children.
                wanted.add(key);
                draw.add(key);
            } else {
                for (TileKey kid : kids) visit(kid);
            }
            return;
        }
        wanted.add(key);
        if (ready.test(key)) {
            draw.add(key);
        } else if (key.level() > 0) {
            // Meanwhile draw the children if they are all ready.
            List<TileKey> kids = children(key);
            if (!kids.isEmpty() && allReady(kids)) draw.addAll(kids);
        }
    }
}
