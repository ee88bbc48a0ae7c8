// Stand-in for Xaero's Minimap MinimapElementRenderInfo (host: Xaero's Minimap): one pass's place, the
// world position at the minimap's centre and the coordinate scales of the map and the dimension.
package xaero.hud.minimap.element.render;

import net.minecraft.world.phys.Vec3;

public class MinimapElementRenderInfo {
    public final MinimapElementRenderLocation location;
    public final Vec3 renderPos;
    public final float partialTicks;
    public final double backgroundCoordinateScale;
    public final double renderEntityDimensionScale;

    public MinimapElementRenderInfo(MinimapElementRenderLocation location, Vec3 renderPos, float partialTicks, double backgroundCoordinateScale, double renderEntityDimensionScale) {
        this.location = location;
        this.renderPos = renderPos;
        this.partialTicks = partialTicks;
        this.backgroundCoordinateScale = backgroundCoordinateScale;
        this.renderEntityDimensionScale = renderEntityDimensionScale;
    }
}
