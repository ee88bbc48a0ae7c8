/*
 * Turns the cached sub-level overlays from SubLevelMapCollector into filled quads and optional
 * name labels on map screens, by one of two paths. In the anchor path, prepareElements queues
 * every overlay's anchor vertices, the caller projects each one and passes its screen position to
 * captureAnchor, and once every anchor kind of a sub-level has arrived an affine screen transform
 * is fitted for drawResolved. In the direct path, prepareOverlays exposes the overlays, and
 * drawWorldMapOverlay or drawMinimapOverlay place each vertex by its map offset from the overlay
 * origin. begin, finish and both prepare calls reset the shared lists, maps and iterators between
 * passes.
 */
package dev.codex.sablexaero.client.render;

import dev.codex.sablexaero.client.config.SableXaeroClientConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.map.element.render.ElementRenderInfo;

public final class SubLevelMapRenderState {
    /**
     * Flattened anchors of all overlays in collector order; only the anchor path fills it, and
     * iterator walks it.
     */
    private final List<SubLevelMapCollector.AnchorVertex> elements = new ArrayList<>();
    /**
     * Screen points captured so far per sub-level id; an entry is dropped once its overlay
     * resolves.
     */
    private final Map<UUID, AnchorAccumulator> accumulators = new HashMap<>();
    /**
     * Overlays still waiting to resolve in this pass; captureAnchor removes an entry when it
     * resolves, so each id yields at most one ResolvedOverlay per prepareElements.
     */
    private final Map<UUID, SubLevelMapCollector.SubLevelOverlay> overlayById = new HashMap<>();
    private List<SubLevelMapCollector.SubLevelOverlay> overlays = List.of();
    private Iterator<SubLevelMapCollector.AnchorVertex> iterator = Collections.emptyIterator();
    private Iterator<SubLevelMapCollector.SubLevelOverlay> overlayIterator = Collections.emptyIterator();
    private float partialTicks;

    /**
     * Clears all per-pass state and records the frame's partial ticks; finish performs the same
     * reset without touching partialTicks.
     */
    public void begin(float partialTicks) {
        this.partialTicks = partialTicks;
        this.elements.clear();
        this.overlays = List.of();
        this.accumulators.clear();
        this.overlayById.clear();
        this.iterator = Collections.emptyIterator();
        this.overlayIterator = Collections.emptyIterator();
    }

    /**
     * Rebuilds the anchor path from the current collector cache, discarding accumulated points and
     * any overlays left unresolved by the previous pass. If two overlays share an id, the later
     * one replaces the earlier in overlayById while the anchors of both stay queued.
     */
    public void prepareElements() {
        this.accumulators.clear();
        this.overlayById.clear();
        this.elements.clear();
        this.overlays = SubLevelMapCollector.cachedOverlays();
        for (SubLevelMapCollector.SubLevelOverlay overlay : this.overlays) {
            this.overlayById.put(overlay.subLevelId(), overlay);
            this.elements.addAll(overlay.anchors());
        }
        // The ArrayList iterator is fail-fast, so elements must not change until iteration ends or
        // the iterator is cleared.
        this.iterator = this.elements.iterator();
    }

    /**
     * Sets up the direct path; the anchor state is emptied, so captureAnchor called after this
     * finds no overlay and returns null.
     */
    public void prepareOverlays() {
        this.accumulators.clear();
        this.overlayById.clear();
        this.elements.clear();
        this.overlays = SubLevelMapCollector.cachedOverlays();
        this.iterator = Collections.emptyIterator();
        this.overlayIterator = this.overlays.iterator();
    }

    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public SubLevelMapCollector.AnchorVertex next() {
        return this.iterator.next();
    }

    /**
     * Drops the remaining anchors so hasNext reports false, without clearing the list itself.
     */
    public void clearIterator() {
        this.iterator = Collections.emptyIterator();
    }

    public boolean hasNextOverlay() {
        return this.overlayIterator.hasNext();
    }

