// Stand-in for Xaero's Minimap MinimapElementMapRendererHandler (host: Xaero's Minimap): the renderers
// added to the minimap, run in every pass. A pass first keeps the map's transform in ps and pc (cosine
// and sine of the clockwise rotation) and zoom (pixels a block).
package xaero.hud.minimap.element.render.map;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

public class MinimapElementMapRendererHandler {
    private final List<MinimapElementRenderer<?, ?>> renderers = new ArrayList<>();
    private double ps;
    private double pc;
    private double zoom;

    public void add(MinimapElementRenderer<?, ?> renderer) {
        this.renderers.add(renderer);
    }

    public List<MinimapElementRenderer<?, ?>> getRenderers() {
        return List.copyOf(this.renderers);
    }

    /**
     * One pass of the minimap; the pose is at the minimap's centre on screen. Temporary passes draw
     * elements that are only shown for the moment.
     */
    public void render(GuiGraphics guiGraphics, MinimapElementRenderInfo renderInfo, double rotationDegrees, double zoom, boolean temporary) {
        this.ps = Math.cos(Math.toRadians(rotationDegrees));
        this.pc = Math.sin(Math.toRadians(rotationDegrees));
        this.zoom = zoom;
        for (MinimapElementRenderer<?, ?> renderer : this.renderers) {
            renderer.renderPass(guiGraphics, renderInfo, this.ps, this.pc, this.zoom, temporary);
        }
    }
}
