/*
 * Registers the client event listeners once and drives overlay upkeep from them. On each unpaused
 * client tick it tries to install the world map and minimap renderers, then refreshes cached
 * overlays for the current level. Chunk loads and unloads on a client level mark overlays dirty,
 * and unloading a client level clears the caches. Renderer installers are looked up by class name
 * and called reflectively, so either Xaero mod can be absent. The handle each installer returns is
 * stored and handed back to it on the next tick.
 */
package dev.codex.sablexaero.client;

import dev.codex.sablexaero.client.render.SubLevelMapCollector;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class SableXaeroClient {
    /**
     * Guards init so that repeated calls do not register each listener a second time.
     */
    private static boolean initialized;
    /**
     * Result of the last successful installIfNeeded call for each map. It is fed back into the
     * next call and stays unchanged when a call fails.
     */
    private static Object installedWorldMapHandler;
    private static Object installedMinimapHandler;

    private SableXaeroClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        NeoForge.EVENT_BUS.addListener(SableXaeroClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SableXaeroClient::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(SableXaeroClient::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(SableXaeroClient::onLevelUnload);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // While the game is paused, both installation and the overlay refresh are skipped.
        if (minecraft.isPaused()) {
            return;
        }

        installWorldMapRenderer();
        installMinimapRenderer();
        SubLevelMapCollector.updateCachedOverlays(minecraft.level);
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        // Chunk events can also come from non-client levels, so only client chunks mark the
        // overlay dirty.
        if (event.getLevel() instanceof ClientLevel) {
            SubLevelMapCollector.markOverlayDirty();
        }
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel) {
            SubLevelMapCollector.markOverlayDirty();
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel) {
            SubLevelMapCollector.clearCaches();
        }
    }

    private static void installWorldMapRenderer() {
        if (isModLoaded("xaeroworldmap")) {
            installedWorldMapHandler = invokeInstaller(
                    "dev.codex.sablexaero.client.render.worldmap.WorldMapSubLevelFootprintRenderer",
                    installedWorldMapHandler
            );
        }
    }

    private static void installMinimapRenderer() {
        if (isModLoaded("xaerominimap")) {
            installedMinimapHandler = invokeInstaller(
                    "dev.codex.sablexaero.client.render.minimap.MinimapSubLevelFootprintRenderer",
                    installedMinimapHandler
            );
        }
    }

    private static boolean isModLoaded(String modId) {
        try {
            // If the mod list cannot be queried, the Xaero mod is treated as not loaded, and no
            // install is attempted this tick.
            return ModList.get().isLoaded(modId);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static Object invokeInstaller(String className, Object installedHandler) {
        try {
            Class<?> installerClass = Class.forName(className);
            return installerClass.getMethod("installIfNeeded", Object.class).invoke(null, installedHandler);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return installedHandler;
        }
    }
}
