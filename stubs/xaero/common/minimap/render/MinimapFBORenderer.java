// Stand-in for Xaero's Minimap MinimapFBORenderer (host: Xaero's Minimap): draws the minimap into its
// framebuffer and holds, privately, the handler of the elements drawn on it.
package xaero.common.minimap.render;

import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;

public class MinimapFBORenderer {
    private final MinimapElementMapRendererHandler minimapElementMapRendererHandler;

    public MinimapFBORenderer(MinimapElementMapRendererHandler minimapElementMapRendererHandler) {
        this.minimapElementMapRendererHandler = minimapElementMapRendererHandler;
    }
}
