/*
 * Adds a Xaero world-map element renderer that draws Sable sub-level footprints on the full-screen
 * world map. installIfNeeded adds one renderer to the world map's static element render handler
 * whenever a new handler appears. In each pass, preRender asks SubLevelMapCollector for world-map
 * detail for the current client level and begins the render state. The Provider then walks that
 * state's overlays, the Reader anchors each one at its world-transform origin, and renderElement
 * draws through the state using Xaero's render info directly. postRender finishes the state. No
 * reflected projection is involved, and hovered passes are excluded.
 */
package dev.codex.sablexaero.client.render.worldmap;

import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
import dev.codex.sablexaero.client.render.SubLevelMapCollector;
import dev.codex.sablexaero.client.render.SubLevelMapCollector.SubLevelOverlay;
import dev.codex.sablexaero.client.render.SubLevelMapRenderState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

import xaero.map.WorldMap;
import xaero.map.element.MapElementRenderHandler;
import xaero.map.element.render.ElementReader;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;
import xaero.map.element.render.ElementRenderProvider;
import xaero.map.element.render.ElementRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;

public final class WorldMapSubLevelFootprintRenderer extends ElementRenderer<SubLevelOverlay, SubLevelMapRenderState, WorldMapSubLevelFootprintRenderer> {
                             /**
                              * Half-width of each overlay's render box, four times the minimap
                              * value of 65536, reported in all four directions from the origin.
                              */
                             private static final int                                       RENDER_BOX_RADIUS     = 262144;

                                                   public WorldMapSubLevelFootprintRenderer() {
                                                                            // Arguments go in state, provider, reader order,
                                                                            // whereas the minimap base class takes the reader
                                                                            // first.
                                                                            super(new SubLevelMapRenderState(), new Provider(), new Reader());
                                                              }

                                             /**
                                              * Same contract as the minimap installer: call it
                                              * repeatedly with its previous result. A renderer is
                                              * added only for a non-null handler that differs from
                                              * installedHandler, and that handler is returned so
                                              * it never gets a second renderer this way. While the
                                              * world map has no handler, installedHandler comes
                                              * back unchanged.
                                              */
                                             @Nullable public static Object installIfNeeded(@Nullable final Object installedHandler) {
                                                          // Read fresh on every call, so a replaced handler is
                                                          // picked up and gets its own renderer.
                                                          final MapElementRenderHandler handler = WorldMap.mapElementRenderHandler;
                                                          if (handler != null && handler != installedHandler) {
                                                              // Each renderer owns a fresh state, provider and
                                                              // reader.
                                                              handler.add(new WorldMapSubLevelFootprintRenderer());
                                                              return handler;
                                                          }
                                                          return installedHandler;
                                        }

                                                public void preRender(final ElementRenderInfo renderInfo, final MultiBufferSource.BufferSource bufferSource, final MultiTextureRenderTypeRendererProvider renderTypeProvider, final boolean hovered) {
                                                                      // Detail is requested on every pass, before begin.
                                                                      // The client level is null while no world is loaded
                                                                      // and is passed on as it is.
                                                                      SubLevelMapCollector.requestWorldMapDetail(Minecraft.getInstance().level);
                                                                      // begin and finish bracket all drawWorldMapOverlay
                                                                      // calls of the pass.
                                                                      this.context.begin(renderInfo.partialTicks);
                                                }

                                               public void postRender(final ElementRenderInfo renderInfo, final MultiBufferSource.BufferSource bufferSource, final MultiTextureRenderTypeRendererProvider renderTypeProvider, final boolean hovered) {
                                                                      // Unlike the minimap renderer there is no snapshot
                                                                      // to clear, only the state's frame to close.
                                                                      this.context.finish();
                                                }

                                                   @Override public void renderElementShadow(final SubLevelOverlay element, final boolean hovered, final float boxScale, final double x, final double y, final ElementRenderInfo renderInfo, final GuiGraphics guiGraphics, final MultiBufferSource.BufferSource bufferSource, final MultiTextureRenderTypeRendererProvider renderTypeProvider) {
                                                                      // No shadow for Sable overlays
                                                }

                                                        @Override public boolean renderElement(final SubLevelOverlay element, final boolean hovered, final double depth, final float boxScale, final double x, final double y, final ElementRenderInfo renderInfo, final GuiGraphics guiGraphics, final MultiBufferSource.BufferSource bufferSource, final MultiTextureRenderTypeRendererProvider renderTypeProvider) {
                                                                      // Draws with the x, y and renderInfo that Xaero
                                                                      // supplies, without any projection snapshot. Labels
                                                                      // follow the world-map label option, read on every
                                                                      // call. Always returns false.
                                                                      this.context.drawWorldMapOverlay(guiGraphics, element, renderInfo, x, y, SableXaeroClientConfig.drawWorldMapLabels());
                                                                      return false;
                                                        }

