// Stand-in for Minecraft's client start with Fabric Loader: the game folder, the mod's client
// entrypoints, the cloud texture from a PNG, Mod Menu's settings screen driven from standard input,
// and cloud frames until the mod is idle; it prints what each part computed.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.obtenia.client.ObteniaClient;
import dev.obtenia.client.render.ObteniaClouds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's main, which opens the game window and runs its loop, this one parses its own
 * flags, drives the cloud renderer and the settings screen directly, and prints what it saw.
 */
public final class Main {
    private static final String USAGE = "Options: --gameDir DIR, --clouds PNG, --frames N, --camera X,Y,Z,"
            + " --height Y, --color AARRGGBB, --range CHUNKS, --oit, --settings, --calls";

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException(args[i] + "? " + USAGE);
            }
            boolean flag = i + 1 == args.length || args[i + 1].startsWith("--");
            options.put(args[i].substring(2), flag ? "" : args[++i]);
        }
        Minecraft minecraft = launch(Path.of(options.getOrDefault("gameDir", "run")));
        if (options.containsKey("clouds")) {
            minecraft.cloudRenderer.loadTexture(Path.of(options.get("clouds")));
        }
        if (options.containsKey("settings")) {
            openSettings(minecraft, new BufferedReader(new InputStreamReader(System.in)), System.out);
        }

        String[] camera = options.getOrDefault("camera", "0,100,0").split(",");
        Frames frames = renderUntilIdle(minecraft,
                new Vec3(Double.parseDouble(camera[0]), Double.parseDouble(camera[1]), Double.parseDouble(camera[2])),
                Float.parseFloat(options.getOrDefault("height", "192")),
                Integer.parseUnsignedInt(options.getOrDefault("color", "FFFFFFFF"), 16),
                Integer.parseInt(options.getOrDefault("range", "8")),
                options.containsKey("oit"), Integer.parseInt(options.getOrDefault("frames", "300")));

        ObteniaClouds clouds = ObteniaClouds.get();
        System.out.println("Style: " + ObteniaClient.config().style().id());
        System.out.println("Frames rendered: " + frames.count());
        System.out.println("Obtenia: tiles " + clouds.drawnTiles() + ", quads " + clouds.drawnQuads()
                + ", busy " + clouds.busy());
        for (RenderPass pass : frames.last()) {
            System.out.println("Pass " + pass);
            if (options.containsKey("calls")) {
                pass.calls().forEach(call -> System.out.println("  " + call));
            }
        }
        CloudRenderer.Prepared prepared = minecraft.cloudRenderer.prepared;
        if (prepared != null) {
            System.out.printf(Locale.ROOT, "Vanilla prepare received: color %08X (alpha %d), height %.2f,"
                    + " game time %d, partial tick %.3f; vanilla render calls %d%n", prepared.color(),
                    ARGB.alpha(prepared.color()), prepared.height(), prepared.gameTime(), prepared.partialTicks(),
                    minecraft.cloudRenderer.vanillaRenders);
        }
        System.out.println("GPU buffers created: " + RenderSystem.getDevice().createdBuffers());
        minecraft.cloudRenderer.close();
        System.out.println("After close, GPU buffers still open: " + RenderSystem.getDevice().openBuffers());
    }

    /** The start as far as the mod's client entrypoints: the game, then Fabric Loader's part. */
    public static Minecraft launch(Path gameDir) throws IOException {
        Minecraft minecraft = new Minecraft(gameDir);
        FabricLoader.launch(gameDir);
        return minecraft;
    }

    public record Frames(int count, List<RenderPass> last) {
    }

    /** Renders frames until the mod has no tile waiting, or {@code maxFrames} have been drawn. */
    public static Frames renderUntilIdle(Minecraft minecraft, Vec3 camera, float height, int color, int range,
            boolean oit, int maxFrames) {
        List<RenderPass> last;
        int count = 0;
        // Frames run back to back with a 10 ms sleep between them rather than on the game's render
        // loop; the do-while draws at least one frame, then stops once the mod reports nothing
        // busy or maxFrames is reached.
        do {
            if (count > 0) {
                pause();
            }
            last = minecraft.renderClouds(camera, height, color, range, oit);
            count++;
        } while (ObteniaClouds.get().busy() && count < maxFrames);
        return new Frames(count, last);
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens the mod's settings as Mod Menu does, from its mod list, and takes the player's actions as
     * lines: {@code press LABEL} presses a button, {@code set LABEL POSITION} drags a slider to a
     * position from 0 to 1; a label matches the start of a widget's text. Ends when the screen closes.
     */
    public static void openSettings(Minecraft minecraft, BufferedReader input, PrintStream out) throws IOException {
        // A blank screen stands in for Mod Menu's mod list; each modmenu entrypoint's screen
        // replaces the one before, so the last entrypoint found is the one driven, whereas Mod
        // Menu opens a mod's screen only when the player picks that mod.
        Screen modList = new Screen(Component.literal("Mods")) { };
        minecraft.setScreen(modList);
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            minecraft.setScreen(api.getModConfigScreenFactory().create(modList));
        }
        Screen settings = minecraft.screen;
        while (minecraft.screen == settings) {
            out.println("== " + settings.getTitle().getString());
            for (AbstractWidget widget : settings.children()) {
                out.println("  [" + widget.getMessage().getString() + "] at " + widget.getX() + "," + widget.getY());
            }
            out.println("Type: press LABEL | set LABEL 0..1");
            String line = input.readLine();
            if (line == null) {
                break;
            }
            String[] words = line.trim().split("\\s+");
            AbstractWidget widget = find(settings, words);
            if (widget instanceof Button button && words[0].equals("press")) {
                button.onPress();
            } else if (widget instanceof AbstractSliderButton slider && words[0].equals("set")) {
                slider.setValue(Double.parseDouble(words[words.length - 1]));
            } else {
                out.println("No such widget: " + line);
            }
        }
        out.println("Screen now: " + (minecraft.screen == null ? "none" : minecraft.screen.getTitle().getString()));
    }

    private static AbstractWidget find(Screen screen, String[] words) {
        int end = words[0].equals("set") ? words.length - 1 : words.length;
        String label = String.join(" ", List.of(words).subList(Math.min(1, end), end)).toLowerCase(Locale.ROOT);
        for (AbstractWidget widget : screen.children()) {
            if (!label.isEmpty() && widget.getMessage().getString().toLowerCase(Locale.ROOT).startsWith(label)) {
                return widget;
            }
        }
        return null;
    }
}
