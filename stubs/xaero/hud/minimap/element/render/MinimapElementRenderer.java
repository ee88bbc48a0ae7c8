// Stand-in for Xaero's Minimap MinimapElementRenderer (host: Xaero's Minimap): draws one kind of minimap
// element. renderPass is the minimap's side: shouldRender, preRender, the provider's elements that the
// reader doesn't hide, each placed by the map's scale, zoom and rotation (ps, pc), drawn with the pose
// moved to its whole pixel and the sub-pixel remainder as x and y, then postRender.
package xaero.hud.minimap.element.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

public abstract class MinimapElementRenderer<E, C> {
    protected final C context;
    private final MinimapElementReader<E, C> reader;
    private final MinimapElementRenderProvider<E, C> provider;

    protected MinimapElementRenderer(MinimapElementReader<E, C> reader, MinimapElementRenderProvider<E, C> provider, C context) {
        this.reader = reader;
        this.provider = provider;
        this.context = context;
    }

    public abstract boolean renderElement(E element, boolean highlighted, boolean temporary, double depth, float boxScale, double x, double y, MinimapElementRenderInfo renderInfo, GuiGraphics guiGraphics, MultiBufferSource.BufferSource bufferSource);

    public abstract void preRender(MinimapElementRenderInfo renderInfo, MultiBufferSource.BufferSource bufferSource, MultiTextureRenderTypeRendererProvider renderTypeProvider);

    public abstract void postRender(MinimapElementRenderInfo renderInfo, MultiBufferSource.BufferSource bufferSource, MultiTextureRenderTypeRendererProvider renderTypeProvider);

    public abstract boolean shouldRender(MinimapElementRenderLocation location);

    public final void renderPass(GuiGraphics guiGraphics, MinimapElementRenderInfo renderInfo, double ps, double pc, double zoom, boolean temporary) {
        if (!shouldRender(renderInfo.location)) {
            return;
        }
        MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
        MultiTextureRenderTypeRendererProvider renderTypeProvider = new MultiTextureRenderTypeRendererProvider();
        preRender(renderInfo, bufferSource, renderTypeProvider);
        this.provider.begin(renderInfo.location, this.context);
        while (this.provider.hasNext(renderInfo.location, this.context)) {
            E element = this.provider.getNext(renderInfo.location, this.context);
            if (this.reader.isHidden(element, this.context)) {
                continue;
            }
            double mapScale = renderInfo.renderEntityDimensionScale / renderInfo.backgroundCoordinateScale;
            double offsetX = (this.reader.getRenderX(element, this.context, renderInfo.partialTicks) * mapScale - renderInfo.renderPos.x) * zoom;
            double offsetZ = (this.reader.getRenderZ(element, this.context, renderInfo.partialTicks) * mapScale - renderInfo.renderPos.z) * zoom;
            double screenX = ps * offsetX - pc * offsetZ;
            double screenY = pc * offsetX + ps * offsetZ;
            int pixelX = (int) Math.floor(screenX);
            int pixelY = (int) Math.floor(screenY);
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(pixelX, pixelY, 0.0F);
            renderElement(element, false, temporary, 0.0D, 1.0F, screenX - pixelX, screenY - pixelY, renderInfo, guiGraphics, bufferSource);
            guiGraphics.pose().popPose();
        }
        this.provider.end(renderInfo.location, this.context);
        postRender(renderInfo, bufferSource, renderTypeProvider);
    }
}
