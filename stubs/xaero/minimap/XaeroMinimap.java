// Stand-in for Xaero's Minimap main class (host: Xaero's Minimap): the running instance, null until the
// minimap is up, and its minimap with the FBO renderer.
package xaero.minimap;

import xaero.common.minimap.render.MinimapFBORenderer;

public final class XaeroMinimap {
    public static XaeroMinimap instance;

    private final Minimap minimap;

    public XaeroMinimap(MinimapFBORenderer fboRenderer) {
        this.minimap = new Minimap(fboRenderer);
    }

    public Minimap getMinimap() {
        return this.minimap;
    }

    public static final class Minimap {
        private final MinimapFBORenderer fboRenderer;

        private Minimap(MinimapFBORenderer fboRenderer) {
            this.fboRenderer = fboRenderer;
        }

        public MinimapFBORenderer getMinimapFBORenderer() {
            return this.fboRenderer;
        }
    }
}
