package dev.obtenia.client.render;

import dev.obtenia.core.CellMap;
import dev.obtenia.core.GasMesher;
import dev.obtenia.core.Geometry;
import dev.obtenia.core.Sky;
import dev.obtenia.core.TileKey;
import dev.obtenia.core.TileSelector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// The renderer-side tile cache: builds Sky meshes OFF the render thread (up to 3 daemon workers),
// uploads the results through a backend callback ON it (byte-budgeted per frame), hands Draw
// records out for the draw pass, and evicts cache entries after 900 frames unused.
// Thread model: prepare/draws/close run render-thread-only; the workers only add to the
// `built` queue.
public final class CloudTiles<B> {
    /** Backend upload hook. */
    public interface Gpu<B> {
        B upload(String name, ByteBuffer data, int vertexCount);

        void close(B buffer);
    }

    /** One cached tile as handed to the draw pass: buffer, quad count, and offset relative to the
     *  camera. */
    public record Draw<B>(B buffer, int quads, float x, float y, float z,
                          int[] layerStarts, float[] layerYs, double distance) {
    }

    /** Called once per drawn range with a contiguous vertex-quad span. */
    public interface RangeConsumer {
        void draw(int firstQuad, int quadCount);
    }

    private static final Logger LOGGER = LogManager.getLogger("obtenia");

    /** Cloud drift along X, in blocks per tick at 100% speed. */
    private static final double BLOCKS_PER_TICK = 0.03;

    /** Fixed Z shift of the cloud field relative to the camera. */
    private static final double Z_OFFSET = 3.96;

    /**
     * Submissions past this cap are skipped, not dropped; those tiles stay unqueued and are
     * retried on a later frame.
     */
    private static final int MAX_IN_FLIGHT = 6;
    /**
     * 6 MiB, i.e. 6,291,456 bytes of mesh data uploaded per frame.
     */
    private static final long UPLOAD_BYTES_PER_FRAME = 6L * 1024 * 1024;
    /**
     * 900 frames. Eviction only runs every 60th frame, so an unused tile goes 901 to 960 frames
     * after its last use.
     */
    private static final int EVICT_AFTER_FRAMES = 15 * 60;

    // Wrap periods for the gas shader's position and time inputs.
    private static final double GAS_WRAP = 24576.0;
    /**
     * 2,400,000 ticks, so gasTime stays within 0 to 120,000 seconds at 20 ticks per second.
     */
    private static final long GAS_TIME_WRAP = 120_000L * 20L;

    /**
     * A third of the processors, clamped to 1..3: 8 processors give 2 workers. Daemon threads
     * never keep the JVM alive on exit.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(
            Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() / 3)), runnable -> {
                Thread thread = new Thread(runnable, "Obtenia cloud mesher");
                thread.setDaemon(true);
                thread.setPriority(2);
                return thread;
            });

    private final Gpu<B> gpu;
    private final Map<TileKey, Tile<B>> tiles = new HashMap<>();
    private final ConcurrentLinkedQueue<Built> built = new ConcurrentLinkedQueue<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final List<Draw<B>> draws = new ArrayList<>();

    private Sky sky;
    private Sky.Settings settings;
    private Object texture;
    private int generation;
    private long frame;
    private int maxQuads;
    private int waiting;

    // Per-frame shader inputs, computed once in prepare and read by draw-time backends.
    private float eyeHeight;
    private float gasX;
    private float gasZ;
    private float gasTime;

    private record Built(int generation, TileKey key, ByteBuffer data, int quads,
                         int[] layerStarts, float[] layerYs) {
    }

    /** Per-tile state; {@code buffer} null means the tile has no uploaded mesh. */
    private static final class Tile<B> {
        B buffer;
        int quads;
        int[] layerStarts;
        float[] layerYs;
        boolean ready;
        boolean queued;
        long used;
    }

    public CloudTiles(Gpu<B> gpu) {
        this.gpu = gpu;
    }

