package dev.obtenia.fabric;

import dev.obtenia.client.ObteniaClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric loader entry point. All logic lives in {@link ObteniaClient}. */
public final class ObteniaFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Runs once at client start; ObteniaClient receives Fabric's config directory as its
        // input.
        ObteniaClient.init(FabricLoader.getInstance().getConfigDir());
    }
}
