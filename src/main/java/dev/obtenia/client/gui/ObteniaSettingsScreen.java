/*
 * Builds a two-column options screen whose widgets write straight into the shared config object
 * from ObteniaClient.config() as they change, not only when Done is pressed. The style button
 * steps through every CloudStyle and wraps, the shapes button flips a boolean, and six sliders
 * each map a whole-number range onto one config setter. Nothing reaches disk until the screen is
 * removed, when removed() saves the config once.
 */
package dev.obtenia.client.gui;

import dev.obtenia.client.ObteniaClient;
import dev.obtenia.config.ObteniaConfig;
import dev.obtenia.core.CloudStyle;

import java.util.function.IntConsumer;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** Obtenia's settings, opened from Mod Menu. Done saves them; the next frame renders with them. */
public final class ObteniaSettingsScreen extends OptionsSubScreen {

    public ObteniaSettingsScreen(Screen parent, Options options) {
        super(parent, options, Component.translatable("obtenia.options.title"));
    }

    @Override
    protected void addOptions() {
        ObteniaConfig config = ObteniaClient.config();
        // Two columns of widgets, a row every 24 pixels, as vanilla lays out its options.
        int left = this.width / 2 - 155;
        // Buttons are 150 wide, so the right column starts 10 pixels past the left one's end, and
        // with left at width/2 - 155 the pair spans 310 pixels centred on the screen.
        int right = left + 160;
        int top = this.height / 6;
        this.addRenderableWidget(Button.builder(styleMessage(config.style()), button -> {
            CloudStyle[] styles = CloudStyle.values();
            // Adding one to the ordinal modulo the count wraps the last style back to the first;
            // the settings test shows one press taking rounded to realistic.
            config.setStyle(styles[(config.style().ordinal() + 1) % styles.length]);
            button.setMessage(styleMessage(config.style()));
        }).bounds(left, top, 150, 20).build());
        this.addRenderableWidget(Button.builder(shapesMessage(config.shapesWithClouds()), button -> {
            config.setShapesWithClouds(!config.shapesWithClouds());
            button.setMessage(shapesMessage(config.shapesWithClouds()));
        }).bounds(right, top, 150, 20).build());
        // The range starts at 0 because the config reads a height of 0 as keeping vanilla's.
        this.addRenderableWidget(new Slider(left, top + 24, "obtenia.options.height", 0, 320, config.height(),
                config::setHeight));
        this.addRenderableWidget(new Slider(right, top + 24, "obtenia.options.thickness", 1, 32, config.thickness(),
                config::setThickness));
        // Radius is a float in the config but this slider is whole-number: a saved 3.5 is shown as
        // Math.round(3.5f) = 4, and moving the slider writes back an int widened to float.
        this.addRenderableWidget(new Slider(left, top + 48, "obtenia.options.radius", 0, 6, Math.round(config.radius()),
                config::setRadius));
        this.addRenderableWidget(new Slider(right, top + 48, "obtenia.options.coverage", 0, 100, config.coverage(),
                config::setCoverage));
        this.addRenderableWidget(new Slider(left, top + 72, "obtenia.options.opacity", 0, 100, config.opacity(),
                config::setOpacity));
        this.addRenderableWidget(new Slider(right, top + 72, "obtenia.options.speed", 0, 400, config.speed(),
                config::setSpeed));
    }

    /** Leaving the screen, by Done or otherwise, saves the settings. */
    @Override
    public void removed() {
        ObteniaClient.saveConfig();
    }

    private static Component styleMessage(CloudStyle style) {
        return Component.translatable("obtenia.options.style", style.id());
    }

    private static Component shapesMessage(boolean on) {
        return Component.translatable("obtenia.options.shapes_with_clouds",
                Component.translatable(on ? "obtenia.options.on" : "obtenia.options.off"));
    }

    /** A whole-number setting from {@code min} to {@code max}. */
    private static final class Slider extends AbstractSliderButton {
        /**
         * Translation key, used both at construction and by updateMessage with the current number
         * as its argument.
         */
        private final String key;
        private final int min;
        private final int max;
        private final IntConsumer setter;

        /**
         * Callers must pass max > min, or the fraction below divides by zero; for example a speed
         * of 100 on 0..400 starts the slider at 0.25.
         */
        Slider(int x, int y, String key, int min, int max, int current, IntConsumer setter) {
            super(x, y, 150, 20, Component.translatable(key, current), (current - min) / (double) (max - min));
            this.key = key;
            this.min = min;
            this.max = max;
            this.setter = setter;
        }

        private int current() {
            // Maps the slider's 0..1 fraction back onto min..max with rounding, so 0.75 on the
            // speed slider gives 0 + round(0.75 * 400) = 300.
            return this.min + (int) Math.round(this.value * (this.max - this.min));
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.translatable(this.key, this.current()));
        }

        @Override
        protected void applyValue() {
            // Hands the rounded value to the setter, so the config only ever receives whole
            // numbers within min..max.
            this.setter.accept(this.current());
        }
    }
}
