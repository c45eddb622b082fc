/*
 * Runs the game for frames and checks what the cloud renderer does for each style: which pipelines
 * it uses, how many draws it issues, and which buffers it creates, keeps and releases. One test
 * drives CloudTiles directly with a GPU that only passes names through, to check draw order
 * without a device.
 */
package dev.obtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.obtenia.client.ObteniaClient;
import dev.obtenia.client.render.CloudTiles;
import dev.obtenia.client.render.ObteniaClouds;
import dev.obtenia.core.CloudStyle;
import dev.obtenia.core.Sky;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitStage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudRenderingTest {
    @TempDir
    Path dir;

    private Minecraft minecraft;

    /**
     * Each test stores its game here, so the renderer is closed even when the test fails partway.
     */
    @AfterEach
    void closeRenderer() {
        if (this.minecraft != null) {
            this.minecraft.cloudRenderer.close();
        }
    }

    /**
     * Counts open device buffers by label prefix, which picks out the tile buffers from the
     * others.
     */
    private static long tileBuffers() {
        return RenderSystem.getDevice().openBuffers().stream()
                .filter(buffer -> buffer.label().startsWith("Obtenia cloud tile")).count();
    }

    private Minecraft rounded() throws Exception {
        this.minecraft = TestGame.start(this.dir, "{\"style\": \"rounded\"}");
        // The texture's opaque pixels are (1,1), (2,1) and (5,5), so the rounded style has cells
        // to build tiles from.
        this.minecraft.cloudRenderer.loadTexture(TestGame.texture(this.dir, "clouds.png", 1, 1, 2, 1, 5, 5));
        return this.minecraft;
    }

    @Test
    void vanillaStyleDefersToVanillaAtTheConfiguredOpacitySpeedAndHeight() throws Exception {
        this.minecraft = TestGame.start(this.dir, "{\"style\": \"vanilla\", \"opacity\": 50, \"speed\": 200}");
        RenderPass pass = TestGame.frames(this.minecraft, false).last().get(0);
        CloudRenderer.Prepared prepared = this.minecraft.cloudRenderer.prepared;
        // 50 percent opacity turns the alpha byte into 0x80 on the white colour that frames passes
        // in.
        assertEquals(0x80FFFFFF, prepared.color());
        // The config has no height, so vanilla's 192 from frames is kept.
        assertEquals(192, prepared.height());
        assertEquals(2, prepared.gameTime()); // the first frame's tick, 1, at twice the speed
        assertEquals(1.0F, prepared.partialTicks());
        assertEquals(1, this.minecraft.cloudRenderer.vanillaRenders);
        assertTrue(pass.calls().isEmpty());
        assertFalse(ObteniaClouds.get().active());

        ObteniaClient.config().setHeight(250);
        TestGame.frames(this.minecraft, true);
        assertEquals(250, this.minecraft.cloudRenderer.prepared.height());
        // The earlier frame counts one, and the OIT frame adds three more.
        assertEquals(1 + 3, this.minecraft.cloudRenderer.vanillaRenders, "renderOit runs for each stage");
    }

    @Test
    void roundedTilesAreDrawnWithTheCloudsPipelineAndKeptBetweenFrames() throws Exception {
        rounded();
        RenderPass pass = TestGame.frames(this.minecraft, false).last().get(0);
        assertEquals(List.of("obtenia:pipeline/clouds"), pass.pipelines());
        // One indexed draw per drawn tile.
        assertEquals(ObteniaClouds.get().drawnTiles(), pass.drawIndexedCalls());
        assertTrue(ObteniaClouds.get().drawnQuads() > 0);

        int created = RenderSystem.getDevice().createdBuffers();
        // A second frame repeats the first one's calls exactly and creates no buffers, so the
        // tiles are kept rather than rebuilt.
        assertEquals(pass.calls(), TestGame.frames(this.minecraft, false).last().get(0).calls());
        assertEquals(created, RenderSystem.getDevice().createdBuffers());
        assertEquals(0, this.minecraft.cloudRenderer.vanillaRenders);
    }

    @Test
    void shapesAreDrawnFromTheirOwnCells() throws Exception {
        this.minecraft = TestGame.start(this.dir, "{\"style\": \"shapes\"}");
        RenderPass pass = TestGame.frames(this.minecraft, false).last().get(0);
        assertEquals(List.of("obtenia:pipeline/clouds"), pass.pipelines());
        assertTrue(pass.drawIndexedCalls() > 0);
    }

    @Test
    void realisticTilesDrawBackToFrontAndLayersFarthestFirst() throws Exception {
        // The fake GPU returns each tile's name as its buffer handle and frees nothing, so tiles
        // can be built without a device.
        CloudTiles<String> tiles = new CloudTiles<>(new CloudTiles.Gpu<>() {
            @Override
            public String upload(String name, ByteBuffer data, int vertexCount) {
                return name;
            }

            @Override
            public void close(String buffer) {
            }
        });
        Sky.Settings realistic = new Sky.Settings(CloudStyle.REALISTIC, 4, 2, 60, false);
        do {
            // Prepare is called repeatedly, with short sleeps, until busy() reports false; the
            // seventh argument is the eye height, 300 here.
            tiles.prepare(realistic, null, null, 0, 0, 0, 300, 0, 192, 4, 0, 0, 100);
            Thread.sleep(5);
        } while (tiles.busy());
        assertTrue(tiles.draws().size() > 1);
        for (int i = 1; i < tiles.draws().size(); i++) {
            // Each draw is no nearer than the one before it, so the farthest tiles come first.
            assertTrue(tiles.draws().get(i - 1).distance() >= tiles.draws().get(i).distance());
        }

        // The offsets {0, 3, 6, 10} split the tile into three layers of 3, 3 and 4 vertices, lying
        // at heights 0, 8 and 16.
        CloudTiles.Draw<String> layered = new CloudTiles.Draw<>("tile", 10, 0, 0, 0, new int[] {0, 3, 6, 10},
                new float[] {0, 8, 16}, 0);
        double[] eyes = {300, 100, 200}; // above the layers, below them, level with the middle one
        List<List<List<Integer>>> ranges = new ArrayList<>();
        for (double eye : eyes) {
            tiles.prepare(realistic, null, null, 0, 0, 0, eye, 0, 192, 4, 0, 0, 100);
            List<List<Integer>> calls = new ArrayList<>();
            tiles.forEachRange(layered, (first, count) -> calls.add(List.of(first, count)));
            ranges.add(calls);
        }
        // Above all three layers, the bottom-first order is contiguous, so it merges into one
        // range (0, 10). Below them the order is top, middle, bottom. Level with the middle layer,
        // the bottom and top layers are both 8 away and come first, and the middle layer comes
        // last.
        assertEquals(List.of(List.of(List.of(0, 10)), List.of(List.of(6, 4), List.of(3, 3), List.of(0, 3)),
                List.of(List.of(0, 3), List.of(6, 4), List.of(3, 3))), ranges);
        tiles.close();
    }

    @Test
    void changedSettingsOrTextureRebuildTheTiles() throws Exception {
        rounded();
        TestGame.frames(this.minecraft, false);
        int created = RenderSystem.getDevice().createdBuffers();
        ObteniaClient.config().setThickness(8);
        TestGame.frames(this.minecraft, false);
        // A new thickness changes the meshes, so new buffers are created.
        assertTrue(RenderSystem.getDevice().createdBuffers() > created, "thickness");

        created = RenderSystem.getDevice().createdBuffers();
        // A different texture changes the cells, so the tiles are rebuilt as well.
        this.minecraft.cloudRenderer.loadTexture(TestGame.texture(this.dir, "other.png", 3, 3));
        TestGame.frames(this.minecraft, false);
        assertTrue(RenderSystem.getDevice().createdBuffers() > created, "texture");
    }

    @Test
    void oitDrawsEachStageWithItsPipelineAfterTheDepthBlit() throws Exception {
        rounded();
        List<RenderPass> passes = TestGame.frames(this.minecraft, true).last();
        // With OIT there is one pass for each OitStage, in declaration order.
        assertEquals(3, passes.size());
        for (int i = 0; i < passes.size(); i++) {
            RenderPass pass = passes.get(i);
            String stage = OitStage.values()[i].name().toLowerCase(Locale.ROOT);
            assertEquals("minecraft:pipeline/obtenia_clouds/" + stage, pass.pipelines().get(pass.pipelines().size() - 1));
            assertTrue(pass.drawIndexedCalls() > 0);
            assertTrue(pass.isClosed());
        }
        // Only the first pass opens with the depth blit, a three-vertex draw sampling the main
        // depth; the second pass is checked not to repeat it.
        assertEquals(List.of("setPipeline minecraft:pipeline/blit_depth_during_depth_bounds",
                "setUniform InSampler Main depth", "draw 3 0"), passes.get(0).calls().subList(0, 3));
        assertFalse(passes.get(1).calls().contains("draw 3 0"));
    }

    @Test
    void closeReleasesEveryTileBuffer() throws Exception {
        rounded();
        TestGame.frames(this.minecraft, false);
        assertTrue(tileBuffers() > 0);
        this.minecraft.cloudRenderer.close();
        assertEquals(0, tileBuffers());
        assertFalse(ObteniaClouds.get().active());
    }
}
