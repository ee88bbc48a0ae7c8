/*
 * Drives the client tick through the test world and checks that sub-level renderers are added to
 * the world map and minimap element handlers only while the game is unpaused and only for mods
 * marked as loaded. The whole scenario runs as one sequence over shared global state: the mod
 * list, `WorldMap.mapElementRenderHandler`, `XaeroMinimap.instance` and the pause flag. Each step
 * therefore depends on what the step before it left behind.
 */
package dev.codex.sablexaero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.codex.sablexaero.TestWorld;
import dev.codex.sablexaero.client.render.SubLevelMapCollector;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.map.WorldMap;
import xaero.map.element.MapElementRenderHandler;
import xaero.minimap.XaeroMinimap;

class SableXaeroClientTest {
    @TempDir
    Path configDirectory;

    @Test
    void unpausedTicksInstallEachRendererOncePerHandlerAndRefreshTheOverlays() {
        TestWorld.startClient(this.configDirectory);
        ClientLevel level = TestWorld.level();
        // One sub-level of two planks cells is enough for collection to produce exactly one
        // overlay.
        TestWorld.fill(TestWorld.subLevel(level, "Ship", 0, 64, 0, new Quaterniond()), 0, 0, 0, 1, 0, 0, TestWorld.PLANKS);
        ModList.get().setLoaded("xaeroworldmap", "xaerominimap");
        MapElementRenderHandler worldMap = new MapElementRenderHandler();
        WorldMap.mapElementRenderHandler = worldMap;

        // While paused, a tick installs no renderer and collects no overlay.
        Minecraft.getInstance().paused = true;
        TestWorld.tick(level, 1);
        assertTrue(worldMap.getRenderers().isEmpty());
        assertTrue(SubLevelMapCollector.cachedOverlays().isEmpty());

        // The minimap isn't up yet: the world map gets its renderer, the minimap one comes later.
        Minecraft.getInstance().paused = false;
        // Three unpaused ticks still leave a single world map renderer, so repeated ticks never
        // register a duplicate.
        TestWorld.tick(level, 3);
        assertEquals(1, worldMap.getRenderers().size());
        assertEquals(1, SubLevelMapCollector.cachedOverlays().size());
        MinimapElementMapRendererHandler minimap = new MinimapElementMapRendererHandler();
        XaeroMinimap.instance = new XaeroMinimap(new MinimapFBORenderer(minimap));
        TestWorld.tick(level, 2);
        assertEquals(1, minimap.getRenderers().size());
        // Installing the minimap does not add a second renderer to the world map handler.
        assertEquals(1, worldMap.getRenderers().size());

        // A new handler object gets its own renderer, so installation is remembered per handler
        // instance, not once per session.
        MapElementRenderHandler reopenedWorldMap = new MapElementRenderHandler();
        WorldMap.mapElementRenderHandler = reopenedWorldMap;
        TestWorld.tick(level, 1);
        assertEquals(1, reopenedWorldMap.getRenderers().size());

        // Declaring only the world map id as loaded leaves the minimap mod unloaded, so the new
        // minimap handler stays empty.
        ModList.get().setLoaded("xaeroworldmap");
        MinimapElementMapRendererHandler minimapOfAnUnloadedMod = new MinimapElementMapRendererHandler();
        XaeroMinimap.instance = new XaeroMinimap(new MinimapFBORenderer(minimapOfAnUnloadedMod));
        TestWorld.tick(level, 1);
        assertTrue(minimapOfAnUnloadedMod.getRenderers().isEmpty());
    }
}