    public SubLevelMapCollector.SubLevelOverlay nextOverlay() {
        return this.overlayIterator.next();
    }

    public void clearOverlayIterator() {
        this.overlayIterator = Collections.emptyIterator();
    }

    /**
     * Records one anchor's projected screen position and returns a ResolvedOverlay only on the
     * call that completes the set for that sub-level; earlier calls return null. Repeating a kind
     * overwrites its point rather than counting twice.
     */
    @Nullable
    public ResolvedOverlay captureAnchor(SubLevelMapCollector.AnchorVertex anchor, double screenX, double screenY) {
        AnchorAccumulator accumulator = this.accumulators.computeIfAbsent(anchor.subLevelId(), ignored -> new AnchorAccumulator());
        accumulator.capture(anchor.anchorKind(), new FootprintDrawUtil.ScreenPoint(screenX, screenY));
        if (!accumulator.isComplete()) {
            return null;
        }
        // Removing the overlay here means further anchors of the same id keep returning null, even
        // though their accumulator stays complete.
        SubLevelMapCollector.SubLevelOverlay overlay = this.overlayById.remove(anchor.subLevelId());
        // An id absent from overlayById, because it already resolved or was never prepared, leaves
        // its accumulator in place and yields nothing.
        if (overlay == null) {
            return null;
        }
        this.accumulators.remove(anchor.subLevelId());
        return new ResolvedOverlay(overlay, accumulator.toTransform(overlay.worldTransform().originX(), overlay.worldTransform().originZ(), overlay.xSpan(), overlay.zSpan()));
    }

    /**
     * Draws the overlay's surface patches through the fitted affine transform, then a label at the
     * projected label point, placed in absolute coordinates with the current pose matrix and the
     * world-map label scale.
     */
    public void drawResolved(GuiGraphics guiGraphics, ResolvedOverlay resolvedOverlay, boolean drawLabels) {
        SubLevelMapCollector.SubLevelOverlay overlay = resolvedOverlay.overlay();
        ScreenTransform screenTransform = resolvedOverlay.transform();
        drawPatches(guiGraphics, screenTransform, overlay.worldTransform(), overlay.surfacePatches());
        // A label needs drawLabels, a non-null label and a projected bounding box of at least
        // labelMinArea.
        if (!drawLabels || overlay.label() == null || !shouldDrawLabel(screenTransform, overlay.worldTransform(), overlay.surfacePatches())) {
            return;
        }
        FootprintDrawUtil.ScreenPoint labelPosition = project(screenTransform, overlay.worldTransform(), overlay.labelPoint());
        FootprintDrawUtil.drawAbsoluteLabel(
            guiGraphics,
            guiGraphics.pose().last().pose(),
            labelPosition,
            Minecraft.getInstance().font,
            overlay.label(),
            SableXaeroClientConfig.worldMapLabelScale(),
            SableXaeroClientConfig.maxLabelLength()
        );
    }

