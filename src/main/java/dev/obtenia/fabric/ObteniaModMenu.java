package dev.obtenia.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.obtenia.client.gui.ObteniaSettingsScreen;

import net.minecraft.client.Minecraft;

/**
 * ModMenu entry point — opens Obtenia's settings screen from the mod list.
 */
public final class ObteniaModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Runs each time the mod list opens the screen, so options come from the running client
        // then.
        return parent -> new ObteniaSettingsScreen(parent, Minecraft.getInstance().options);
    }
}
