// Stand-in for Xaero's World Map ElementRenderLocation (host: Xaero's World Map): where a pass draws.
package xaero.map.element.render;

public enum ElementRenderLocation {
    WORLD_MAP,
    IN_MINIMAP
}
