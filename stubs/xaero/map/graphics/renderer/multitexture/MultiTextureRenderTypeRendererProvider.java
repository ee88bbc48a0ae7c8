// Stand-in for Xaero's World Map MultiTextureRenderTypeRendererProvider (host: Xaero's World Map):
// handed through the map's element passes.
package xaero.map.graphics.renderer.multitexture;

public class MultiTextureRenderTypeRendererProvider {
}
