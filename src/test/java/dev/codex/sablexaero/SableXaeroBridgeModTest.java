/*
 * Checks that constructing SableXaeroBridgeMod leaves no trace on a dedicated server, and that on
 * the client it registers one client config named sable_xaero_bridge-client.toml, a screen factory
 * that builds SableXaeroConfigScreen, and a game-bus tick listener. Both halves share one
 * world-map handler, so the tick posted after the server-side construction must leave its renderer
 * list empty. Only then does the client half's tick show that exactly one renderer is installed,
 * which means the server instance added no listener of its own.
 */
package dev.codex.sablexaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.codex.sablexaero.client.config.SableXaeroConfigScreen;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import xaero.map.WorldMap;
import xaero.map.element.MapElementRenderHandler;

class SableXaeroBridgeModTest {
    @Test
    void registersTheClientConfigScreenAndListenersOnlyOnTheClient() {
        // The world map is marked loaded first, so the missing renderers on the server side can
        // only come from the dedicated-server side, not from a missing map.
        ModList.get().setLoaded("xaeroworldmap");
        WorldMap.mapElementRenderHandler = new MapElementRenderHandler();

        // The tick is posted right after the server-side construction, so any listener it had
        // registered would already run here.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        ModContainer server = new ModContainer(SableXaeroBridgeMod.MOD_ID);
        new SableXaeroBridgeMod(server);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(server.getConfigs().isEmpty());
        assertTrue(server.getCustomExtension(IConfigScreenFactory.class).isEmpty());
        assertTrue(WorldMap.mapElementRenderHandler.getRenderers().isEmpty());

        FMLEnvironment.dist = Dist.CLIENT;
        ModContainer client = new ModContainer(SableXaeroBridgeMod.MOD_ID);
        new SableXaeroBridgeMod(client);
        assertEquals(1, client.getConfigs().size());
        ModConfig config = client.getConfigs().getFirst();
        assertEquals(ModConfig.Type.CLIENT, config.getType());
        assertEquals("sable_xaero_bridge-client.toml", config.getFileName());
        IConfigScreenFactory factory = client.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(SableXaeroConfigScreen.class, factory.createScreen(client, null));
        // The game-bus tick listener is what installs the world-map renderer.
        Minecraft.getInstance().paused = false;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(1, WorldMap.mapElementRenderHandler.getRenderers().size());
    }
}
