// Stand-in for Xaero's World Map ElementRenderInfo (host: Xaero's World Map): one pass's place, the
// world position at the map's centre, the pixels a block and the dimension's coordinate scale.
package xaero.map.element.render;

import net.minecraft.world.phys.Vec3;

public class ElementRenderInfo {
    public final ElementRenderLocation location;
    public final Vec3 renderPos;
    public final float partialTicks;
    public final double scale;
    public final double renderEntityDimensionScale;

    public ElementRenderInfo(ElementRenderLocation location, Vec3 renderPos, float partialTicks, double scale, double renderEntityDimensionScale) {
        this.location = location;
        this.renderPos = renderPos;
        this.partialTicks = partialTicks;
        this.scale = scale;
        this.renderEntityDimensionScale = renderEntityDimensionScale;
    }
}
