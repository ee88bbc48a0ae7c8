// Stand-in for Xaero's Minimap MinimapElementRenderLocation (host: Xaero's Minimap): where a pass draws.
package xaero.hud.minimap.element.render;

public enum MinimapElementRenderLocation {
    IN_MINIMAP,
    OVER_MINIMAP
}
