/*
 * Renders the minimap element handler into a 100 × 100 black frame and checks pixels, drawn
 * strings and triangle counts. The view is centred on the world origin at pixel (50, 50). Setup
 * marks the minimap as loaded and installs the handler through `XaeroMinimap.instance`. It then
 * unpauses and ticks once, so the handler holds the sub-level renderer and an overlay for the
 * L-shaped Tug exists. Each test then calls `pass` with its own rotation, zoom, render location
 * and temporary flag.
 */
package dev.codex.sablexaero.client.render.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.codex.sablexaero.TestWorld;
import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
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

import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.minimap.XaeroMinimap;

class MinimapSubLevelFootprintRendererTest {
    /**
     * Opaque black is the frame's background, so a pixel still equal to it received no paint.
     */
    private static final int BLACK = 0xFF000000;
    /**
     * The planks colour with alpha 0xE8, so painted pixels are compared by blending against black,
     * not for equality.
     */
    private static final int PLANKS = 0xE88F7748;

    @TempDir
    Path configDirectory;
    private final MinimapElementMapRendererHandler handler = new MinimapElementMapRendererHandler();

    @BeforeEach
    void start() {
        TestWorld.startClient(this.configDirectory);
        ModList.get().setLoaded("xaerominimap");
        XaeroMinimap.instance = new XaeroMinimap(new MinimapFBORenderer(this.handler));
        Minecraft.getInstance().paused = false;
        ClientLevel level = TestWorld.level();
        // An L from the world origin: four blocks along X and one south of the first.
        ClientSubLevel tug = TestWorld.subLevel(level, "Tug", 0, 64, 0, new Quaterniond());
        TestWorld.fill(tug, 0, 0, 0, 3, 0, 0, TestWorld.PLANKS);
        TestWorld.fill(tug, 0, 0, 1, 0, 0, 1, TestWorld.PLANKS);
        TestWorld.tick(level, 1);
    }

    @Test
    void aPassPaintsTheSubLevelTurnedAndZoomedByTheMinimap() {
        BufferedImage frame = pass(0.0D, 4.0D, MinimapElementRenderLocation.IN_MINIMAP, false);
        // At zoom 4 the long arm spans x 50 to 66 and y 50 to 54, so (64, 52) is inside it. The
        // short arm covers y 54 to 58 only at x 50 to 54, which leaves (52, 64) unpainted.
        TestWorld.assertBlended(PLANKS, frame.getRGB(64, 52));
        assertEquals(BLACK, frame.getRGB(52, 64));

        // Turned a quarter clockwise, the long arm points down and the short one left.
        frame = pass(90.0D, 4.0D, MinimapElementRenderLocation.IN_MINIMAP, false);
        TestWorld.assertBlended(PLANKS, frame.getRGB(48, 64));
        TestWorld.assertBlended(PLANKS, frame.getRGB(44, 52));
        assertEquals(BLACK, frame.getRGB(64, 52));

        frame = pass(0.0D, 2.0D, MinimapElementRenderLocation.IN_MINIMAP, false);
        // At zoom 2 the long arm ends at 50 + 4 × 2 = 58, so (56, 51) is painted and (60, 51) is
        // not.
        TestWorld.assertBlended(PLANKS, frame.getRGB(56, 51));
        assertEquals(BLACK, frame.getRGB(60, 51));
    }

    @Test
    void theLabelFollowsTheMinimapLabelSetting() {
        // At zoom 8 the tug covers 32 x 16 px, more than the least area of 140.
        pass(0.0D, 8.0D, MinimapElementRenderLocation.IN_MINIMAP, false);
        // Under the default setting no label is drawn.
        assertEquals(List.of(), RenderSystem.drawnStrings());
        SableXaeroClientConfig.setDrawMinimapLabels(true);
        pass(0.0D, 8.0D, MinimapElementRenderLocation.IN_MINIMAP, false);
        assertEquals(List.of("Tug"), RenderSystem.drawnStrings());
    }

    @Test
    void nothingIsPaintedWhenSwitchedOffForTemporaryElementsOrOutsideTheMinimap() {
        // Each call checks one condition on its own: a temporary pass, the OVER_MINIMAP location,
        // and finally the render switch turned off.
        pass(0.0D, 4.0D, MinimapElementRenderLocation.IN_MINIMAP, true);
        assertEquals(0, RenderSystem.drawnTriangles());
        pass(0.0D, 4.0D, MinimapElementRenderLocation.OVER_MINIMAP, false);
        assertEquals(0, RenderSystem.drawnTriangles());
        SableXaeroClientConfig.setRenderMinimap(false);
        pass(0.0D, 4.0D, MinimapElementRenderLocation.IN_MINIMAP, false);
        assertEquals(0, RenderSystem.drawnTriangles());
    }

    /**
     * A pass of the minimap centred on the world origin at (50, 50).
     */
    private BufferedImage pass(double rotationDegrees, double zoom, MinimapElementRenderLocation location, boolean temporary) {
        BufferedImage frame = TestWorld.blackFrame(100, 100);
        GuiGraphics guiGraphics = new GuiGraphics();
        guiGraphics.pose().translate(50.0F, 50.0F, 0.0F);
        // Location and the origin position go in the render info, while rotation, zoom and the
        // temporary flag are passed to `render` directly.
        this.handler.render(guiGraphics, new MinimapElementRenderInfo(location, new Vec3(0, 0, 0), 1.0F, 1.0D, 1.0D), rotationDegrees, zoom, temporary);
        return frame;
    }
}
