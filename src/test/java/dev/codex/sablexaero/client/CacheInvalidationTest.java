/*
 * Checks when SubLevelMapCollector replaces or empties its cached overlay list. Each test starts
 * the mod with a fresh config in a temporary folder and builds a level holding one sub-level,
 * "Ship", with a single oak-planks block at world 0 64 0. It then ticks once, so exactly one
 * overlay is cached. Whether a tick rebuilt the list is read from the identity of the list that
 * cachedOverlays returns. Chunk events matter only for the client level, unloading the client
 * level or reloading this mod's own config empties the cache, and surface settings empty it at
 * once while display settings keep it.
 */
package dev.codex.sablexaero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.codex.sablexaero.TestWorld;
import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
import dev.codex.sablexaero.client.render.SubLevelMapCollector;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Quaterniond;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheInvalidationTest {
    @TempDir
    Path configDirectory;
    private ModContainer container;
    private ClientLevel level;

    @BeforeEach
    void start() {
        this.container = TestWorld.startClient(this.configDirectory);
        this.level = TestWorld.level();
        TestWorld.fill(TestWorld.subLevel(this.level, "Ship", 0, 64, 0, new Quaterniond()), 0, 0, 0, 0, 0, 0, TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);
    }

    @Test
    void chunkChangesOfTheClientLevelMarkTheOverlaysDirty() {
        // Without the performance cache a dirty overlay is collected at once, a clean one after 40 ticks.
        SableXaeroClientConfig.setPerformanceCache(false);
        // The performance cache is off, and a 40-tick refresh interval means the single ticks
        // below never reach a timed refresh, so a new list can only come from a dirty mark.
        SableXaeroClientConfig.setOverlayUpdateIntervalTicks(40);
        TestWorld.tick(this.level, 1);
        // The list that the previous tick built; the checks below compare identity with it, not
        // contents.
        List<SubLevelMapCollector.SubLevelOverlay> collected = SubLevelMapCollector.cachedOverlays();
        // Chunk events for a different level must not mark the overlays dirty, so the tick that
        // follows keeps the same list.
        for (Event otherLevelsChunk : List.of(new ChunkEvent.Load(new Level()), new ChunkEvent.Unload(new Level()))) {
            NeoForge.EVENT_BUS.post(otherLevelsChunk);
            TestWorld.tick(this.level, 1);
            assertSame(collected, SubLevelMapCollector.cachedOverlays());
        }
        for (Event clientChunk : List.of(new ChunkEvent.Load(this.level), new ChunkEvent.Unload(this.level))) {
            NeoForge.EVENT_BUS.post(clientChunk);
            TestWorld.tick(this.level, 1);
            assertNotSame(collected, SubLevelMapCollector.cachedOverlays());
            // Moving the reference on makes the unload check compare against the list built after
            // the load, not the first one.
            collected = SubLevelMapCollector.cachedOverlays();
        }
    }

    @Test
    void unloadingTheClientLevelOrReloadingThisModsConfigClearsTheCaches() {
        // Unloading some other level leaves the single cached overlay in place.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(new Level()));
        assertEquals(1, SubLevelMapCollector.cachedOverlays().size());
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(this.level));
        assertTrue(SubLevelMapCollector.cachedOverlays().isEmpty());

        // A tick refills the cache after the clear, so the reload checks start from one overlay.
        TestWorld.tick(this.level, 1);
        ModConfig otherModsConfig = new ModConfig(ModConfig.Type.CLIENT, new ModConfigSpec.Builder().build(), new ModContainer("other_mod"));
        // A reloading event for another mod's config, posted on this mod's bus, must not clear the
        // cache.
        this.container.getEventBus().post(new ModConfigEvent.Reloading(otherModsConfig));
        assertEquals(1, SubLevelMapCollector.cachedOverlays().size());
        this.container.getConfigs().getFirst().reload();
        assertTrue(SubLevelMapCollector.cachedOverlays().isEmpty());
    }

    @Test
    void surfaceSettersMakeTheSurfaceRebuildAndDisplaySettersKeepIt() {
        List<SubLevelMapCollector.SubLevelOverlay> collected = SubLevelMapCollector.cachedOverlays();
        SableXaeroClientConfig.setRenderMinimap(false);
        SableXaeroClientConfig.setDrawWorldMapLabels(false);
        SableXaeroClientConfig.setWorldMapLabelScale(2.0D);
        SableXaeroClientConfig.setMaxLabelLength(8);
        assertSame(collected, SubLevelMapCollector.cachedOverlays());

        // Changing the surface alpha empties the cache at once, without waiting for a tick.
        SableXaeroClientConfig.setSurfaceAlpha(100);
        assertTrue(SubLevelMapCollector.cachedOverlays().isEmpty());
        TestWorld.tick(this.level, 1);
        // The next tick rebuilds the patch as 100 in the alpha byte over the RGB 0x8F7748 that the
        // collector gives the planks' map colour, i.e. 0x648F7748.
        assertEquals(100 << 24 | 0x8F7748, SubLevelMapCollector.cachedOverlays().getFirst().surfacePatches().getFirst().color());
    }
}
