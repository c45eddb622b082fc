/*
 * Plays scripted input into the settings screen through Main.openSettings and checks what it does.
 * The first test looks at the saved file, the screen shown afterwards and the next frame's
 * pipeline; the second checks that the layout keeps widgets apart.
 */
package dev.obtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsScreenTest {
    @TempDir
    Path dir;

    @Test
    void modMenuScreenChangesSavesAndReturnsToItsParent() throws Exception {
        Minecraft minecraft = TestGame.start(this.dir, "{\"style\": \"rounded\"}");
        try {
            // One press moves the style on from rounded, the Speed slider is set to the 0.75
            // fraction, and Done leaves the screen, which triggers the save.
            Main.openSettings(minecraft, new BufferedReader(new StringReader("press Style\nset Speed 0.75\npress Done\n")),
                    new PrintStream(OutputStream.nullOutputStream()));
            // Leaving returns to the screen that opened the settings, titled Mods.
            assertEquals("Mods", minecraft.screen.getTitle().getString());

            JsonObject saved = JsonParser.parseString(Files.readString(this.dir.resolve("config/obtenia.json")))
                    .getAsJsonObject();
            assertEquals("realistic", saved.get("style").getAsString());
            // Slider.current maps 0.75 on the 0..400 range to 300.
            assertEquals(300, saved.get("speed").getAsInt());
            // The new style is already in use on the next frame.
            assertEquals(List.of("obtenia:pipeline/gas"), TestGame.frames(minecraft, false).last().get(0).pipelines());
            assertEquals(100, saved.get("opacity").getAsInt(), "untouched settings keep their values");
        } finally {
            minecraft.cloudRenderer.close();
        }
    }

    @Test
    void noTwoWidgetsOverlap() throws Exception {
        Minecraft minecraft = TestGame.start(this.dir, "{}");
        Main.openSettings(minecraft, new BufferedReader(new StringReader("")), new PrintStream(OutputStream.nullOutputStream()));
        List<AbstractWidget> widgets = minecraft.screen.children();
        // Eight widgets come from addOptions and one more belongs to the screen, for nine in
        // total.
        assertEquals(9, widgets.size());
        for (AbstractWidget a : widgets) {
            for (AbstractWidget b : widgets) {
                // Rectangles overlap only when both axis intervals overlap strictly, so widgets
                // that merely share an edge pass.
                assertFalse(a != b && a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
                        && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight(),
                        a.getMessage().getString() + " overlaps " + b.getMessage().getString());
            }
        }
    }
}
