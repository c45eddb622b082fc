// Stand-in for Minecraft's game options: the settings screen only passes them on.
package net.minecraft.client;

/**
 * Holds no settings, unlike Minecraft's options class.
 */
public class Options {
}
