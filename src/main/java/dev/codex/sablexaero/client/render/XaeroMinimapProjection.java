/*
 * Reads three double values from Xaero's minimap element map handler by reflection and uses them
 * to turn world X/Z coordinates into minimap screen offsets for Sable overlays. The reflected
 * fields are looked up once, when the class loads. read takes a snapshot of their current values,
 * and projectMapPoint applies that snapshot together with the per-frame render info. A null from
 * read means the fields could not be found or read, so callers must skip projection.
 */
package dev.codex.sablexaero.client.render;

import java.lang.reflect.Field;

import org.jetbrains.annotations.Nullable;

import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;

/**
 * Reflects Xaero's FBO map transform so Sable overlays can be projected onto the minimap.
 */
public final class XaeroMinimapProjection {
           /**
            * Each field is null when its lookup failed, and read then returns null instead of
            * throwing.
            */
           @Nullable private static final Field    PS_FIELD    = field("ps");

           @Nullable private static final Field    PC_FIELD    = field("pc");

           @Nullable private static final Field    ZOOM_FIELD  = field("zoom");

                                          private final double     ps;

                                          private final double     pc;
                                          private final double     zoom;

                                                        private XaeroMinimapProjection(final double ps, final double pc, final double zoom) {
                                                                       this.ps = ps;
                                                                       this.pc = pc;
                                                                       this.zoom = zoom;
                                                        }

                                      @Nullable public static XaeroMinimapProjection read(final MinimapElementMapRendererHandler handler) {
        if (PS_FIELD == null || PC_FIELD == null || ZOOM_FIELD == null) {
            return null;
        }
        try {
            // getDouble returns primitives, so the snapshot keeps the values the handler held at
            // the moment read was called.
            return new XaeroMinimapProjection(PS_FIELD.getDouble(handler), PC_FIELD.getDouble(handler), ZOOM_FIELD.getDouble(handler));
        } catch (final IllegalArgumentException | IllegalAccessException exception) {
            return null;
        }
    }

    /**
     * Scales both coordinates, subtracts the render position and multiplies by zoom. It then mixes
     * the two offsets through the matrix [[ps, -pc], [pc, ps]], which is a rotation with uniform
     * scaling. Example: worldX 100, renderPos.x 90, both scales 1 and zoom 2 give offsetX 20. With
     * ps 1, pc 0 and offsetZ 0, the point is (20, 0).
     */
    public FootprintDrawUtil.ScreenPoint projectMapPoint(final double worldX, final double worldZ, final MinimapElementRenderInfo renderInfo) {
        final double scaledX = scaleCoordinate(worldX, renderInfo);
        final double scaledZ = scaleCoordinate(worldZ, renderInfo);
        final double offsetX = (scaledX - renderInfo.renderPos.x) * this.zoom;
        final double offsetZ = (scaledZ - renderInfo.renderPos.z) * this.zoom;
        return new FootprintDrawUtil.ScreenPoint(this.ps * offsetX - this.pc * offsetZ, this.pc * offsetX + this.ps * offsetZ);
    }

    /**
     * Multiplies by renderEntityDimensionScale and divides by backgroundCoordinateScale, e.g. 100
     * * 1 / 8 = 12.5. A background scale of 0 leaves the coordinate unchanged rather than dividing
     * by zero.
     */
    private static double scaleCoordinate(final double worldCoordinate, final MinimapElementRenderInfo renderInfo) {
        return renderInfo.backgroundCoordinateScale == 0.0D
            ? worldCoordinate
            : worldCoordinate * renderInfo.renderEntityDimensionScale / renderInfo.backgroundCoordinateScale;
    }

                                      @Nullable private static Field field(final String name) {
                                          try {
                                                final Field field = MinimapElementMapRendererHandler.class.getDeclaredField(name);
                                                field.setAccessible(true);
                                                return field;
                                          } catch (final RuntimeException | ReflectiveOperationException exception) {
                                                return null;
                                          }
                                      }
}
