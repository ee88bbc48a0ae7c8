/*
 * Sets up the client side when called reflectively from the mod entry point. It registers the
 * client config spec, a config reload listener and a config screen factory, then starts the tick
 * and chunk listeners. When this mod's config is reloaded from disk, the cached sub-level data is
 * cleared so it is rebuilt from the new values.
 */
package dev.codex.sablexaero.client;

import dev.codex.sablexaero.SableXaeroBridgeMod;
import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
import dev.codex.sablexaero.client.config.SableXaeroConfigScreen;
import dev.codex.sablexaero.client.render.SubLevelMapCollector;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class SableXaeroClientBootstrap {
    private SableXaeroClientBootstrap() {
    }

    public static void init(ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.CLIENT, SableXaeroClientConfig.SPEC);
        modContainer.getEventBus().addListener(SableXaeroClientBootstrap::onConfigReloading);
        // The config screen is built fresh for each request, with the calling screen passed in as
        // its parent.
        modContainer.registerExtensionPoint(
                IConfigScreenFactory.class,
                (container, parent) -> new SableXaeroConfigScreen(parent)
        );
        SableXaeroClient.init();
    }

    private static void onConfigReloading(ModConfigEvent.Reloading event) {
        // Only reloads of this mod's own config clear the collector caches.
        if (SableXaeroBridgeMod.MOD_ID.equals(event.getConfig().getModId())) {
            SubLevelMapCollector.clearCaches();
        }
    }
}
