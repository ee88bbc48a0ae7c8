// Stand-in for Xaero's World Map ElementRenderer (host: Xaero's World Map): draws one kind of map
// element. renderPass is the map's side: shouldRender, preRender, the provider's elements that the
// reader doesn't hide, each drawn with the pose moved to its whole pixel and the sub-pixel remainder as
// x and y, then postRender.
package xaero.map.element.render;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

public abstract class ElementRenderer<E, C, R extends ElementRenderer<E, C, R>> {
    protected final C context;
    private final ElementRenderProvider<E, C> provider;
    private final ElementReader<E, C, R> reader;

    protected ElementRenderer(C context, ElementRenderProvider<E, C> provider, ElementReader<E, C, R> reader) {
        this.context = context;
        this.provider = provider;
        this.reader = reader;
    }

    public abstract void renderElementShadow(E element, boolean hovered, float boxScale, double x, double y, ElementRenderInfo renderInfo, GuiGraphics guiGraphics, MultiBufferSource.BufferSource bufferSource, MultiTextureRenderTypeRendererProvider renderTypeProvider);

    public abstract boolean renderElement(E element, boolean hovered, double depth, float boxScale, double x, double y, ElementRenderInfo renderInfo, GuiGraphics guiGraphics, MultiBufferSource.BufferSource bufferSource, MultiTextureRenderTypeRendererProvider renderTypeProvider);

    public abstract void preRender(ElementRenderInfo renderInfo, MultiBufferSource.BufferSource bufferSource, MultiTextureRenderTypeRendererProvider renderTypeProvider, boolean hovered);

    public abstract void postRender(ElementRenderInfo renderInfo, MultiBufferSource.BufferSource bufferSource, MultiTextureRenderTypeRendererProvider renderTypeProvider, boolean hovered);

    public abstract boolean shouldRender(ElementRenderLocation location, boolean hovered);

    public final void renderPass(GuiGraphics guiGraphics, ElementRenderInfo renderInfo, boolean hovered) {
        if (!shouldRender(renderInfo.location, hovered)) {
            return;
        }
        MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
        MultiTextureRenderTypeRendererProvider renderTypeProvider = new MultiTextureRenderTypeRendererProvider();
        preRender(renderInfo, bufferSource, renderTypeProvider, hovered);
        this.provider.begin(renderInfo.location, this.context);
        while (this.provider.hasNext(renderInfo.location, this.context)) {
            E element = this.provider.getNext(renderInfo.location, this.context);
            if (this.reader.isHidden(element, this.context)) {
                continue;
            }
            double offsetX = (this.reader.getRenderX(element, this.context, renderInfo.partialTicks) / renderInfo.renderEntityDimensionScale - renderInfo.renderPos.x) * renderInfo.scale;
            double offsetZ = (this.reader.getRenderZ(element, this.context, renderInfo.partialTicks) / renderInfo.renderEntityDimensionScale - renderInfo.renderPos.z) * renderInfo.scale;
            int pixelX = (int) Math.floor(offsetX);
            int pixelZ = (int) Math.floor(offsetZ);
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(pixelX, pixelZ, 0.0F);
            renderElement(element, hovered, 0.0D, 1.0F, offsetX - pixelX, offsetZ - pixelZ, renderInfo, guiGraphics, bufferSource, renderTypeProvider);
            guiGraphics.pose().popPose();
        }
        this.provider.end(renderInfo.location, this.context);
        postRender(renderInfo, bufferSource, renderTypeProvider, hovered);
    }
}
