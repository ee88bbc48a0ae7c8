/*
 * Adds a Xaero minimap element renderer that draws Sable sub-level footprints inside the minimap.
 * installIfNeeded finds the minimap's element map handler through a reflected field and adds one
 * renderer whenever it sees a new handler. In each frame, preRender snapshots the handler's
 * projection and begins the render state. The Provider then walks that state's overlays, the
 * Reader anchors each overlay at its world-transform origin, and renderElement draws it through
 * the state using the snapshot. postRender drops the snapshot and finishes the state. Nothing is
 * drawn when the projection cannot be read or when the minimap option in SableXaeroClientConfig is
 * off.
 */
package dev.codex.sablexaero.client.render.minimap;

import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
import dev.codex.sablexaero.client.render.SubLevelMapCollector.SubLevelOverlay;
import dev.codex.sablexaero.client.render.SubLevelMapRenderState;
import dev.codex.sablexaero.client.render.XaeroMinimapProjection;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.element.render.MinimapElementReader;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderProvider;
import xaero.hud.minimap.element.render.MinimapElementRenderer;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.minimap.XaeroMinimap;

public final class MinimapSubLevelFootprintRenderer extends MinimapElementRenderer<SubLevelOverlay, SubLevelMapRenderState> {
                             /**
                              * Half-width of the render box the Reader reports for every overlay,
                              * in all four directions from the overlay's origin. The world-map
                              * renderer uses a larger value.
                              */
                             private static final int                                       RENDER_BOX_RADIUS     = 65536;

                                         /**
                                          * Cached reflected field. It stays null until a lookup
                                          * succeeds, so a failed lookup is retried on the next
                                          * call.
                                          */
                                         @Nullable private static Field                     minimapMapHandlerField;

                                                   /**
                                                    * Handler this renderer was added to. Its fields are
                                                    * read once per frame to build the projection
                                                    * snapshot.
                                                    */
                                                   @Nullable private final MinimapElementMapRendererHandler handler;

                                                   /**
                                                    * Projection snapshot for the current frame, set in
                                                    * preRender and cleared in postRender. It is null
                                                    * outside that window or when reflection failed, and
                                                    * renderElement then draws nothing.
                                                    */
                                                   @Nullable private XaeroMinimapProjection projection;

                                                              public MinimapSubLevelFootprintRenderer(@Nullable final MinimapElementMapRendererHandler handler) {
                                                                            // Each renderer gets its own Reader, Provider and
                                                                            // render state, so the state it iterates and draws
                                                                            // with is not shared with the world-map renderer.
                                                                            super(new Reader(), new Provider(), new SubLevelMapRenderState());
                                                                            this.handler = handler;
                                                              }

                                             /**
                                              * Meant to be called repeatedly with its own previous
                                              * return value. It adds a renderer only when the
                                              * current handler is non-null and differs from
                                              * installedHandler, then returns that handler for the
                                              * next call, so one handler never gets a second
                                              * renderer through this path. If the minimap or its
                                              * handler is not available yet, installedHandler
                                              * comes back unchanged and a later call can try
                                              * again.
                                              */
                                             @Nullable public static Object installIfNeeded(@Nullable final Object installedHandler) {
                                                          final XaeroMinimap minimapMain = XaeroMinimap.instance;
                                                          if (minimapMain != null && minimapMain.getMinimap() != null) {
                                                              final MinimapElementMapRendererHandler handler = minimapMapHandler(minimapMain.getMinimap().getMinimapFBORenderer());
                                                              if (handler != null && handler != installedHandler) {
                                                                  // The new renderer keeps this handler so preRender
                                                                  // can read the projection from the same object it is
                                                                  // registered with.
                                                                  handler.add(new MinimapSubLevelFootprintRenderer(handler));
                                                                  return handler;
                                                              }
                                                          }
                                                          return installedHandler;
                                        }

                                       /**
                                        * Pulls the handler out of the FBO renderer. Returns null
                                        * when the field is missing, when the read throws, or when
                                        * the value is not a MinimapElementMapRendererHandler.
                                        */
                                       @Nullable private static MinimapElementMapRendererHandler minimapMapHandler(final MinimapFBORenderer renderer) {
                                                     final Field field = minimapMapHandlerField();
                                                     if (field == null) {
                                                         return null;
                                                     }
                                                     try {
                                                         // The pattern match also fails for a null field
                                                         // value, which yields null here.
                                                         return field.get(renderer) instanceof final MinimapElementMapRendererHandler handler ? handler : null;
                                                     } catch (final RuntimeException | IllegalAccessException exception) {
                                                         return null;
                                                     }
                                        }

                                       /**
                                        * Looks up the private field once and caches it only after
                                        * setAccessible succeeds.
                                        */
                                       @Nullable private static Field minimapMapHandlerField() {
                                                     if (minimapMapHandlerField != null) {
                                                         return minimapMapHandlerField;
                                                     }
                                                     try {
                                                         // The name must match the field declared in
                                                         // MinimapFBORenderer. If it does not, the lookup
                                                         // throws, null is returned, and installIfNeeded
                                                         // never adds a renderer.
                                                         final Field field = MinimapFBORenderer.class.getDeclaredField("minimapElementMapRendererHandler");
                                                         field.setAccessible(true);
                                                         minimapMapHandlerField = field;
                                                         return minimapMapHandlerField;
                                                     } catch (final RuntimeException | ReflectiveOperationException exception) {
                                                         return null;
                                                     }
                                        }