    /** Per-frame: rebuild the sky on settings/texture change, select tiles, queue work, upload
     *  within budget, and refresh {@link #draws()}. */
    public void prepare(Sky.Settings current, Object textureKey, boolean[] cells, int width, int height,
            double camX, double camY, double camZ, double bottomY, int rangeDistance,
            long gameTick, float partialTick, int speedPercent) {
        // The texture key is compared by identity, so a new key object forces a rebuild even if it
        // equals the old one.
        if (this.sky == null || !current.equals(this.settings) || textureKey != this.texture) {
            // Bumps the generation so results still being built for the old sky are dropped in
            // upload.
            this.reset();
            this.settings = current;
            this.texture = textureKey;
            CellMap cellMap = cells != null ? CellMap.texture(cells, width, height) : CellMap.EMPTY;
            this.sky = new Sky(current, cellMap);
        }

        this.frame++;
        this.upload();

        // Simulated ticks scaled by speed: tick 1000, partial 0.5 and 50% give 500.25 ticks, a
        // 15.0075-block X drift.
        double sim = (gameTick + (double) partialTick) * speedPercent / 100.0;
        double fieldX = camX + sim * BLOCKS_PER_TICK;
        double fieldZ = camZ + Z_OFFSET;

        // The search horizon is the render distance in blocks.
        double horizon = rangeDistance * 16.0;
        TileSelector.Result selection = TileSelector.select(this.sky, fieldX, fieldZ, horizon, this::ready);

        // Counts wanted tiles that are not ready yet; busy() reads it.
        this.waiting = 0;
        for (TileKey key : selection.wanted()) {
            Tile<B> tile = this.tiles.computeIfAbsent(key, k -> new Tile<>());
            tile.used = this.frame;
            if (!tile.ready) {
                this.waiting++;
            }
            if (!tile.queued && this.inFlight.get() < MAX_IN_FLIGHT) {
                tile.queued = true;
                this.submit(key);
            }
        }

        this.draws.clear();
        float topY = (float) (bottomY - camY);
        this.maxQuads = 0;
        for (TileKey key : selection.draw()) {
            Tile<B> tile = this.tiles.get(key);
            // Tiles still building are skipped; the selector was given ready() to plan around
            // them.
            if (tile == null || !tile.ready) {
                continue;
            }
            tile.used = this.frame;
            if (tile.quads == 0) {
                continue; // Empty tiles were cached to stop the resubmits; they cost nothing to draw.
            }

            int span = this.sky.tileSize(key.level());
            float rx = (float) ((double) key.x() * span - fieldX);
            float rz = (float) ((double) key.z() * span - fieldZ);
            // Distance from the camera to the tile centre, used only for gas ordering.
            double distance = Math.hypot(rx + span * 0.5, rz + span * 0.5);
            this.draws.add(new Draw<>(tile.buffer, tile.quads, rx, topY, rz,
                    tile.layerStarts, tile.layerYs, distance));
            this.maxQuads = Math.max(this.maxQuads, tile.quads);
        }

        // Gas tiles blend without depth writes, so they are drawn back to front.
        if (this.sky.gas()) {
            // Farthest first.
            this.draws.sort(Comparator.<Draw<B>>comparingDouble(Draw::distance).reversed());
        }

        // Gas shader inputs: eye height above the cloud bottom, and wrapped phases.
        this.eyeHeight = (float) (camY - bottomY);
        // Floor-based wrap keeps the phase in [0, 24576) even for negative positions: -100 becomes
        // 24476.
        this.gasX = (float) (fieldX - Math.floor(fieldX / GAS_WRAP) * GAS_WRAP);
        this.gasZ = (float) (fieldZ - Math.floor(fieldZ / GAS_WRAP) * GAS_WRAP);
        this.gasTime = (float) ((gameTick % GAS_TIME_WRAP + partialTick) / 20.0);

        // Eviction runs every 60 frames, not every frame.
        if (this.frame % 60 == 0) {
            this.evict();
        }
    }

    // A tile counts as ready once its mesh is uploaded, empty or not.
    private boolean ready(TileKey key) {
        Tile<B> tile = this.tiles.get(key);
        return tile != null && tile.ready;
    }

    private void submit(TileKey key) {
        // Captured now so a reset during the build marks this result stale instead of attaching it
        // to the new sky.
        Sky meshing = this.sky;
        int gen = this.generation;
        this.inFlight.incrementAndGet();
        WORKERS.execute(() -> {
            try {
                Geometry mesh = meshing.mesh(key);
                int[] layerStarts = null;
                float[] layerYs = null;
                if (mesh instanceof GasMesher.Puffs stratified) {
                    // One extra start holding the total quad count, so layer i spans starts[i] to
                    // starts[i + 1].
                    layerStarts = new int[stratified.layers() + 1];
                    layerYs = new float[stratified.layers()];
                    for (int i = 0; i < stratified.layers(); i++) {
                        layerStarts[i] = stratified.layerStart(i);
                        layerYs[i] = stratified.layerY(i);
                    }
                    layerStarts[stratified.layers()] = stratified.quads();
                }
                // Empty meshes still post a result with null data, so the tile becomes ready with
                // 0 quads and is never resubmitted.
                this.built.add(new Built(gen, key, mesh.isEmpty() ? null : mesh.toBuffer(), mesh.quads(),
                        layerStarts, layerYs));
            } catch (Throwable e) {
                LOGGER.error("Could not build cloud tile {}", key, e);
                // A failed build also posts an empty result; the tile turns ready and is not
                // retried, and inFlight still drops in finally.
                this.built.add(new Built(gen, key, null, 0, null, null));
            } finally {
                this.inFlight.decrementAndGet();
            }
        });
    }

