// Stand-in for Mod Menu's entrypoint type (the "modmenu" entrypoint).
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