                                                        /**
                                                         * Skips temporary elements, and drawing needs the
                                                         * snapshot taken in preRender. The label option is
                                                         * read from config on every call. Returns false in
                                                         * every case.
                                                         */
                                                        @Override public boolean renderElement(final SubLevelOverlay element, final boolean highlighted, final boolean temporary, final double depth, final float boxScale, final double x, final double y, final MinimapElementRenderInfo renderInfo, final GuiGraphics guiGraphics, final MultiBufferSource.BufferSource bufferSource) {
                                                                      if (!temporary && this.projection != null) {
                                                                          this.context.drawMinimapOverlay(guiGraphics, element, renderInfo, this.projection, x, y, SableXaeroClientConfig.drawMinimapLabels());
                                                                      }
                                                                      return false;
                                                        }

                                                public void preRender(final MinimapElementRenderInfo renderInfo, final MultiBufferSource.BufferSource bufferSource, final MultiTextureRenderTypeRendererProvider renderTypeProvider) {
                                                                      // Taking the snapshot once per frame means every
                                                                      // element in the frame is projected with the same
                                                                      // values.
                                                                      this.projection = XaeroMinimapProjection.read(this.handler);
                                                                      // begin and finish bracket every drawMinimapOverlay
                                                                      // call made in between.
                                                                      this.context.begin(renderInfo.partialTicks);
                                                }

                                               public void postRender(final MinimapElementRenderInfo renderInfo, final MultiBufferSource.BufferSource bufferSource, final MultiTextureRenderTypeRendererProvider renderTypeProvider) {
                                                                      // Clearing the snapshot stops a stale projection
                                                                      // from being used if renderElement runs outside a
                                                                      // preRender/postRender pair.
                                                                      this.projection = null;
                                                                      this.context.finish();
                                                }

                                                   public boolean shouldRender(final MinimapElementRenderLocation location) {
                                                               // Accepts only the in-minimap location, and only
                                                               // while the minimap option is enabled.
                                                               return SableXaeroClientConfig.renderMinimap() && location == MinimapElementRenderLocation.IN_MINIMAP;
                                                 }

                            /**
                             * Describes each overlay to Xaero. Its position comes from the
                             * sub-level's world transform, it has no interaction area, and it has
                             * a wide render box and fixed menu and filter names.
                             */
                            private static final class Reader extends MinimapElementReader<SubLevelOverlay, SubLevelMapRenderState> {
                                                       /**
                                                        * Hides every overlay whenever the minimap option is
                                                        * off, matching the check in shouldRender.
                                                        */
                                                       @Override public boolean isHidden(final SubLevelOverlay element, final SubLevelMapRenderState context) {
                                                                       return !SableXaeroClientConfig.renderMinimap();
                                                         }

                                                       /**
                                                        * The anchor is the origin of the overlay's world
                                                        * transform, and the Y and Z getters below use the
                                                        * same origin.
                                                        */
                                                       @Override public double getRenderX(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return element.worldTransform().originX();
                                                         }

                                                       @Override public double getRenderY(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return element.worldTransform().originY();
                                                         }

                                                       @Override public double getRenderZ(final SubLevelOverlay element, final SubLevelMapRenderState context, final float partialTicks) {
                                                                       return element.worldTransform().originZ();
                                                         }

                                                       /**
                                                        * All four interaction box edges are 0, which gives
                                                        * an empty box, and isInteractable returns false for
                                                        * every location.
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
                                                        * Render box edges are plus or minus
                                                        * RENDER_BOX_RADIUS around the origin, e.g. -65536
                                                        * to 65536 on each axis, so the box reaches far past
                                                        * the anchor point of a large sub-level.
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
                                                        * Menu and filter names are the same constants for
                                                        * every overlay and match the world-map reader.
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

                                                       /**
                                                        * Fixed colour constant shared with the world-map
                                                        * reader.
                                                        */
                                                       @Override public int getRightClickTitleBackgroundColor(final SubLevelOverlay element) {
                                                                       return 0xFFCCD6E0;
                                                         }

                                                               /**
                                                                * Returns false for every overlay, as the world-map
                                                                * reader does.
                                                                */
                                                               public boolean shouldScaleBoxWithOptionalScale() {
                                                                               return false;
                                                                 }

                                                       @Override public boolean isInteractable(final MinimapElementRenderLocation location, final SubLevelOverlay element) {
                                                                       return false;
                                                         }
                                      }

                            /**
                             * Feeds overlays from the render state. begin prepares them, hasNext
                             * and getNext walk them, and end clears the iterator, so each pass
                             * starts again from prepareOverlays.
                             */
                            private static final class Provider extends MinimapElementRenderProvider<SubLevelOverlay, SubLevelMapRenderState> {
                                                       @Override public void begin(final MinimapElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       context.prepareOverlays();
                                                         }

                                                       @Override public boolean hasNext(final MinimapElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       return context.hasNextOverlay();
                                                         }

                                                       @Override public SubLevelOverlay getNext(final MinimapElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       return context.nextOverlay();
                                                         }

                                                       @Override public void end(final MinimapElementRenderLocation location, final SubLevelMapRenderState context) {
                                                                       context.clearOverlayIterator();
                                                         }
                                      }
}