                                                   public boolean shouldRender(final ElementRenderLocation location, final boolean hovered) {
                                                               // Requires the world-map option, the WORLD_MAP
                                                               // location and a non-hovered pass, so hovered calls
                                                               // draw nothing.
                                                               return SableXaeroClientConfig.renderWorldMap() && location == ElementRenderLocation.WORLD_MAP && !hovered;
                                                 }

                            /**
                             * Mirrors the minimap reader but overrides no getRenderY, so only X
                             * and Z come from the overlay.
                             */
                            private static final class Reader extends ElementReader<SubLevelOverlay, SubLevelMapRenderState, WorldMapSubLevelFootprintRenderer> {
                                                       /**
                                                        * Hides every overlay when the world-map option is
                                                        * off, matching the check in shouldRender.
                                                        */
                                                       @Override public boolean isHidden(final SubLevelOverlay element, final SubLevelMapRenderState context) {
                                                                       return !SableXaeroClientConfig.renderWorldMap();
                                                         }

                                                       /**
                                                        * The anchor is the origin of the overlay's world
                                                        * transform.
                                                        */
                                                       @Override public double getRenderX(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return element.worldTransform().originX();
                                                         }

                                                       /**
                                                        * Z likewise comes from the world-transform origin,
                                                        * matching the minimap reader.
                                                        */
                                                       @Override public double getRenderZ(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return element.worldTransform().originZ();
                                                         }

                                                       /**
                                                        * All interaction edges are 0 and isInteractable is
                                                        * false for every location, so each overlay has an
                                                        * empty interaction box.
                                                        */
                                                       @Override public int getInteractionBoxLeft(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return 0;
                                                         }

                                                       @Override public int getInteractionBoxRight(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return 0;
                                                         }

                                                       @Override public int getInteractionBoxTop(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return 0;
                                                         }

                                                       @Override public int getInteractionBoxBottom(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return 0;
                                                         }

                                                       /**
                                                        * Render box runs from -262144 to 262144 on both
                                                        * axes around the origin, far beyond the anchor
                                                        * point of a sub-level.
                                                        */
                                                       @Override public int getRenderBoxLeft(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return -RENDER_BOX_RADIUS;
                                                         }

                                                       @Override public int getRenderBoxRight(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return RENDER_BOX_RADIUS;
                                                         }

                                                       @Override public int getRenderBoxTop(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return -RENDER_BOX_RADIUS;
                                                         }

                                                       @Override public int getRenderBoxBottom(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return RENDER_BOX_RADIUS;
                                                         }

                                                       /**
                                                        * No left-side length is reserved for any overlay.
                                                        */
                                                       @Override public int getLeftSideLength(final SubLevelOverlay element, final Minecraft minecraft) {
                                                                       return 0;
                                                         }

                                                       /**
                                                        * Menu name, filter name, padding and title colour
                                                        * are fixed constants, identical to the minimap
                                                        * reader's.
                                                        */
                                                       @Override public String getMenuName(final SubLevelOverlay element) {
                                                                       return "Sable Sub-Level";
                                                         }

                                                       @Override public String getFilterName(final SubLevelOverlay element) {
                                                                       return "sable_sublevel";
                                                         }

                                                       @Override public int getMenuTextFillLeftPadding(final SubLevelOverlay element) {
                                                                       return 0;
                                                         }

                                                       @Override public int getRightClickTitleBackgroundColor(final SubLevelOverlay element) {
                                                                       return 0xFFCCD6E0;
                                                         }

                                                               /**
                                                                * Returns false for every overlay, as the minimap
                                                                * reader does.
                                                                */
                                                               public boolean shouldScaleBoxWithOptionalScale() {
                                                                               return false;
                                                                 }

                                                       @Override public boolean isInteractable(final ElementRenderLocation location, final SubLevelOverlay element) {
                                                                       return false;
                                                         }
                                      }

                            /**
                             * Iterates the render state's overlays. begin prepares them, hasNext
                             * and getNext walk them, and end clears the iterator before the next
                             * pass.
                             */
                            private static final class Provider extends ElementRenderProvider<SubLevelOverlay, SubLevelMapRenderState> {
                                                       @Override public void begin(final ElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       context.prepareOverlays();
                                                         }

                                                       @Override public boolean hasNext(final ElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       return context.hasNextOverlay();
                                                         }

                                                       @Override public SubLevelOverlay getNext(final ElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       return context.nextOverlay();
                                                         }

                                                       @Override public void end(final ElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       context.clearOverlayIterator();
                                                         }
                                      }
}
