// Stand-in for Minecraft's texture filter mode.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST
}