    /**
     * Direct world-map path: every vertex comes out as its offset from the overlay origin in map
     * units plus the caller's origin remainder, and the label is drawn with drawLocalLabel in that
     * same frame.
     */
    public void drawWorldMapOverlay(
        GuiGraphics guiGraphics,
        SubLevelMapCollector.SubLevelOverlay overlay,
        ElementRenderInfo renderInfo,
        double originRemainderX,
        double originRemainderZ,
        boolean drawLabels
    ) {
        drawWorldMapPatches(guiGraphics, overlay, renderInfo, originRemainderX, originRemainderZ);
        if (!drawLabels || overlay.label() == null || !shouldDrawWorldMapLabel(overlay, renderInfo, originRemainderX, originRemainderZ)) {
            return;
        }
        FootprintDrawUtil.drawLocalLabel(
            guiGraphics,
            projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, overlay.labelPoint()),
            Minecraft.getInstance().font,
            overlay.label(),
            SableXaeroClientConfig.worldMapLabelScale(),
            SableXaeroClientConfig.maxLabelLength()
        );
    }

    /**
     * Minimap counterpart: it reads minimapSurfacePatches instead of surfacePatches, projects
     * through the projection object instead of the world-map formula, and uses the minimap label
     * scale.
     */
    public void drawMinimapOverlay(
        GuiGraphics guiGraphics,
        SubLevelMapCollector.SubLevelOverlay overlay,
        MinimapElementRenderInfo renderInfo,
        XaeroMinimapProjection projection,
        double originRemainderX,
        double originRemainderY,
        boolean drawLabels
    ) {
        drawMinimapPatches(guiGraphics, overlay, renderInfo, projection, originRemainderX, originRemainderY);
        if (!drawLabels
            || overlay.label() == null
            || !shouldDrawMinimapLabel(overlay, renderInfo, projection, originRemainderX, originRemainderY)) {
            return;
        }
        FootprintDrawUtil.drawLocalLabel(
            guiGraphics,
            projectMinimap(overlay, renderInfo, projection, originRemainderX, originRemainderY, overlay.labelPoint()),
            Minecraft.getInstance().font,
            overlay.label(),
            SableXaeroClientConfig.minimapLabelScale(),
            SableXaeroClientConfig.maxLabelLength()
        );
    }

    public void finish() {
        this.elements.clear();
        this.overlays = List.of();
        this.accumulators.clear();
        this.overlayById.clear();
        this.iterator = Collections.emptyIterator();
        this.overlayIterator = Collections.emptyIterator();
    }

    private static void drawPatches(
        GuiGraphics guiGraphics,
        ScreenTransform screenTransform,
        SubLevelMapCollector.WorldTransformSnapshot worldTransform,
        List<SubLevelMapCollector.SurfacePatch> surfacePatches
    ) {
        // try-with-resources closes the batch even if a projection throws partway through the
        // patches.
        try (FootprintDrawUtil.PolygonBatch batch = FootprintDrawUtil.beginPolygonBatch(guiGraphics.pose().last().pose())) {
            for (SubLevelMapCollector.SurfacePatch patch : surfacePatches) {
                batch.addQuad(
                    project(screenTransform, worldTransform, patch.a()),
                    project(screenTransform, worldTransform, patch.b()),
                    project(screenTransform, worldTransform, patch.c()),
                    project(screenTransform, worldTransform, patch.d()),
                    patch.color()
                );
            }
        }
    }

    private static void drawWorldMapPatches(
        GuiGraphics guiGraphics,
        SubLevelMapCollector.SubLevelOverlay overlay,
        ElementRenderInfo renderInfo,
        double originRemainderX,
        double originRemainderZ
    ) {
        try (FootprintDrawUtil.PolygonBatch batch = FootprintDrawUtil.beginPolygonBatch(guiGraphics.pose().last().pose())) {
            for (SubLevelMapCollector.SurfacePatch patch : overlay.surfacePatches()) {
                batch.addQuad(
                    projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.a()),
                    projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.b()),
                    projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.c()),
                    projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.d()),
                    patch.color()
                );
            }
        }
    }

    private static void drawMinimapPatches(
        GuiGraphics guiGraphics,
        SubLevelMapCollector.SubLevelOverlay overlay,
        MinimapElementRenderInfo renderInfo,
        XaeroMinimapProjection projection,
        double originRemainderX,
        double originRemainderY
    ) {
        // The origin's raw projection is computed once per overlay here and shared by every
        // vertex, whereas the shorter projectMinimap overload repeats it on each call.
        FootprintDrawUtil.ScreenPoint originRaw = projection.projectMapPoint(
            overlay.worldTransform().originX(),
            overlay.worldTransform().originZ(),
            renderInfo
        );
        try (FootprintDrawUtil.PolygonBatch batch = FootprintDrawUtil.beginPolygonBatch(guiGraphics.pose().last().pose())) {
            for (SubLevelMapCollector.SurfacePatch patch : overlay.minimapSurfacePatches()) {
                batch.addQuad(
                    projectMinimap(overlay, renderInfo, projection, originRaw, originRemainderX, originRemainderY, patch.a()),
                    projectMinimap(overlay, renderInfo, projection, originRaw, originRemainderX, originRemainderY, patch.b()),
                    projectMinimap(overlay, renderInfo, projection, originRaw, originRemainderX, originRemainderY, patch.c()),
                    projectMinimap(overlay, renderInfo, projection, originRaw, originRemainderX, originRemainderY, patch.d()),
                    patch.color()
                );
            }
        }
    }

    /**
     * Maps a local point to world space with the snapshot, then to screen with the fitted
     * transform; the world y coordinate is dropped.
     */
    private static FootprintDrawUtil.ScreenPoint project(
        ScreenTransform screenTransform,
        SubLevelMapCollector.WorldTransformSnapshot worldTransform,
        SubLevelMapCollector.LocalPoint point
    ) {
        Vector3d world = worldTransform.apply(point);
        return screenTransform.apply(world.x, world.z);
    }

    /**
     * Because worldMapRaw is linear, subtracting the origin's raw value cancels renderPos, leaving
     * (world − origin) / renderEntityDimensionScale × scale plus the remainder. Example: world.x
     * 110, originX 100, dimension scale 1, scale 2 and remainder 0.5 give 20.5.
     */
    private static FootprintDrawUtil.ScreenPoint projectWorldMap(
        SubLevelMapCollector.SubLevelOverlay overlay,
        ElementRenderInfo renderInfo,
        double originRemainderX,
        double originRemainderZ,
        SubLevelMapCollector.LocalPoint point
    ) {
        Vector3d world = overlay.worldTransform().apply(point);
        double originRawX = worldMapRaw(overlay.worldTransform().originX(), renderInfo.renderPos.x, renderInfo);
        double originRawZ = worldMapRaw(overlay.worldTransform().originZ(), renderInfo.renderPos.z, renderInfo);
        double rawX = worldMapRaw(world.x, renderInfo.renderPos.x, renderInfo);
        double rawZ = worldMapRaw(world.z, renderInfo.renderPos.z, renderInfo);
        return new FootprintDrawUtil.ScreenPoint(
            rawX - originRawX + originRemainderX,
            rawZ - originRawZ + originRemainderZ
        );
    }

    private static FootprintDrawUtil.ScreenPoint projectMinimap(
        SubLevelMapCollector.SubLevelOverlay overlay,
        MinimapElementRenderInfo renderInfo,
        XaeroMinimapProjection projection,
        FootprintDrawUtil.ScreenPoint originRaw,
        double originRemainderX,
        double originRemainderY,
        SubLevelMapCollector.LocalPoint point
    ) {
        Vector3d world = overlay.worldTransform().apply(point);
        FootprintDrawUtil.ScreenPoint raw = projection.projectMapPoint(world.x, world.z, renderInfo);
        return new FootprintDrawUtil.ScreenPoint(
            raw.x() - originRaw.x() + originRemainderX,
            raw.y() - originRaw.y() + originRemainderY
        );
    }

    /**
     * Converts a world coordinate to map units: divide by the dimension scale, subtract the render
     * position, multiply by the map scale. Example: 160 / 8 = 20, minus render position 15 gives
     * 5, times scale 2 gives 10.
     */
    private static double worldMapRaw(double worldCoordinate, double renderCoordinate, ElementRenderInfo renderInfo) {
        return (worldCoordinate / renderInfo.renderEntityDimensionScale - renderCoordinate) * renderInfo.scale;
    }

    /**
     * Decides on the label from the axis-aligned screen bounding box of all projected patch
     * corners; a box 30 wide and 20 tall has area 600, which is compared against labelMinArea.
     */
    private static boolean shouldDrawLabel(
        ScreenTransform screenTransform,
        SubLevelMapCollector.WorldTransformSnapshot worldTransform,
        List<SubLevelMapCollector.SurfacePatch> surfacePatches
    ) {
        // Without this guard the bounds would keep their infinite starting values, and (−∞)·(−∞) =
        // +∞ would pass the area test for an overlay with no patches.
        if (surfacePatches.isEmpty()) {
            return false;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (SubLevelMapCollector.SurfacePatch patch : surfacePatches) {
            FootprintDrawUtil.ScreenPoint a = project(screenTransform, worldTransform, patch.a());
            FootprintDrawUtil.ScreenPoint b = project(screenTransform, worldTransform, patch.b());
            FootprintDrawUtil.ScreenPoint c = project(screenTransform, worldTransform, patch.c());
            FootprintDrawUtil.ScreenPoint d = project(screenTransform, worldTransform, patch.d());
            minX = min(minX, a.x(), b.x(), c.x(), d.x());
            minY = min(minY, a.y(), b.y(), c.y(), d.y());
            maxX = max(maxX, a.x(), b.x(), c.x(), d.x());
            maxY = max(maxY, a.y(), b.y(), c.y(), d.y());
        }
        return (maxX - minX) * (maxY - minY) >= SableXaeroClientConfig.labelMinArea();
    }

    /**
     * Same bounding-box area test as shouldDrawLabel, using the world-map projection.
     */
    private static boolean shouldDrawWorldMapLabel(
        SubLevelMapCollector.SubLevelOverlay overlay,
        ElementRenderInfo renderInfo,
        double originRemainderX,
        double originRemainderZ
    ) {
        if (overlay.surfacePatches().isEmpty()) {
            return false;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (SubLevelMapCollector.SurfacePatch patch : overlay.surfacePatches()) {
            FootprintDrawUtil.ScreenPoint a = projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.a());
            FootprintDrawUtil.ScreenPoint b = projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.b());
            FootprintDrawUtil.ScreenPoint c = projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.c());
            FootprintDrawUtil.ScreenPoint d = projectWorldMap(overlay, renderInfo, originRemainderX, originRemainderZ, patch.d());
            minX = min(minX, a.x(), b.x(), c.x(), d.x());
            minY = min(minY, a.y(), b.y(), c.y(), d.y());
            maxX = max(maxX, a.x(), b.x(), c.x(), d.x());
            maxY = max(maxY, a.y(), b.y(), c.y(), d.y());
        }
        return (maxX - minX) * (maxY - minY) >= SableXaeroClientConfig.labelMinArea();
    }

    /**
     * Same test on minimapSurfacePatches; each projectMinimap call here projects the overlay
     * origin again.
     */
    private static boolean shouldDrawMinimapLabel(
        SubLevelMapCollector.SubLevelOverlay overlay,
        MinimapElementRenderInfo renderInfo,
        XaeroMinimapProjection projection,
        double originRemainderX,
        double originRemainderY
    ) {
        if (overlay.minimapSurfacePatches().isEmpty()) {
            return false;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (SubLevelMapCollector.SurfacePatch patch : overlay.minimapSurfacePatches()) {
            FootprintDrawUtil.ScreenPoint a = projectMinimap(overlay, renderInfo, projection, originRemainderX, originRemainderY, patch.a());
            FootprintDrawUtil.ScreenPoint b = projectMinimap(overlay, renderInfo, projection, originRemainderX, originRemainderY, patch.b());
            FootprintDrawUtil.ScreenPoint c = projectMinimap(overlay, renderInfo, projection, originRemainderX, originRemainderY, patch.c());
            FootprintDrawUtil.ScreenPoint d = projectMinimap(overlay, renderInfo, projection, originRemainderX, originRemainderY, patch.d());
            minX = min(minX, a.x(), b.x(), c.x(), d.x());
            minY = min(minY, a.y(), b.y(), c.y(), d.y());
            maxX = max(maxX, a.x(), b.x(), c.x(), d.x());
            maxY = max(maxY, a.y(), b.y(), c.y(), d.y());
        }
        return (maxX - minX) * (maxY - minY) >= SableXaeroClientConfig.labelMinArea();
    }

    /**
     * Overload that projects the origin itself, used for label placement and the label-size test.
     */
    private static FootprintDrawUtil.ScreenPoint projectMinimap(
        SubLevelMapCollector.SubLevelOverlay overlay,
        MinimapElementRenderInfo renderInfo,
        XaeroMinimapProjection projection,
        double originRemainderX,
        double originRemainderY,
        SubLevelMapCollector.LocalPoint point
    ) {
        FootprintDrawUtil.ScreenPoint originRaw = projection.projectMapPoint(
            overlay.worldTransform().originX(),
            overlay.worldTransform().originZ(),
            renderInfo
        );
        return projectMinimap(overlay, renderInfo, projection, originRaw, originRemainderX, originRemainderY, point);
    }

    /**
     * Folds four corner values into a running minimum; starting from positive infinity, the first
     * patch sets it.
     */
    private static double min(double current, double a, double b, double c, double d) {
        return Math.min(current, Math.min(Math.min(a, b), Math.min(c, d)));
    }

    private static double max(double current, double a, double b, double c, double d) {
        return Math.max(current, Math.max(Math.max(a, b), Math.max(c, d)));
    }

    /**
     * Collects the screen positions of one sub-level's anchors keyed by AnchorKind; the EnumMap
     * holds one point per kind, so completeness means every enum value was seen at least once.
     */
    private static final class AnchorAccumulator {
        private final EnumMap<SubLevelMapCollector.AnchorKind, FootprintDrawUtil.ScreenPoint> screenPoints = new EnumMap<>(SubLevelMapCollector.AnchorKind.class);

        void capture(SubLevelMapCollector.AnchorKind anchorKind, FootprintDrawUtil.ScreenPoint point) {
            this.screenPoints.put(anchorKind, point);
        }

        boolean isComplete() {
            return this.screenPoints.size() == SubLevelMapCollector.AnchorKind.values().length;
        }

        /**
         * Fits an affine map from world x/z to screen. Each basis vector is the screen step per
         * world unit along that axis: X_NEG at (40, 50) and X_POS at (80, 50) with xSpan 20 give
         * xBasis (2, 0), and a span of zero yields infinite or NaN components. The screen origin
         * is the equal-weight average of the ORIGIN point and the midpoints of the X and Z pairs,
         * so (60, 50), (60, 50) and (63, 53) average to (61, 51).
         */
        ScreenTransform toTransform(double originWorldX, double originWorldZ, double xSpan, double zSpan) {
            FootprintDrawUtil.ScreenPoint origin = this.screenPoints.get(SubLevelMapCollector.AnchorKind.ORIGIN);
            FootprintDrawUtil.ScreenPoint xNeg = this.screenPoints.get(SubLevelMapCollector.AnchorKind.X_NEG);
            FootprintDrawUtil.ScreenPoint xPos = this.screenPoints.get(SubLevelMapCollector.AnchorKind.X_POS);
            FootprintDrawUtil.ScreenPoint zNeg = this.screenPoints.get(SubLevelMapCollector.AnchorKind.Z_NEG);
            FootprintDrawUtil.ScreenPoint zPos = this.screenPoints.get(SubLevelMapCollector.AnchorKind.Z_POS);

            FootprintDrawUtil.ScreenPoint xMid = midpoint(xNeg, xPos);
            FootprintDrawUtil.ScreenPoint zMid = midpoint(zNeg, zPos);
            FootprintDrawUtil.ScreenPoint averagedOrigin = average(origin, xMid, zMid);
            return new ScreenTransform(
                averagedOrigin,
                new FootprintDrawUtil.ScreenPoint((xPos.x() - xNeg.x()) / xSpan, (xPos.y() - xNeg.y()) / xSpan),
                new FootprintDrawUtil.ScreenPoint((zPos.x() - zNeg.x()) / zSpan, (zPos.y() - zNeg.y()) / zSpan),
                originWorldX,
                originWorldZ
            );
        }

        private static FootprintDrawUtil.ScreenPoint midpoint(
            FootprintDrawUtil.ScreenPoint first,
            FootprintDrawUtil.ScreenPoint second
        ) {
            return new FootprintDrawUtil.ScreenPoint((first.x() + second.x()) * 0.5, (first.y() + second.y()) * 0.5);
        }

        /**
         * Arithmetic mean of the given points; it is called here with exactly three.
         */
        private static FootprintDrawUtil.ScreenPoint average(FootprintDrawUtil.ScreenPoint... points) {
            double x = 0.0D;
            double y = 0.0D;
            for (FootprintDrawUtil.ScreenPoint point : points) {
                x += point.x();
                y += point.y();
            }
            return new FootprintDrawUtil.ScreenPoint(x / points.length, y / points.length);
        }
    }

    /**
     * Pairs an overlay with its fitted transform; only this class constructs it, and snapshot and
     * withSnapshot let callers read the six screen values and substitute new ones while the world
     * origin stays fixed.
     */
    public static final class ResolvedOverlay {
        private final SubLevelMapCollector.SubLevelOverlay overlay;
        private final ScreenTransform transform;

        private ResolvedOverlay(SubLevelMapCollector.SubLevelOverlay overlay, ScreenTransform transform) {
            this.overlay = overlay;
            this.transform = transform;
        }

        private SubLevelMapCollector.SubLevelOverlay overlay() {
            return this.overlay;
        }

        private ScreenTransform transform() {
            return this.transform;
        }

        public UUID subLevelId() {
            return this.overlay.subLevelId();
        }

        public TransformSnapshot snapshot() {
            return this.transform.toSnapshot();
        }

        public ResolvedOverlay withSnapshot(TransformSnapshot snapshot) {
            return new ResolvedOverlay(this.overlay, this.transform.withSnapshot(snapshot));
        }
    }

    /**
     * The world origin is kept alongside the screen basis so apply can work in offsets from it.
     */
    private record ScreenTransform(
        FootprintDrawUtil.ScreenPoint origin,
        FootprintDrawUtil.ScreenPoint xBasis,
        FootprintDrawUtil.ScreenPoint zBasis,
        double originWorldX,
        double originWorldZ
    ) {
        /**
         * Example: origin (61, 51), xBasis (2, 0), zBasis (0, 2) and world origin (100, 200);
         * world point (103, 199) gives offsets (3, −1) and screen point (67, 49).
         */
        FootprintDrawUtil.ScreenPoint apply(double worldX, double worldZ) {
            double localX = worldX - this.originWorldX;
            double localZ = worldZ - this.originWorldZ;
            return new FootprintDrawUtil.ScreenPoint(
                this.origin.x() + localX * this.xBasis.x() + localZ * this.zBasis.x(),
                this.origin.y() + localX * this.xBasis.y() + localZ * this.zBasis.y()
            );
        }

        /**
         * The world origin is left out; withSnapshot takes it back from this transform.
         */
        TransformSnapshot toSnapshot() {
            return new TransformSnapshot(
                this.origin.x(),
                this.origin.y(),
                this.xBasis.x(),
                this.xBasis.y(),
                this.zBasis.x(),
                this.zBasis.y()
            );
        }

        ScreenTransform withSnapshot(TransformSnapshot snapshot) {
            return new ScreenTransform(
                new FootprintDrawUtil.ScreenPoint(snapshot.originX(), snapshot.originY()),
                new FootprintDrawUtil.ScreenPoint(snapshot.xBasisX(), snapshot.xBasisY()),
                new FootprintDrawUtil.ScreenPoint(snapshot.zBasisX(), snapshot.zBasisY()),
                this.originWorldX,
                this.originWorldZ
            );
        }
    }

    /**
     * The six screen-space numbers of a fitted transform, without its world origin.
     */
    public record TransformSnapshot(
        double originX,
        double originY,
        double xBasisX,
        double xBasisY,
        double zBasisX,
        double zBasisY
    ) {}
}
