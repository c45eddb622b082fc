// Stand-in for Minecraft's slider: a value from 0 to 1 that the player drags.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** What dragging the handle to {@code value} (0 to 1 along the track) does. */
    public void setValue(double value) {
        this.value = Math.max(0.0, Math.min(1.0, value));
        this.applyValue();
        this.updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
