/*
 * Runs one world-map element pass at a time over sub-levels built in the test world, then checks
 * the pixels, triangle count and strings that pass produced. Each test places a sub-level at world
 * (10, 64, 20) and ticks the level once before any pass. The pass helper centres the map on world
 * (10, 20) at frame pixel (100, 100). Config setters change what the next pass paints, so one test
 * can change a setting and pass again.
 */
package dev.codex.sablexaero.client.render.worldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.codex.sablexaero.TestWorld;
import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
import dev.codex.sablexaero.client.render.SubLevelMapCollector;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.map.WorldMap;
import xaero.map.element.MapElementRenderHandler;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;

class WorldMapSubLevelFootprintRendererTest {
    /**
     * Pixels compared against this opaque black are ones the pass is expected to leave unpainted.
     */
    private static final int BLACK = 0xFF000000;

    @TempDir
    Path configDirectory;
    private ClientLevel level;

    @BeforeEach
    void start() {
        TestWorld.startClient(this.configDirectory);
        ModList.get().setLoaded("xaeroworldmap");
        // The handler is a static field, so a fresh instance per test keeps state from an earlier
        // test out of this one.
        WorldMap.mapElementRenderHandler = new MapElementRenderHandler();
        Minecraft.getInstance().paused = false;
        this.level = TestWorld.level();
    }

    @Test
    void aPassPaintsTheSubLevelWhereItLiesWithItsLabel() {
        barge();
        // 8 px a block around world (10, 20): the barge covers x 100..132 and y 100..116.
        BufferedImage frame = pass(ElementRenderLocation.WORLD_MAP, false);
        // (104, 114) lies 4 px and 14 px into the 32 x 16 footprint, so it shows the planks colour
        // blended over black. (98, 108) is 2 px left of the footprint and stays black.
        TestWorld.assertBlended(0xE88F7748, frame.getRGB(104, 114));
        assertEquals(BLACK, frame.getRGB(98, 108));
        assertEquals(List.of("Barge"), RenderSystem.drawnStrings());
        // The label's backdrop is 34 px wide at scale 1 around the middle (116, 108).
        assertEquals(BLACK, frame.getRGB(141, 108));

        // At scale 2 the 34 px backdrop doubles to 68 px and spans x 82..150, so it now covers x
        // 141. At scale 1 it spans 99..133 and misses that pixel.
        SableXaeroClientConfig.setWorldMapLabelScale(2.0D);
        SableXaeroClientConfig.setMaxLabelLength(4);
        frame = pass(ElementRenderLocation.WORLD_MAP, false);
        // A limit of 4 keeps one letter of Barge and appends three dots, so the drawn string is
        // still 4 characters long.
        assertEquals(List.of("B..."), RenderSystem.drawnStrings());
        assertTrue(frame.getRGB(141, 108) != BLACK);
    }

    @Test
    void theLabelNeedsItsSettingAndEnoughArea() {
        barge();
        SableXaeroClientConfig.setDrawWorldMapLabels(false);
        pass(ElementRenderLocation.WORLD_MAP, false);
        // The footprint is still drawn with labels off; the setting removes only the string.
        assertTrue(RenderSystem.drawnTriangles() > 0);
        assertEquals(List.of(), RenderSystem.drawnStrings());

        SableXaeroClientConfig.setDrawWorldMapLabels(true);
        // The barge projects to 32 x 16 = 512 px.
        SableXaeroClientConfig.setLabelMinArea(513.0D);
        pass(ElementRenderLocation.WORLD_MAP, false);
        assertEquals(List.of(), RenderSystem.drawnStrings());
        // An area exactly equal to the minimum still gets a label, so the check admits equality.
        SableXaeroClientConfig.setLabelMinArea(512.0D);
        pass(ElementRenderLocation.WORLD_MAP, false);
        assertEquals(List.of("Barge"), RenderSystem.drawnStrings());
    }

    @Test
    void nothingIsPaintedWhenSwitchedOffInTheHoveredPassOrOutsideTheWorldMap() {
        barge();
        // The hovered flag on a world-map pass draws nothing. The minimap location then draws
        // nothing either.
        pass(ElementRenderLocation.WORLD_MAP, true);
        assertEquals(0, RenderSystem.drawnTriangles());
        pass(ElementRenderLocation.IN_MINIMAP, false);
        assertEquals(0, RenderSystem.drawnTriangles());
        // With the world-map switch off, even a plain world-map pass draws neither triangles nor
        // the label.
        SableXaeroClientConfig.setRenderWorldMap(false);
        pass(ElementRenderLocation.WORLD_MAP, false);
        assertEquals(0, RenderSystem.drawnTriangles());
        assertEquals(List.of(), RenderSystem.drawnStrings());
    }

    @Test
    void aPassAsksForTheFullWorldMapDetail() {
        ClientSubLevel board = TestWorld.subLevel(this.level, "Board", 10, 64, 20, new Quaterniond());
        // A 12 x 12 checkerboard of two blocks gives 144 cells that each differ from their
        // neighbours, so any merging into coarser patches shows as a count below 144.
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                TestWorld.fill(board, x, 0, z, x, 0, z, (x + z) % 2 == 0 ? TestWorld.PLANKS : TestWorld.WOOL);
            }
        }
        TestWorld.tick(this.level, 1);
        // Until then the world map shows the minimap's downsampled patches.
        assertTrue(SubLevelMapCollector.cachedOverlays().getFirst().surfacePatches().size() < 144);
        // The world-map pass is what asks for full detail. The five ticks that follow let the
        // collector rebuild the overlay at one patch per block.
        pass(ElementRenderLocation.WORLD_MAP, false);
        TestWorld.tick(this.level, 5);
        assertEquals(144, SubLevelMapCollector.cachedOverlays().getFirst().surfacePatches().size());
    }

    private void barge() {
        // Planks from plot (0, 0, 0) to (3, 0, 1) make a 4 x 2 block barge, which is 32 x 16 px at
        // 8 px a block.
        TestWorld.fill(TestWorld.subLevel(this.level, "Barge", 10, 64, 20, new Quaterniond()), 0, 0, 0, 3, 0, 1, TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);
    }

    private static BufferedImage pass(ElementRenderLocation location, boolean hovered) {
        BufferedImage frame = TestWorld.blackFrame(200, 200);
        GuiGraphics guiGraphics = new GuiGraphics();
        // Moves the origin to the frame's middle, so the map centre lands at pixel (100, 100).
        guiGraphics.pose().translate(100.0F, 100.0F, 0.0F);
        // The 8.0 is the scale that yields 8 px a block in these tests. The centre, world x 10 and
        // z 20, is where every sub-level here is placed.
        WorldMap.mapElementRenderHandler.render(guiGraphics, new ElementRenderInfo(location, new Vec3(10, 0, 20), 1.0F, 8.0D, 1.0D), hovered);
        return frame;
    }
}
