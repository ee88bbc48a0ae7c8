// Stand-in for Xaero's World Map MapElementRenderHandler (host: Xaero's World Map): the renderers added
// to the map, each run in every pass of the map.
package xaero.map.element;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderer;

public class MapElementRenderHandler {
    private final List<ElementRenderer<?, ?, ?>> renderers = new ArrayList<>();

    public void add(ElementRenderer<?, ?, ?> renderer) {
        this.renderers.add(renderer);
    }

    public List<ElementRenderer<?, ?, ?>> getRenderers() {
        return List.copyOf(this.renderers);
    }

    /**
     * One pass of the map; the pose is at the map's centre on screen.
     */
    public void render(GuiGraphics guiGraphics, ElementRenderInfo renderInfo, boolean hovered) {
        for (ElementRenderer<?, ?, ?> renderer : this.renderers) {
            renderer.renderPass(guiGraphics, renderInfo, hovered);
        }
    }
}