    private void upload() {
        long budget = UPLOAD_BYTES_PER_FRAME;
        // Peek first so an entry that doesn't fit the budget stays at the head of the queue.
        for (Built done; (done = this.built.peek()) != null; ) {
            if (done.generation() != this.generation) {
                this.built.poll();
                continue; // Built before a reset - drop it.
            }

            long size = done.data() == null ? 0 : done.data().remaining();
            // The first entry of a frame always goes through, even if larger than the whole
            // budget; otherwise it would block the queue forever.
            if (size > budget && budget < UPLOAD_BYTES_PER_FRAME) {
                return; // Out of budget - keep FIFO order and pick up the rest next frame.
            }
            this.built.poll();
            budget -= size;

            Tile<B> tile = this.tiles.get(done.key());
            if (tile == null) {
                continue; // Evicted while the worker ran.
            }
            // The old buffer is closed before being replaced so a rebuilt tile never leaks its
            // previous mesh.
            if (tile.buffer != null) {
                this.gpu.close(tile.buffer);
                tile.buffer = null;
            }
            if (done.data() != null) {
                // Four vertices per quad.
                tile.buffer = this.gpu.upload("Obtenia cloud tile " + done.key(), done.data(), 4 * done.quads());
            }
            tile.quads = done.quads();
            tile.layerStarts = done.layerStarts();
            tile.layerYs = done.layerYs();
            tile.ready = true;
        }
    }

    private void evict() {
        Iterator<Map.Entry<TileKey, Tile<B>>> entries = this.tiles.entrySet().iterator();
        while (entries.hasNext()) {
            Tile<B> tile = entries.next().getValue();
            // A tile still queued but not built is kept, so its key isn't recreated and submitted
            // twice while the first build is in flight.
            if (this.frame - tile.used > EVICT_AFTER_FRAMES && (tile.ready || !tile.queued)) {
                if (tile.buffer != null) {
                    this.gpu.close(tile.buffer);
                }
                entries.remove();
            }
        }
    }

    private void reset() {
        // Results tagged with the old generation are discarded on arrival.
        this.generation++;
        for (Tile<B> tile : this.tiles.values()) {
            if (tile.buffer != null) {
                this.gpu.close(tile.buffer);
            }
        }
        this.tiles.clear();
        this.draws.clear();
    }

    public void close() {
        this.reset();
        this.sky = null;
    }

    /**
     * Visits the draw's quad ranges, one per layer, starting with the layer farthest from the
     * eye height and ending with the nearest; ranges adjacent in the buffer are merged into one
     * call. Draws without layers go whole.
     */
    public void forEachRange(Draw<B> draw, RangeConsumer consumer) {
        if (draw.layerYs() == null) {
            consumer.draw(0, draw.quads());
            return;
        }

        int[] starts = draw.layerStarts();
        float[] ys = draw.layerYs();
        int lo = 0;
        int hi = ys.length - 1;
        int runStart = 0;
        int runEnd = 0;
        // Takes layers from both ends, whichever is farther from the eye; ties take the lower end.
        // With ys {0, 10, 20} and eye 15, the order is 0, 1, 2. This assumes layerYs ascend.
        while (lo <= hi) {
            int layer;
            if (this.eyeHeight - ys[lo] >= ys[hi] - this.eyeHeight) {
                layer = lo++;
            } else {
                layer = hi--;
            }
            int rangeStart = starts[layer];
            int rangeEnd = starts[layer + 1];
            // The layer doesn't continue the current run, so the run is flushed and a new one
            // begins.
            if (rangeStart != runEnd) {
                if (runEnd > runStart) {
                    consumer.draw(runStart, runEnd - runStart);
                }
                runStart = rangeStart;
            }
            runEnd = rangeEnd;
        }
        if (runEnd > runStart) {
            consumer.draw(runStart, runEnd - runStart);
        }
    }

    public List<Draw<B>> draws() {
        return this.draws;
    }

    public int maxQuads() {
        return this.maxQuads;
    }

    // Per-frame gas shader inputs.
    public boolean gas() {
        return this.sky != null && this.sky.gas();
    }

    public float gasX() {
        return this.gasX;
    }

    public float gasZ() {
        return this.gasZ;
    }

    public float gasTime() {
        return this.gasTime;
    }

    public float eyeHeight() {
        return this.eyeHeight;
    }

    /** Total quads this frame (debug readout). */
    public long drawnQuads() {
        long total = 0;
        for (Draw<B> drawn : this.draws) {
            total += drawn.quads();
        }
        return total;
    }

    /** True while required tiles are still waiting, building or awaiting upload. */
    public boolean busy() {
        // Covers all three stages: not yet submitted, building on a worker, or built and waiting
        // for upload budget.
        return this.waiting > 0 || this.inFlight.get() > 0 || !this.built.isEmpty();
    }
}
