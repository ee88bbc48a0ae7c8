// Stand-in for Xaero's Minimap MultiTextureRenderTypeRendererProvider (host: Xaero's Minimap): handed
// through the minimap's element passes.
package xaero.common.graphics.renderer.multitexture;

public class MultiTextureRenderTypeRendererProvider {
}
