// Stand-in for Xaero's World Map main class (host: Xaero's World Map): its element render handler, null
// until the map is up.
package xaero.map;

import xaero.map.element.MapElementRenderHandler;

public final class WorldMap {
    public static MapElementRenderHandler mapElementRenderHandler;

    private WorldMap() {
    }
}
