/*
 * Builds map overlays for the sub-levels of a client level. It reads each sub-level's blocks from
 * its plot chunks and turns them into colored boxes, either voxel by voxel with greedy merging or
 * by coarse top-down sampling for large sub-levels. It then turns the box faces that point upward
 * in world space into quad patches. Surfaces, stabilized transforms and prepared patches live in
 * three static maps keyed by sub-level UUID, and a cache generation counter invalidates them
 * together. Callers run updateCachedOverlays each tick and read the result through
 * cachedOverlays(). clearCaches, markOverlayDirty and requestWorldMapDetail steer when the next
 * rebuild happens and how detailed it is.
 */
package dev.codex.sablexaero.client.render;

import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Every member is static, so all callers share the caches and the overlay snapshot held in these
 * fields.
 */
public final class SubLevelMapCollector {
    /**
     * Sentinel that resolvedMapColor returns when no resolver yields a color; callers test for it
     * before adding alpha, so a block with this result gets no colored cell.
     */
    private static final int NO_COLOR = Integer.MIN_VALUE;
    /**
     * A face counts as visible from above only when the upward component of its world normal
     * exceeds this value, so faces within about two degrees of vertical are dropped.
     */
    private static final double FACE_VISIBILITY_THRESHOLD = 0.035D;
    /**
     * Built surfaces per sub-level, reused until the plot signature, the cache generation or the
     * configured TTL says otherwise.
     */
    private static final Map<UUID, CachedSurface> SURFACE_CACHE = new HashMap<>();
    /**
     * Last stabilized transform per sub-level; stabilizedWorldTransform filters each new pose
     * against it.
     */
    private static final Map<UUID, WorldTransformSnapshot> TRANSFORM_CACHE = new HashMap<>();
    /**
     * Prepared face patches per sub-level, reused while the surface and the quantized orientation
     * stay the same.
     */
    private static final Map<UUID, PreparedPatchCache> PATCH_CACHE = new HashMap<>();
    private static List<SubLevelOverlay> cachedOverlays = List.of();
    @Nullable
    private static ClientLevel cachedOverlayLevel;
    private static long cachedOverlayGameTime = Long.MIN_VALUE;
    private static boolean overlayDirty = true;
    /**
     * Counts consecutive empty collections during which the previous non-empty snapshot was kept;
     * capped at five in updateCachedOverlays.
     */
    private static int emptyOverlayGraceRetries;
    /**
     * Game time up to which world-map detail is built; set by requestWorldMapDetail and reset to
     * Long.MIN_VALUE on clear.
     */
    private static long worldMapDetailUntilGameTime = Long.MIN_VALUE;
    /**
     * Incremented by clearCaches and copied into every CachedSurface, so an entry built before a
     * clear fails the equality test in getOrCreateSurface and preparedPatches.
     */
    private static long cacheGeneration;
    /**
     * Origin and basis tolerances for stabilizeComponent. For example, an origin change of 0.1 is
     * ignored, a change of 0.5 moves by 0.5 * 0.08 = 0.04, and a change of 1.0 is taken in full.
     */
    private static final double WORLD_ORIGIN_SNAP_TOLERANCE = 0.14D;
    private static final double WORLD_ORIGIN_BLEND_TOLERANCE = 0.85D;
    private static final double WORLD_BASIS_SNAP_TOLERANCE = 0.014D;
    private static final double WORLD_BASIS_BLEND_TOLERANCE = 0.075D;
    private static final double WORLD_BLEND_FACTOR = 0.08D;
    /**
     * Divides the configured column budget for the large-surface sampling grid, so a budget of
     * 20000 allows about 2500 sampled columns.
     */
    private static final int LARGE_SURFACE_EFFECTIVE_BUDGET_DIVISOR = 8;
    /**
     * Large-surface heights snap down to multiples of 4 and colors to 32-wide channel buckets, so
     * neighbouring samples more often match and merge into one box.
     */
    private static final int LARGE_SURFACE_HEIGHT_BUCKET_SIZE = 4;
    private static final int LARGE_SURFACE_COLOR_BUCKET_SIZE = 32;
    /**
     * The divisors below shrink the configured limits only when the performance cache is on; see
     * effectiveDetailedScanVolumeLimit and effectiveMinimapPatchBudget.
     */
    private static final int DETAILED_SCAN_EFFECTIVE_LIMIT_DIVISOR = 4;
    private static final int MINIMAP_EFFECTIVE_BUDGET_DIVISOR = 4;
    /**
     * Minimum snapshot interval while the performance cache is on, even if the configured interval
     * is shorter.
     */
    private static final int PERFORMANCE_OVERLAY_INTERVAL_TICKS = 5;
    /**
     * Length of the world-map detail window that requestWorldMapDetail opens or extends.
     */
    private static final int WORLD_MAP_DETAIL_GRACE_TICKS = 40;

    private SubLevelMapCollector() {
    }

    /**
     * Empties all three maps and the snapshot, then bumps the generation. Any surface or patch
     * entry still carrying the old generation therefore counts as stale.
     */
    public static void clearCaches() {
        SURFACE_CACHE.clear();
        TRANSFORM_CACHE.clear();
        PATCH_CACHE.clear();
        clearOverlaySnapshot();
        cacheGeneration++;
    }

    /**
     * Only flags the snapshot. With the performance cache on, updateCachedOverlays still waits for
     * the interval before collecting; with it off, the next call collects at once.
     */
    public static void markOverlayDirty() {
        overlayDirty = true;
    }

    /**
     * Opens or extends a 40-tick detail window. The snapshot is marked dirty only when the window
     * had already lapsed, so repeated requests inside a live window do not force rebuilds.
     * Example: at time 100 with the window ending at 120, nothing is marked dirty and the end
     * becomes max(120, 140) = 140.
     */
    public static void requestWorldMapDetail(@Nullable ClientLevel level) {
        if (level == null) {
            return;
        }
        long gameTime = level.getGameTime();
        if (gameTime > worldMapDetailUntilGameTime) {
            overlayDirty = true;
        }
        worldMapDetailUntilGameTime = Math.max(worldMapDetailUntilGameTime, gameTime + WORLD_MAP_DETAIL_GRACE_TICKS);
    }

    /**
     * Decides per call whether to recollect. A different level, including the null left by a
     * clear, always forces collection. Otherwise it waits for the interval, except that a dirty
     * snapshot is rebuilt at once when the performance cache is off. Example: with the cache on,
     * an interval of 5, a dirty snapshot and 2 elapsed ticks, nothing happens until tick 5.
     */
    public static void updateCachedOverlays(@Nullable ClientLevel level) {
        if (level == null) {
            clearOverlaySnapshot();
            return;
        }

        long gameTime = level.getGameTime();
        long elapsedTicks = gameTime - cachedOverlayGameTime;
        int intervalTicks = overlaySnapshotIntervalTicks();
        boolean shouldCollect = cachedOverlayLevel != level
                || (!overlayDirty && elapsedTicks >= intervalTicks)
                || (overlayDirty && (!SableXaeroClientConfig.performanceCache() || elapsedTicks >= intervalTicks));
        if (!shouldCollect) {
            return;
        }

        // Collects at partial tick 1.0, which gives the pose at the end of the current tick rather
        // than an interpolated render pose.
        List<SubLevelOverlay> collectedOverlays = collect(level, 1.0F);
        // Keep the previous snapshot for a few empty collections to avoid flicker while sub-levels reload
        if (collectedOverlays.isEmpty()
                && !cachedOverlays.isEmpty()
                && cachedOverlayLevel == level
                && emptyOverlayGraceRetries < 5) {
            // The timestamp and the dirty flag still update, so the next retry waits a full
            // interval instead of running every tick.
            emptyOverlayGraceRetries++;
            cachedOverlayGameTime = gameTime;
            overlayDirty = false;
            return;
        }

        cachedOverlays = collectedOverlays;
        cachedOverlayLevel = level;
        cachedOverlayGameTime = gameTime;
        overlayDirty = false;
        // The counter resets only after a non-empty result. Once five retries have passed, an
        // empty result replaces the snapshot, and later empties have nothing left to preserve.
        emptyOverlayGraceRetries = collectedOverlays.isEmpty() ? emptyOverlayGraceRetries : 0;
    }

    /**
     * Returns whatever the last accepted collection produced; it never triggers collection itself.
     */
    public static List<SubLevelOverlay> cachedOverlays() {
        return cachedOverlays;
    }

    /**
     * Also closes the world-map detail window, so after a clear only a new requestWorldMapDetail,
     * or a disabled performance cache, brings detail back.
     */
    private static void clearOverlaySnapshot() {
        cachedOverlays = List.of();
        cachedOverlayLevel = null;
        cachedOverlayGameTime = Long.MIN_VALUE;
        overlayDirty = true;
        emptyOverlayGraceRetries = 0;
        worldMapDetailUntilGameTime = Long.MIN_VALUE;
    }

    /**
     * Walks every sub-level in the level's container and builds one overlay for each finalized
     * sub-level whose plot yields at least one surface box. A missing container empties the
     * surface and transform caches and returns an empty list.
     */
    private static List<SubLevelOverlay> collect(@Nullable ClientLevel level, float partialTicks) {
        if (level == null) {
            return List.of();
        }

        ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        if (container == null) {
            SURFACE_CACHE.clear();
            TRANSFORM_CACHE.clear();
            return List.of();
        }

        ArrayList<SubLevelOverlay> overlays = new ArrayList<>();
        HashSet<UUID> activeIds = new HashSet<>();
        boolean buildWorldMapDetail = shouldBuildWorldMapDetail(level);

        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            if (!subLevel.isFinalized()) {
                continue;
            }

            ClientLevelPlot plot = subLevel.getPlot();
            if (plot == null) {
                continue;
            }

            // Sub-levels skipped here, or whose surface has no boxes, stay out of activeIds, so
            // their cache entries are pruned below.
            CachedSurface cachedSurface = getOrCreateSurface(subLevel);
            if (cachedSurface == null || cachedSurface.surfaceBoxes().isEmpty()) {
                continue;
            }

            activeIds.add(cachedSurface.subLevelId());
            overlays.add(buildOverlay(subLevel, partialTicks, cachedSurface, buildWorldMapDetail));
        }

        // Prunes every cache to the sub-levels seen in this pass, so removed sub-levels do not
        // keep their surfaces, transforms or patches.
        SURFACE_CACHE.keySet().retainAll(activeIds);
        TRANSFORM_CACHE.keySet().retainAll(activeIds);
        PATCH_CACHE.keySet().retainAll(activeIds);
        return overlays;
    }

    /**
     * Returns null for an inverted bounding box, which marks a plot with no blocks. Otherwise it
     * reuses the cached surface only if all of these hold: the bounds and loaded-chunk count
     * match, the surface config hash matches, the generation matches, and the surface is no older
     * than the configured TTL. Example: with a TTL of 200, a surface built at tick 1000 is reused
     * through tick 1200 and rebuilt at tick 1201.
     */
    @Nullable
    private static CachedSurface getOrCreateSurface(ClientSubLevel subLevel) {
        ClientLevelPlot plot = subLevel.getPlot();
        BoundingBox3ic bounds = plot.getBoundingBox();
        if (bounds.maxX() < bounds.minX() || bounds.maxY() < bounds.minY() || bounds.maxZ() < bounds.minZ()) {
            return null;
        }

        UUID subLevelId = subLevel.getUniqueId();
        long gameTime = subLevel.getLevel().getGameTime();
        SurfaceSignature signature = new SurfaceSignature(
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxY(),
                bounds.maxZ(),
                plot.getLoadedChunks().size(),
                SableXaeroClientConfig.surfaceConfigHash()
        );

        CachedSurface cached = SURFACE_CACHE.get(subLevelId);
        if (cached != null
                && cached.signature().equals(signature)
                && cached.cacheGeneration() == cacheGeneration
                && gameTime - cached.builtAtGameTime() <= SableXaeroClientConfig.surfaceCacheTtlTicks()) {
            return cached;
        }

        CachedSurface rebuilt = buildSurface(subLevel, signature, gameTime);
        SURFACE_CACHE.put(subLevelId, rebuilt);
        return rebuilt;
    }

    /**
     * Builds the full surface of a sub-level. When the padded volume exceeds the scan limit and
     * fast mode is on, it hands off to coarse sampling. Otherwise it marks every colored block in
     * a dense occupancy grid, or adds the block as exact shape boxes, then merges the grid into
     * boxes. The grid spans the plot bounds plus a tire margin on X and Z only, so rasterized tire
     * discs that reach past the blocks still fit.
     */
    private static CachedSurface buildSurface(
            ClientSubLevel subLevel,
            SurfaceSignature signature,
            long builtAtGameTime
    ) {
        ClientLevelPlot plot = subLevel.getPlot();
        BoundingBox3ic bounds = plot.getBoundingBox();
        ClientLevel level = subLevel.getLevel();

        int syntheticSurfaceMargin = syntheticSurfaceMargin();
        int surfaceMinX = bounds.minX() - syntheticSurfaceMargin;
        int surfaceMaxX = bounds.maxX() + syntheticSurfaceMargin;
        int surfaceMinY = bounds.minY();
        int surfaceMaxY = bounds.maxY();
        int surfaceMinZ = bounds.minZ() - syntheticSurfaceMargin;
        int surfaceMaxZ = bounds.maxZ() + syntheticSurfaceMargin;
        // Maxima are inclusive, hence the +1. Example: bounds 0..9 on X with a margin of 4 give X
        // -4..13 and width 18.
        int width = surfaceMaxX - surfaceMinX + 1;
        int height = surfaceMaxY - surfaceMinY + 1;
        int depth = surfaceMaxZ - surfaceMinZ + 1;
        if (useLargeSubLevelFastSurface(width, height, depth)) {
            return buildLargeSubLevelSurface(
                    subLevel,
                    signature,
                    builtAtGameTime,
                    surfaceMinX,
                    surfaceMaxX,
                    surfaceMinY,
                    surfaceMaxY,
                    surfaceMinZ,
                    surfaceMaxZ,
                    width,
                    depth
            );
        }
        // One cell per block of the padded volume, laid out by toIndex. Only the unpadded bounds
        // are scanned, so margin cells fill only through addMountedTireSurface.
        boolean[] occupied = new boolean[width * height * depth];
        int[] colors = new int[occupied.length];
        ArrayList<SurfaceBox> directSurfaceBoxes = new ArrayList<>();
        Map<Long, LevelChunk> chunkCache = new HashMap<>();
        BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();

        double labelX = 0.0D;
        double labelY = 0.0D;
        double labelZ = 0.0D;
        int labelSamples = 0;

        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // Chunks are looked up once per 16x16 column group through chunkCache; a missing
                // chunk skips the whole column.
                LevelChunk chunk = getChunk(plot, x, z, chunkCache);
                if (chunk == null) {
                    continue;
                }

                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    blockPos.set(x, y, z);
                    BlockState state = chunk.getBlockState(blockPos);
                    if (state.isAir()) {
                        continue;
                    }

                    // The tire is resolved before the color check, so a tire mount adds its
                    // footprint even when the block itself has no map color.
                    OffroadBlockColorResolver.MountedTire mountedTire = SableXaeroClientConfig.offroadWheelMountTires()
                            ? OffroadBlockColorResolver.resolveMountedTire(state, chunk, blockPos)
                            : null;
                    int mapColor = resolvedMapColor(state, level, chunk, blockPos);
                    if (mapColor != NO_COLOR) {
                        int color = withAlpha(mapColor, SableXaeroClientConfig.surfaceAlpha());

                        // Blocks with a partial shape become exact boxes when detailed geometry is
                        // on. Full cubes, and blocks whose shape cannot be read, fall back to the
                        // voxel grid so they can take part in merging.
                        if (!addDetailedShapeSurfaceBoxes(directSurfaceBoxes, state, level, blockPos, color)) {
                            int localX = x - surfaceMinX;
                            int localY = y - surfaceMinY;
                            int localZ = z - surfaceMinZ;
                            int index = toIndex(localX, localY, localZ, height, depth);
                            occupied[index] = true;
                            colors[index] = color;
                        }

                        // Every colored block feeds the label average, whichever of the two paths
                        // it took.
                        labelX += x + 0.5D;
                        labelY += y + 0.5D;
                        labelZ += z + 0.5D;
                        labelSamples++;
                    }

                    if (mountedTire != null) {
                        if (SableXaeroClientConfig.detailedSpecialGeometry()) {
                            addMountedTireSurfaceBox(directSurfaceBoxes, mountedTire);
                        } else {
                            addMountedTireSurface(
                                    mountedTire,
                                    occupied,
                                    colors,
                                    width,
                                    height,
                                    depth,
                                    surfaceMinX,
                                    surfaceMinY,
                                    surfaceMinZ
                            );
                        }
                    }
                }
            }
        }

        // Exact shape and tire boxes come first, then the merged voxel boxes are appended.
        ArrayList<SurfaceBox> surfaceBoxes = new ArrayList<>(directSurfaceBoxes);
        addMergedSurfaceBoxes(surfaceBoxes, occupied, colors, width, height, depth, surfaceMinX, surfaceMinY, surfaceMinZ);
        // The origin is the center of the plot bounds in plot coordinates; the +1 turns inclusive
        // maxima into block edges. Example: X 0..9 gives 5.0.
        double originX = (bounds.minX() + bounds.maxX() + 1.0D) * 0.5D;
        double originY = (bounds.minY() + bounds.maxY() + 1.0D) * 0.5D;
        double originZ = (bounds.minZ() + bounds.maxZ() + 1.0D) * 0.5D;
        // With no colored blocks, the label falls back to the bounds center.
        LocalPoint labelPoint = labelSamples == 0
                ? new LocalPoint(originX, originY, originZ)
                : new LocalPoint(labelX / labelSamples, labelY / labelSamples, labelZ / labelSamples);

        // The extents take the union of the plot bounds and the box extents, with exclusive
        // maxima. With no boxes, the helpers return Integer.MAX_VALUE and MIN_VALUE, so the plot
        // bounds win.
        return new CachedSurface(
                subLevel.getUniqueId(),
                normalizedLabel(subLevel.getName()),
                0,
                signature,
                builtAtGameTime,
                cacheGeneration,
                originX,
                originY,
                originZ,
                Math.min(bounds.minX(), surfaceMinBlockX(surfaceBoxes)),
                Math.max(bounds.maxX() + 1, surfaceMaxBlockX(surfaceBoxes)),
                Math.min(bounds.minY(), surfaceMinBlockY(surfaceBoxes)),
                Math.max(bounds.maxY() + 1, surfaceMaxBlockY(surfaceBoxes)),
                Math.min(bounds.minZ(), surfaceMinBlockZ(surfaceBoxes)),
                Math.max(bounds.maxZ() + 1, surfaceMaxBlockZ(surfaceBoxes)),
                labelPoint,
                surfaceBoxes,
                buildMinimapSurfaceBoxes(surfaceBoxes)
        );
    }

    /**
     * Samples one column per step-by-step cell of the padded footprint. It scans that column from
     * the top and keeps the first non-air block that has a color. Height and color are coarsened
     * before storage, so equal neighbouring cells merge into wide, one-block-thick slabs. Example:
     * 200 by 200 columns with a budget of 2500 gives step 4 and a 50 by 50 grid.
     */
    private static CachedSurface buildLargeSubLevelSurface(
            ClientSubLevel subLevel,
            SurfaceSignature signature,
            long builtAtGameTime,
            int surfaceMinX,
            int surfaceMaxX,
            int surfaceMinY,
            int surfaceMaxY,
            int surfaceMinZ,
            int surfaceMaxZ,
            int width,
            int depth
    ) {
        ClientLevelPlot plot = subLevel.getPlot();
        BoundingBox3ic bounds = plot.getBoundingBox();
        ClientLevel level = subLevel.getLevel();
        int sampleStep = largeSurfaceSampleStep(width, depth);
        int sampleWidth = Mth.ceil((double) width / sampleStep);
        int sampleDepth = Mth.ceil((double) depth / sampleStep);
        boolean[] sampled = new boolean[sampleWidth * sampleDepth];
        int[] sampledColors = new int[sampled.length];
        int[] sampledTopY = new int[sampled.length];
        ArrayList<SurfaceBox> surfaceBoxes = new ArrayList<>();
        Map<Long, LevelChunk> chunkCache = new HashMap<>();
        BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();

        double labelX = 0.0D;
        double labelY = 0.0D;
        double labelZ = 0.0D;
        int labelSamples = 0;

        // Sample one column per cell of a coarse grid, keeping only the topmost colored block
        for (int sampleLocalX = 0, x = surfaceMinX; sampleLocalX < sampleWidth; sampleLocalX++, x += sampleStep) {
            int sampleMaxX = Math.min(x + sampleStep, surfaceMaxX + 1);
            // The probe sits at the middle of the cell and is clamped to the last column, so a
            // trailing partial cell still samples inside the surface. Example: x = 196, step 4 and
            // max 199 give 198.
            int sampleX = Math.min(x + sampleStep / 2, surfaceMaxX);
            for (int sampleLocalZ = 0, z = surfaceMinZ; sampleLocalZ < sampleDepth; sampleLocalZ++, z += sampleStep) {
                int sampleMaxZ = Math.min(z + sampleStep, surfaceMaxZ + 1);
                int sampleZ = Math.min(z + sampleStep / 2, surfaceMaxZ);
                // The chunk is fetched for the probe column only, since that single column is all
                // that is read for this cell.
                LevelChunk chunk = getChunk(plot, sampleX, sampleZ, chunkCache);
                if (chunk == null) {
                    continue;
                }

                // Scanning downward makes the first hit the topmost colored block; the break below
                // skips everything beneath it.
                for (int y = surfaceMaxY; y >= surfaceMinY; y--) {
                    blockPos.set(sampleX, y, sampleZ);
                    BlockState state = chunk.getBlockState(blockPos);
                    if (state.isAir()) {
                        continue;
                    }

                    int mapColor = resolvedMapColor(state, level, chunk, blockPos);
                    if (mapColor == NO_COLOR) {
                        continue;
                    }

                    int color = coarseLargeSurfaceColor(withAlpha(mapColor, SableXaeroClientConfig.surfaceAlpha()));
                    int index = sampleIndex(sampleLocalX, sampleLocalZ, sampleDepth);
                    sampled[index] = true;
                    sampledColors[index] = color;
                    sampledTopY[index] = coarseLargeSurfaceY(y);
                    labelX += sampleX + 0.5D;
                    labelY += y + 0.5D;
                    labelZ += sampleZ + 0.5D;
                    labelSamples++;
                    break;
                }
            }
        }

        // The grid is merged into boxes; cells that found nothing leave gaps.
        addMergedSampleSurfaceBoxes(
                surfaceBoxes,
                sampled,
                sampledColors,
                sampledTopY,
                sampleWidth,
                sampleDepth,
                sampleStep,
                surfaceMinX,
                surfaceMaxX,
                surfaceMinZ,
                surfaceMaxZ
        );

        // Origin and label follow the same rules as the detailed path, so both paths yield
        // CachedSurface values of the same shape.
        double originX = (bounds.minX() + bounds.maxX() + 1.0D) * 0.5D;
        double originY = (bounds.minY() + bounds.maxY() + 1.0D) * 0.5D;
        double originZ = (bounds.minZ() + bounds.maxZ() + 1.0D) * 0.5D;
        LocalPoint labelPoint = labelSamples == 0
                ? new LocalPoint(originX, originY, originZ)
                : new LocalPoint(labelX / labelSamples, labelY / labelSamples, labelZ / labelSamples);

        return new CachedSurface(
                subLevel.getUniqueId(),
                normalizedLabel(subLevel.getName()),
                0,
                signature,
                builtAtGameTime,
                cacheGeneration,
                originX,
                originY,
                originZ,
                Math.min(bounds.minX(), surfaceMinBlockX(surfaceBoxes)),
                Math.max(bounds.maxX() + 1, surfaceMaxBlockX(surfaceBoxes)),
                Math.min(bounds.minY(), surfaceMinBlockY(surfaceBoxes)),
                Math.max(bounds.maxY() + 1, surfaceMaxBlockY(surfaceBoxes)),
                Math.min(bounds.minZ(), surfaceMinBlockZ(surfaceBoxes)),
                Math.max(bounds.maxZ() + 1, surfaceMaxBlockZ(surfaceBoxes)),
                labelPoint,
                surfaceBoxes,
                buildMinimapSurfaceBoxes(surfaceBoxes)
        );
    }

    /**
     * Greedy 2D merge over the sample grid. From each unconsumed sampled cell it grows along X
     * while cells match in color and top height, then along Z while whole rows of that X range
     * match, and emits one box one block thick at topY with all faces exposed. Box edges are
     * scaled back by sampleStep and clamped to the exclusive surface maximum, so the last partial
     * cell does not overhang.
     */
    private static void addMergedSampleSurfaceBoxes(
            List<SurfaceBox> surfaceBoxes,
            boolean[] sampled,
            int[] sampledColors,
            int[] sampledTopY,
            int sampleWidth,
            int sampleDepth,
            int sampleStep,
            int surfaceMinX,
            int surfaceMaxX,
            int surfaceMinZ,
            int surfaceMaxZ
    ) {
        boolean[] consumed = new boolean[sampled.length];
        for (int sampleX = 0; sampleX < sampleWidth; sampleX++) {
            for (int sampleZ = 0; sampleZ < sampleDepth; sampleZ++) {
                int index = sampleIndex(sampleX, sampleZ, sampleDepth);
                if (!sampled[index] || consumed[index]) {
                    continue;
                }

                int color = sampledColors[index];
                int topY = sampledTopY[index];
                int endSampleX = sampleX + 1;
                // Each extension re-checks consumed, so a cell already covered by an earlier box
                // never joins a second one.
                while (canMergeSampleCell(sampled, consumed, sampledColors, sampledTopY, endSampleX, sampleZ, sampleWidth, sampleDepth, color, topY)) {
                    endSampleX++;
                }

                int endSampleZ = sampleZ + 1;
                while (canMergeSampleRow(sampled, consumed, sampledColors, sampledTopY, sampleX, endSampleX, endSampleZ, sampleWidth, sampleDepth, color, topY)) {
                    endSampleZ++;
                }

                markSampleConsumed(consumed, sampleX, endSampleX, sampleZ, endSampleZ, sampleDepth);
                surfaceBoxes.add(new SurfaceBox(
                        surfaceMinX + sampleX * sampleStep,
                        topY,
                        surfaceMinZ + sampleZ * sampleStep,
                        Math.min(surfaceMinX + endSampleX * sampleStep, surfaceMaxX + 1),
                        topY + 1.0D,
                        Math.min(surfaceMinZ + endSampleZ * sampleStep, surfaceMaxZ + 1),
                        color,
                        SurfaceFace.ALL_MASK
                ));
            }
        }
    }

    /**
     * True only when every cell in [startSampleX, endSampleX) at this Z row can join the box.
     */
    private static boolean canMergeSampleRow(
            boolean[] sampled,
            boolean[] consumed,
            int[] sampledColors,
            int[] sampledTopY,
            int startSampleX,
            int endSampleX,
            int sampleZ,
            int sampleWidth,
            int sampleDepth,
            int color,
            int topY
    ) {
        for (int sampleX = startSampleX; sampleX < endSampleX; sampleX++) {
            if (!canMergeSampleCell(sampled, consumed, sampledColors, sampledTopY, sampleX, sampleZ, sampleWidth, sampleDepth, color, topY)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Out-of-grid coordinates return false, which ends the growth loops at the grid edge.
     */
    private static boolean canMergeSampleCell(
            boolean[] sampled,
            boolean[] consumed,
            int[] sampledColors,
            int[] sampledTopY,
            int sampleX,
            int sampleZ,
            int sampleWidth,
            int sampleDepth,
            int color,
            int topY
    ) {
        if (sampleX < 0 || sampleX >= sampleWidth || sampleZ < 0 || sampleZ >= sampleDepth) {
            return false;
        }

        int index = sampleIndex(sampleX, sampleZ, sampleDepth);
        return sampled[index] && !consumed[index] && sampledColors[index] == color && sampledTopY[index] == topY;
    }

    /**
     * Marks the half-open rectangle [startX, endX) by [startZ, endZ) as covered.
     */
    private static void markSampleConsumed(
            boolean[] consumed,
            int startSampleX,
            int endSampleX,
            int startSampleZ,
            int endSampleZ,
            int sampleDepth
    ) {
        for (int sampleX = startSampleX; sampleX < endSampleX; sampleX++) {
            for (int sampleZ = startSampleZ; sampleZ < endSampleZ; sampleZ++) {
                consumed[sampleIndex(sampleX, sampleZ, sampleDepth)] = true;
            }
        }
    }

    /**
     * X-major layout: all Z cells of one X column are contiguous. Example: with a depth of 50,
     * cell (2, 3) has index 103.
     */
    private static int sampleIndex(int sampleX, int sampleZ, int sampleDepth) {
        return sampleX * sampleDepth + sampleZ;
    }

    /**
     * The volume is computed in long, because the product of three block spans can overflow int on
     * very large plots.
     */
    private static boolean useLargeSubLevelFastSurface(int width, int height, int depth) {
        long volume = (long) width * height * depth;
        return SableXaeroClientConfig.largeSubLevelFastMode() && volume > effectiveDetailedScanVolumeLimit();
    }

    /**
     * Picks the smallest square step whose grid fits the budget. Example: 40000 columns with a
     * budget of 2500 gives ceil(sqrt(16)) = 4; 2500 or fewer columns gives step 1.
     */
    private static int largeSurfaceSampleStep(int width, int depth) {
        long columns = (long) width * depth;
        int budget = Math.max(1, SableXaeroClientConfig.largeSubLevelColumnBudget() / LARGE_SURFACE_EFFECTIVE_BUDGET_DIVISOR);
        if (columns <= budget) {
            return 1;
        }
        return Math.max(1, Mth.ceil(Math.sqrt((double) columns / budget)));
    }

    /**
     * floorDiv keeps negative heights in the bucket below them. Example: y = 7 gives 4, and y = -1
     * gives -4 rather than 0.
     */
    private static int coarseLargeSurfaceY(int y) {
        return Math.floorDiv(y, LARGE_SURFACE_HEIGHT_BUCKET_SIZE) * LARGE_SURFACE_HEIGHT_BUCKET_SIZE;
    }

    /**
     * Alpha is kept exactly and each RGB channel is quantized separately.
     */
    private static int coarseLargeSurfaceColor(int argb) {
        int alpha = argb & 0xFF000000;
        int red = quantizeColorChannel((argb >> 16) & 0xFF);
        int green = quantizeColorChannel((argb >> 8) & 0xFF);
        int blue = quantizeColorChannel(argb & 0xFF);
        return alpha | (red << 16) | (green << 8) | blue;
    }

    /**
     * Maps a channel to the middle of its 32-wide bucket. Examples: 0 gives 16, 200 gives 6 * 32 +
     * 16 = 208, and 255 gives 240.
     */
    private static int quantizeColorChannel(int value) {
        return Mth.clamp(
                value / LARGE_SURFACE_COLOR_BUCKET_SIZE * LARGE_SURFACE_COLOR_BUCKET_SIZE + LARGE_SURFACE_COLOR_BUCKET_SIZE / 2,
                0,
                255
        );
    }

    /**
     * Assembles one overlay. The surface extent, clamped per axis, sets the probe spans for the
     * stabilized transform and the anchor spread. Five anchors are placed at the world origin and
     * half a span away along world X and Z. Prepared patches supply the patch lists and the label.
     * Example: a 40-block-wide sub-level gets xSpan 16; a 2-block one gets 4.
     */
    private static SubLevelOverlay buildOverlay(
            ClientSubLevel subLevel,
            float partialTicks,
            CachedSurface cachedSurface,
            boolean buildWorldMapDetail
    ) {
        double xSpan = clampedAxisSpan(cachedSurface.maxBlockX() - cachedSurface.minBlockX(), 4.0D, 16.0D);
        double ySpan = clampedAxisSpan(cachedSurface.maxBlockY() - cachedSurface.minBlockY(), 2.0D, 12.0D);
        double zSpan = clampedAxisSpan(cachedSurface.maxBlockZ() - cachedSurface.minBlockZ(), 4.0D, 16.0D);
        double halfX = xSpan * 0.5D;
        double halfZ = zSpan * 0.5D;

        WorldTransformSnapshot worldTransform = stabilizedWorldTransform(
                subLevel,
                partialTicks,
                cachedSurface.originX(),
                cachedSurface.originY(),
                cachedSurface.originZ(),
                xSpan,
                ySpan,
                zSpan
        );
        ArrayList<AnchorVertex> anchors = new ArrayList<>(5);
        anchors.add(anchorFor(cachedSurface.subLevelId(), AnchorKind.ORIGIN, worldTransform.originX(), worldTransform.originY(), worldTransform.originZ()));
        anchors.add(anchorFor(cachedSurface.subLevelId(), AnchorKind.X_NEG, worldTransform.originX() - halfX, worldTransform.originY(), worldTransform.originZ()));
        anchors.add(anchorFor(cachedSurface.subLevelId(), AnchorKind.X_POS, worldTransform.originX() + halfX, worldTransform.originY(), worldTransform.originZ()));
        anchors.add(anchorFor(cachedSurface.subLevelId(), AnchorKind.Z_NEG, worldTransform.originX(), worldTransform.originY(), worldTransform.originZ() - halfZ));
        anchors.add(anchorFor(cachedSurface.subLevelId(), AnchorKind.Z_POS, worldTransform.originX(), worldTransform.originY(), worldTransform.originZ() + halfZ));

        // Patch lists come from PATCH_CACHE when the surface and orientation are unchanged.
        PreparedPatches preparedPatches = preparedPatches(cachedSurface, worldTransform, buildWorldMapDetail);

        return new SubLevelOverlay(
                cachedSurface.subLevelId(),
                cachedSurface.label(),
                cachedSurface.outlineColor(),
                xSpan,
                zSpan,
                preparedPatches.labelPoint(),
                worldTransform,
                anchors,
                preparedPatches.surfacePatches(),
                preparedPatches.minimapSurfacePatches(),
                List.of()
        );
    }

    /**
     * Reuses the cached patches only when the surface identity, the generation and the build time
     * match, and the orientation key matches. A detailed entry also serves a non-detailed request,
     * but not the other way round. The key uses only the upward basis components, because face
     * visibility and shading depend on them and patch corners stay in plot coordinates.
     */
    private static PreparedPatches preparedPatches(
            CachedSurface cachedSurface,
            WorldTransformSnapshot worldTransform,
            boolean buildWorldMapDetail
    ) {
        long orientationKey = orientationKey(worldTransform);
        PreparedPatchCache cached = PATCH_CACHE.get(cachedSurface.subLevelId());
        if (cached != null
                && cached.signature().equals(cachedSurface.signature())
                && cached.cacheGeneration() == cachedSurface.cacheGeneration()
                && cached.builtAtGameTime() == cachedSurface.builtAtGameTime()
                && cached.orientationKey() == orientationKey
                && (!buildWorldMapDetail || cached.worldMapDetailed())) {
            return cached.preparedPatches();
        }

        List<SurfaceFace> visibleFaces = SurfaceFace.visibleFromAbove(worldTransform);
        // The reference test is true when buildMinimapSurfaceBoxes returned the full list
        // unchanged. In that case, when detail is wanted, one full build with label averaging
        // serves both purposes.
        PatchBuildResult minimapResult = cachedSurface.minimapSurfaceBoxes() == cachedSurface.surfaceBoxes() && buildWorldMapDetail
                ? buildSurfacePatches(cachedSurface.surfaceBoxes(), worldTransform, visibleFaces, cachedSurface.labelPoint(), true)
                : buildSurfacePatches(cachedSurface.minimapSurfaceBoxes(), worldTransform, visibleFaces, cachedSurface.labelPoint(), false);
        // A full build only returns a new label object when it found at least one face. If the
        // minimap result still holds the fallback reference, detail is wanted, and the minimap
        // pass was not a full build, the full boxes are built here; otherwise the minimap result
        // is reused.
        PatchBuildResult surfaceResult = buildWorldMapDetail && minimapResult.labelPoint() == cachedSurface.labelPoint()
                ? buildSurfacePatches(cachedSurface.surfaceBoxes(), worldTransform, visibleFaces, cachedSurface.labelPoint(), true)
                : minimapResult;
        // Trims the minimap list to the patch budget when the performance cache is on.
        List<SurfacePatch> minimapSurfacePatches = minimapSurfacePatches(minimapResult.surfacePatches());
        // Without detail, the world map gets the trimmed minimap patches and the surface's stored
        // label, so no full patch set is built.
        PreparedPatches preparedPatches = new PreparedPatches(
                buildWorldMapDetail ? surfaceResult.surfacePatches() : minimapSurfacePatches,
                minimapSurfacePatches,
                buildWorldMapDetail ? surfaceResult.labelPoint() : cachedSurface.labelPoint()
        );
        PATCH_CACHE.put(cachedSurface.subLevelId(), new PreparedPatchCache(
                cachedSurface.signature(),
                cachedSurface.cacheGeneration(),
                cachedSurface.builtAtGameTime(),
                orientationKey,
                buildWorldMapDetail,
                preparedPatches
        ));
        return preparedPatches;
    }

    /**
     * Emits one patch for each pair of box and visible face whose bit is set in the box's exposed
     * mask, shaded by how far that face points up. When asked, the label becomes the mean of those
     * face centers, falling back to the given point if no face was emitted. Patches are sorted by
     * ascending world height, so the higher ones come later in the list.
     */
    private static PatchBuildResult buildSurfacePatches(
            List<SurfaceBox> surfaceBoxes,
            WorldTransformSnapshot worldTransform,
            List<SurfaceFace> visibleFaces,
            LocalPoint fallbackLabelPoint,
            boolean calculateLabel
    ) {
        ArrayList<SurfacePatch> surfacePatches = new ArrayList<>();
        double labelX = 0.0D;
        double labelY = 0.0D;
        double labelZ = 0.0D;
        int labelSamples = 0;
        for (SurfaceBox surfaceBox : surfaceBoxes) {
            for (SurfaceFace face : visibleFaces) {
                if ((surfaceBox.exposedFacesMask() & face.mask()) == 0) {
                    continue;
                }
                int shadedColor = shadeFaceColor(surfaceBox.color(), face.worldUpDot(worldTransform));
                surfacePatches.add(face.createPatch(surfaceBox, shadedColor, worldTransform));
                if (calculateLabel) {
                    labelX += face.centerX(surfaceBox);
                    labelY += face.centerY(surfaceBox);
                    labelZ += face.centerZ(surfaceBox);
                    labelSamples++;
                }
            }
        }
        surfacePatches.sort(Comparator.comparingDouble(SurfacePatch::drawOrderY));
        LocalPoint labelPoint = calculateLabel && labelSamples != 0
                ? new LocalPoint(labelX / labelSamples, labelY / labelSamples, labelZ / labelSamples)
                : fallbackLabelPoint;
        return new PatchBuildResult(List.copyOf(surfacePatches), labelPoint);
    }

    /**
     * When the performance cache is on and the box count exceeds the minimap budget, resamples the
     * boxes into a top-view grid sized to that budget, keeping the highest box per cell, and
     * merges the grid back into slabs. Otherwise it returns the same list object, which
     * preparedPatches relies on. Example: an 80 by 40 footprint with budget 64 gives step
     * ceil(sqrt(50)) = 8.
     */
    private static List<SurfaceBox> buildMinimapSurfaceBoxes(List<SurfaceBox> surfaceBoxes) {
        if (!SableXaeroClientConfig.performanceCache() || surfaceBoxes.size() <= effectiveMinimapPatchBudget()) {
            return surfaceBoxes;
        }

        int minX = surfaceMinBlockX(surfaceBoxes);
        int maxX = surfaceMaxBlockX(surfaceBoxes);
        int minZ = surfaceMinBlockZ(surfaceBoxes);
        int maxZ = surfaceMaxBlockZ(surfaceBoxes);
        int width = Math.max(1, maxX - minX);
        int depth = Math.max(1, maxZ - minZ);
        int sampleStep = Math.max(1, Mth.ceil(Math.sqrt((double) width * depth / effectiveMinimapPatchBudget())));
        int sampleWidth = Mth.ceil((double) width / sampleStep);
        int sampleDepth = Mth.ceil((double) depth / sampleStep);
        boolean[] sampled = new boolean[sampleWidth * sampleDepth];
        int[] sampledColors = new int[sampled.length];
        int[] sampledTopY = new int[sampled.length];
        Arrays.fill(sampledTopY, Integer.MIN_VALUE);

        for (SurfaceBox surfaceBox : surfaceBoxes) {
            // Maps the box's X and Z range onto the cells it covers, with an inclusive end.
            // Example: X 3..10 with minX 0 and step 8 covers cells floor(3/8) = 0 through
            // ceil(10/8) - 1 = 1.
            int startSampleX = Mth.clamp(Mth.floor((surfaceBox.minX() - minX) / sampleStep), 0, sampleWidth - 1);
            int endSampleX = Mth.clamp(Mth.ceil((surfaceBox.maxX() - minX) / sampleStep) - 1, 0, sampleWidth - 1);
            int startSampleZ = Mth.clamp(Mth.floor((surfaceBox.minZ() - minZ) / sampleStep), 0, sampleDepth - 1);
            int endSampleZ = Mth.clamp(Mth.ceil((surfaceBox.maxZ() - minZ) / sampleStep) - 1, 0, sampleDepth - 1);
            int topY = coarseLargeSurfaceY(Mth.floor(surfaceBox.maxY()));
            int color = coarseLargeSurfaceColor(surfaceBox.color());

            for (int sampleX = startSampleX; sampleX <= endSampleX; sampleX++) {
                for (int sampleZ = startSampleZ; sampleZ <= endSampleZ; sampleZ++) {
                    int index = sampleIndex(sampleX, sampleZ, sampleDepth);
                    // The >= lets a later box of equal coarse height replace the color of an
                    // earlier one in the same cell.
                    if (!sampled[index] || topY >= sampledTopY[index]) {
                        sampled[index] = true;
                        sampledTopY[index] = topY;
                        sampledColors[index] = color;
                    }
                }
            }
        }

        ArrayList<SurfaceBox> minimapSurfaceBoxes = new ArrayList<>();
        // The maxima are passed as maxX - 1 and maxZ - 1 because the merge adds 1 back to form
        // exclusive edges.
        addMergedSampleSurfaceBoxes(
                minimapSurfaceBoxes,
                sampled,
                sampledColors,
                sampledTopY,
                sampleWidth,
                sampleDepth,
                sampleStep,
                minX,
                maxX - 1,
                minZ,
                maxZ - 1
        );
        return List.copyOf(minimapSurfaceBoxes);
    }

    /**
     * Quantizes the upward basis components to 1/256 and folds them into a 31-multiplier key.
     * Example: a yBasisY of 1.0 contributes 256, and 0.5 contributes 128.
     */
    private static long orientationKey(WorldTransformSnapshot transform) {
        long key = 17L;
        key = 31L * key + Math.round(transform.xBasisY() * 256.0D);
        key = 31L * key + Math.round(transform.yBasisY() * 256.0D);
        key = 31L * key + Math.round(transform.zBasisY() * 256.0D);
        return key;
    }

    /**
     * First records for each occupied cell which of its six neighbours are empty or outside the
     * grid; a cell with none is buried and never emitted. It then merges cells greedily along X,
     * then Z, then Y, into boxes that share one color and one exact mask, so the mask holds for
     * every cell in the box. An exposed X face means the X neighbour is empty, so growth along X
     * only happens when the mask has no X bits; the same holds for the other axes.
     */
    private static void addMergedSurfaceBoxes(
            List<SurfaceBox> surfaceBoxes,
            boolean[] occupied,
            int[] colors,
            int width,
            int height,
            int depth,
            int surfaceMinX,
            int surfaceMinY,
            int surfaceMinZ
    ) {
        byte[] exposedMasks = new byte[occupied.length];
        for (int localX = 0; localX < width; localX++) {
            for (int localY = 0; localY < height; localY++) {
                for (int localZ = 0; localZ < depth; localZ++) {
                    int index = toIndex(localX, localY, localZ, height, depth);
                    if (!occupied[index]) {
                        continue;
                    }

                    byte exposedFacesMask = 0;
                    // Each face's offset points at the neighbour that would hide it, so a missing
                    // neighbour sets that face's bit.
                    for (SurfaceFace face : SurfaceFace.values()) {
                        if (!isOccupied(
                                occupied,
                                localX + face.offsetX(),
                                localY + face.offsetY(),
                                localZ + face.offsetZ(),
                                width,
                                height,
                                depth
                        )) {
                            exposedFacesMask |= face.mask();
                        }
                    }
                    exposedMasks[index] = exposedFacesMask;
                }
            }
        }

        boolean[] consumed = new boolean[occupied.length];

        // Greedily grow boxes along X, then Z, then Y over cells with equal color and exposed faces
        for (int localX = 0; localX < width; localX++) {
            for (int localY = 0; localY < height; localY++) {
                for (int localZ = 0; localZ < depth; localZ++) {
                    int index = toIndex(localX, localY, localZ, height, depth);
                    byte exposedFacesMask = exposedMasks[index];
                    // Cells with a zero mask are skipped, so fully enclosed interiors produce no
                    // boxes or patches.
                    if (!occupied[index] || consumed[index] || exposedFacesMask == 0) {
                        continue;
                    }

                    int color = colors[index];
                    int endX = localX + 1;
                    while (endX < width && canMergeCell(occupied, consumed, exposedMasks, colors, endX, localY, localZ, width, height, depth, color, exposedFacesMask)) {
                        endX++;
                    }

                    int endZ = localZ + 1;
                    while (endZ < depth && canMergeXRow(occupied, consumed, exposedMasks, colors, localX, endX, localY, endZ, width, height, depth, color, exposedFacesMask)) {
                        endZ++;
                    }

                    int endY = localY + 1;
                    while (endY < height && canMergeXZLayer(occupied, consumed, exposedMasks, colors, localX, endX, endY, localZ, endZ, width, height, depth, color, exposedFacesMask)) {
                        endY++;
                    }

                    // Coverage is recorded before moving on, so later seeds and growth tests skip
                    // these cells.
                    markConsumed(consumed, localX, endX, localY, endY, localZ, endZ, height, depth);
                    // Local cell indices become plot block coordinates, with an exclusive max
                    // edge.
                    surfaceBoxes.add(new SurfaceBox(
                            surfaceMinX + localX,
                            surfaceMinY + localY,
                            surfaceMinZ + localZ,
                            surfaceMinX + endX,
                            surfaceMinY + endY,
                            surfaceMinZ + endZ,
                            color,
                            exposedFacesMask
                    ));
                }
            }
        }
    }

    /**
     * True only when each cell from startX up to endX at this Y and Z can merge.
     */
    private static boolean canMergeXRow(
            boolean[] occupied,
            boolean[] consumed,
            byte[] exposedMasks,
            int[] colors,
            int startX,
            int endX,
            int localY,
            int localZ,
            int width,
            int height,
            int depth,
            int color,
            byte exposedFacesMask
    ) {
        for (int localX = startX; localX < endX; localX++) {
            if (!canMergeCell(occupied, consumed, exposedMasks, colors, localX, localY, localZ, width, height, depth, color, exposedFacesMask)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a whole X by Z layer at one Y, row by row, before the box may grow upward.
     */
    private static boolean canMergeXZLayer(
            boolean[] occupied,
            boolean[] consumed,
            byte[] exposedMasks,
            int[] colors,
            int startX,
            int endX,
            int localY,
            int startZ,
            int endZ,
            int width,
            int height,
            int depth,
            int color,
            byte exposedFacesMask
    ) {
        for (int localZ = startZ; localZ < endZ; localZ++) {
            if (!canMergeXRow(occupied, consumed, exposedMasks, colors, startX, endX, localY, localZ, width, height, depth, color, exposedFacesMask)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A cell joins only if it lies in the grid, is occupied and not yet consumed, and matches both
     * the color and the exposed mask.
     */
    private static boolean canMergeCell(
            boolean[] occupied,
            boolean[] consumed,
            byte[] exposedMasks,
            int[] colors,
            int localX,
            int localY,
            int localZ,
            int width,
            int height,
            int depth,
            int color,
            byte exposedFacesMask
    ) {
        if (localX < 0 || localX >= width || localY < 0 || localY >= height || localZ < 0 || localZ >= depth) {
            return false;
        }

        int index = toIndex(localX, localY, localZ, height, depth);
        return occupied[index]
                && !consumed[index]
                && colors[index] == color
                && exposedMasks[index] == exposedFacesMask;
    }

    /**
     * Marks the half-open X, Y and Z ranges as covered.
     */
    private static void markConsumed(
            boolean[] consumed,
            int startX,
            int endX,
            int startY,
            int endY,
            int startZ,
            int endZ,
            int height,
            int depth
    ) {
        for (int localX = startX; localX < endX; localX++) {
            for (int localY = startY; localY < endY; localY++) {
                for (int localZ = startZ; localZ < endZ; localZ++) {
                    consumed[toIndex(localX, localY, localZ, height, depth)] = true;
                }
            }
        }
    }

    /**
     * Over budget with the performance cache on, keeps the largest patches by area and then sorts
     * them back into draw order. Example: 500 patches with budget 64 keep the 64 largest.
     */
    private static List<SurfacePatch> minimapSurfacePatches(List<SurfacePatch> surfacePatches) {
        int budget = effectiveMinimapPatchBudget();
        if (!SableXaeroClientConfig.performanceCache() || surfacePatches.size() <= budget) {
            return surfacePatches;
        }

        ArrayList<SurfacePatch> prioritized = new ArrayList<>(surfacePatches);
        prioritized.sort(Comparator.comparingDouble(SubLevelMapCollector::patchArea).reversed());
        ArrayList<SurfacePatch> selected = new ArrayList<>(prioritized.subList(0, budget));
        selected.sort(Comparator.comparingDouble(SurfacePatch::drawOrderY));
        return List.copyOf(selected);
    }

    /**
     * Uses a quarter of the configured budget, but never less than 32. Example: a configured 100
     * gives 32, and 1024 gives 256.
     */
    private static int effectiveMinimapPatchBudget() {
        return Math.max(32, SableXaeroClientConfig.minimapPatchBudget() / MINIMAP_EFFECTIVE_BUDGET_DIVISOR);
    }

    /**
     * The performance cache raises the interval to at least 5 ticks.
     */
    private static int overlaySnapshotIntervalTicks() {
        int configuredInterval = SableXaeroClientConfig.overlayUpdateIntervalTicks();
        return SableXaeroClientConfig.performanceCache()
                ? Math.max(configuredInterval, PERFORMANCE_OVERLAY_INTERVAL_TICKS)
                : configuredInterval;
    }

    /**
     * With the performance cache on, uses a quarter of the configured limit with a floor of 4096.
     * Example: 65536 becomes 16384.
     */
    private static int effectiveDetailedScanVolumeLimit() {
        return SableXaeroClientConfig.performanceCache()
                ? Math.max(4096, SableXaeroClientConfig.detailedScanVolumeLimit() / DETAILED_SCAN_EFFECTIVE_LIMIT_DIVISOR)
                : SableXaeroClientConfig.detailedScanVolumeLimit();
    }

    /**
     * Detail is always built when the performance cache is off; otherwise only while the requested
     * window is open.
     */
    private static boolean shouldBuildWorldMapDetail(ClientLevel level) {
        return !SableXaeroClientConfig.performanceCache() || level.getGameTime() <= worldMapDetailUntilGameTime;
    }

    /**
     * Splits the quad along the a-c diagonal. For the flat rectangles SurfaceFace produces, the
     * sum equals width times height.
     */
    private static double patchArea(SurfacePatch patch) {
        return triangleArea(patch.a(), patch.b(), patch.c())
                + triangleArea(patch.a(), patch.c(), patch.d());
    }

    /**
     * Half the length of the cross product of the two edge vectors. Example: legs of 2 and 3 along
     * X and Z give |(0, -6, 0)| / 2 = 3.
     */
    private static double triangleArea(LocalPoint a, LocalPoint b, LocalPoint c) {
        double abX = b.x() - a.x();
        double abY = b.y() - a.y();
        double abZ = b.z() - a.z();
        double acX = c.x() - a.x();
        double acY = c.y() - a.y();
        double acZ = c.z() - a.z();
        double crossX = abY * acZ - abZ * acY;
        double crossY = abZ * acX - abX * acZ;
        double crossZ = abX * acY - abY * acX;
        return Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ) * 0.5D;
    }

    private static void countBoundaryEdges(Map<LocalEdgeKey, Integer> edgeCounts, SurfacePatch patch) {
        incrementEdge(edgeCounts, patch.a(), patch.b());
        incrementEdge(edgeCounts, patch.b(), patch.c());
        incrementEdge(edgeCounts, patch.c(), patch.d());
        incrementEdge(edgeCounts, patch.d(), patch.a());
    }

    private static void incrementEdge(Map<LocalEdgeKey, Integer> edgeCounts, LocalPoint start, LocalPoint end) {
        LocalEdgeKey key = LocalEdgeKey.canonical(start, end);
        edgeCounts.merge(key, 1, Integer::sum);
    }

    private static AnchorVertex anchorFor(
            UUID subLevelId,
            AnchorKind anchorKind,
            double worldX,
            double worldY,
            double worldZ
    ) {
        return new AnchorVertex(subLevelId, anchorKind, worldX, worldY, worldZ);
    }

    /**
     * The first pose of a sub-level is stored and returned as is. After that, each origin and
     * basis component is filtered against the stored stabilized value, not the raw previous pose.
     * Slow drift below the snap tolerance is therefore held until it builds up past 0.14, then
     * eases in. The local origin is always taken from the current capture.
     */
    private static WorldTransformSnapshot stabilizedWorldTransform(
            ClientSubLevel subLevel,
            float partialTicks,
            double originX,
            double originY,
            double originZ,
            double xSpan,
            double ySpan,
            double zSpan
    ) {
        WorldTransformSnapshot current = captureWorldTransform(
                subLevel.renderPose(partialTicks),
                originX,
                originY,
                originZ,
                xSpan,
                ySpan,
                zSpan
        );
        UUID subLevelId = subLevel.getUniqueId();
        WorldTransformSnapshot previous = TRANSFORM_CACHE.get(subLevelId);
        if (previous == null) {
            TRANSFORM_CACHE.put(subLevelId, current);
            return current;
        }

        WorldTransformSnapshot stabilized = new WorldTransformSnapshot(
                stabilizeComponent(previous.originX(), current.originX(), WORLD_ORIGIN_SNAP_TOLERANCE, WORLD_ORIGIN_BLEND_TOLERANCE),
                stabilizeComponent(previous.originY(), current.originY(), WORLD_ORIGIN_SNAP_TOLERANCE, WORLD_ORIGIN_BLEND_TOLERANCE),
                stabilizeComponent(previous.originZ(), current.originZ(), WORLD_ORIGIN_SNAP_TOLERANCE, WORLD_ORIGIN_BLEND_TOLERANCE),
                current.localOriginX(),
                current.localOriginY(),
                current.localOriginZ(),
                stabilizeComponent(previous.xBasisX(), current.xBasisX(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.xBasisY(), current.xBasisY(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.xBasisZ(), current.xBasisZ(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.yBasisX(), current.yBasisX(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.yBasisY(), current.yBasisY(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.yBasisZ(), current.yBasisZ(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.zBasisX(), current.zBasisX(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.zBasisY(), current.zBasisY(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE),
                stabilizeComponent(previous.zBasisZ(), current.zBasisZ(), WORLD_BASIS_SNAP_TOLERANCE, WORLD_BASIS_BLEND_TOLERANCE)
        );
        TRANSFORM_CACHE.put(subLevelId, stabilized);
        return stabilized;
    }

    /**
     * Probes the pose at the local center and at points half a span away on each local axis. The
     * world-space difference divided by the span gives the world vector of one local unit along
     * that axis. Example: for an identity pose, xPos - xNeg = (16, 0, 0) with span 16, so the X
     * basis is (1, 0, 0).
     */
    private static WorldTransformSnapshot captureWorldTransform(
            Pose3dc pose,
            double originX,
            double originY,
            double originZ,
            double xSpan,
            double ySpan,
            double zSpan
    ) {
        double halfX = xSpan * 0.5D;
        double halfY = ySpan * 0.5D;
        double halfZ = zSpan * 0.5D;

        Vector3d origin = pose.transformPosition(new Vector3d(originX, originY, originZ));
        Vector3d xNeg = pose.transformPosition(new Vector3d(originX - halfX, originY, originZ));
        Vector3d xPos = pose.transformPosition(new Vector3d(originX + halfX, originY, originZ));
        Vector3d yNeg = pose.transformPosition(new Vector3d(originX, originY - halfY, originZ));
        Vector3d yPos = pose.transformPosition(new Vector3d(originX, originY + halfY, originZ));
        Vector3d zNeg = pose.transformPosition(new Vector3d(originX, originY, originZ - halfZ));
        Vector3d zPos = pose.transformPosition(new Vector3d(originX, originY, originZ + halfZ));

        return new WorldTransformSnapshot(
                origin.x,
                origin.y,
                origin.z,
                originX,
                originY,
                originZ,
                (xPos.x - xNeg.x) / xSpan,
                (xPos.y - xNeg.y) / xSpan,
                (xPos.z - xNeg.z) / xSpan,
                (yPos.x - yNeg.x) / ySpan,
                (yPos.y - yNeg.y) / ySpan,
                (yPos.z - yNeg.z) / ySpan,
                (zPos.x - zNeg.x) / zSpan,
                (zPos.y - zNeg.y) / zSpan,
                (zPos.z - zNeg.z) / zSpan
        );
    }

    /**
     * Arithmetic shift by 4 floors negative block coordinates. Example: block -1 is in chunk -1,
     * not 0. The key packs chunk X into the high 32 bits and Z into the low bits. containsKey also
     * caches null results, so a missing chunk is looked up only once per build.
     */
    @Nullable
    private static LevelChunk getChunk(ClientLevelPlot plot, int blockX, int blockZ, Map<Long, LevelChunk> chunkCache) {
        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        long key = ((long) chunkX << 32) ^ (chunkZ & 0xFFFF_FFFFL);
        if (chunkCache.containsKey(key)) {
            return chunkCache.get(key);
        }
        LevelChunk chunk = plot.getChunk(plot.toLocal(new ChunkPos(chunkX, chunkZ)));
        chunkCache.put(key, chunk);
        return chunk;
    }

    /**
     * Resolves color in a fixed order: copycat material, the block's own map color, then the
     * aeronautics, trackwork and offroad resolvers. A block gets NO_COLOR only when every enabled
     * step comes up empty.
     */
    private static int resolvedMapColor(BlockState state, ClientLevel level, LevelChunk chunk, BlockPos blockPos) {
        if (SableXaeroClientConfig.copycatCompat()) {
            Integer copycatColor = CopycatMaterialColorResolver.resolveMapColor(state, level, chunk, blockPos);
            if (copycatColor != null) {
                return copycatColor;
            }
        }

        MapColor mapColor = state.getMapColor(level, blockPos);
        if (mapColor != MapColor.NONE) {
            return mapColor.col;
        }

        if (SableXaeroClientConfig.aeronauticsCompat()) {
            Integer aeronauticsColor = AeronauticsBlockColorResolver.resolveMapColor(state);
            if (aeronauticsColor != null) {
                return aeronauticsColor;
            }

            Integer trackworkColor = TrackworkBlockColorResolver.resolveMapColor(state);
            if (trackworkColor != null) {
                return trackworkColor;
            }

            Integer offroadColor = OffroadBlockColorResolver.resolveMapColor(state);
            if (offroadColor != null) {
                return offroadColor;
            }
        }

        return NO_COLOR;
    }

    /**
     * Rasterizes the tire footprint as a disc of cells at the tire's center height. Cells outside
     * the padded grid are skipped, and cells already occupied keep their block color. Example:
     * radius 1.5 gives a search square of ceil(2.0) = 2 cells each way.
     */
    private static void addMountedTireSurface(
            OffroadBlockColorResolver.MountedTire mountedTire,
            boolean[] occupied,
            int[] colors,
            int width,
            int height,
            int depth,
            int surfaceMinX,
            int surfaceMinY,
            int surfaceMinZ
    ) {
        double radius = mountedTire.radiusBlocks() * SableXaeroClientConfig.tireFootprintScale();
        int blockRadius = Mth.ceil(radius + 0.5D);

        for (int x = mountedTire.centerX() - blockRadius; x <= mountedTire.centerX() + blockRadius; x++) {
            for (int z = mountedTire.centerZ() - blockRadius; z <= mountedTire.centerZ() + blockRadius; z++) {
                if (!cellIntersectsCircle(x, z, mountedTire.centerX(), mountedTire.centerZ(), radius)) {
                    continue;
                }

                int localX = x - surfaceMinX;
                int localY = mountedTire.centerY() - surfaceMinY;
                int localZ = z - surfaceMinZ;
                if (localX < 0 || localX >= width || localY < 0 || localY >= height || localZ < 0 || localZ >= depth) {
                    continue;
                }

                int index = toIndex(localX, localY, localZ, height, depth);
                if (occupied[index]) {
                    continue;
                }

                occupied[index] = true;
                colors[index] = withAlpha(mountedTire.color(), SableXaeroClientConfig.surfaceAlpha());
            }
        }
    }

    /**
     * Adds one thin box for the tire: its long sides span the diameter in height and along the
     * rolling axis, and its width is clamped to 0.25..0.75 on either side of center. A facing
     * along X makes the box thin in X. Example: radius 1.0 gives halfWidth 0.32; radius 0.5 gives
     * 0.16, raised to 0.25.
     */
    private static void addMountedTireSurfaceBox(
            List<SurfaceBox> surfaceBoxes,
            OffroadBlockColorResolver.MountedTire mountedTire
    ) {
        double radius = mountedTire.radiusBlocks() * SableXaeroClientConfig.tireFootprintScale();
        double centerX = mountedTire.centerX() + 0.5D;
        double centerY = mountedTire.centerY() + 0.5D;
        double centerZ = mountedTire.centerZ() + 0.5D;
        double halfWidth = Mth.clamp(radius * 0.32D, 0.25D, 0.75D);
        double minX;
        double maxX;
        double minZ;
        double maxZ;
        if (mountedTire.facing().getAxis() == Direction.Axis.X) {
            minX = centerX - halfWidth;
            maxX = centerX + halfWidth;
            minZ = centerZ - radius;
            maxZ = centerZ + radius;
        } else {
            minX = centerX - radius;
            maxX = centerX + radius;
            minZ = centerZ - halfWidth;
            maxZ = centerZ + halfWidth;
        }

        surfaceBoxes.add(new SurfaceBox(
                minX,
                centerY - radius,
                minZ,
                maxX,
                centerY + radius,
                maxZ,
                withAlpha(mountedTire.color(), SableXaeroClientConfig.surfaceAlpha()),
                SurfaceFace.ALL_MASK
        ));
    }

    /**
     * Returns true only if at least one shape box was added, and false lets the caller put the
     * block into the voxel grid instead. Any RuntimeException from getShape is caught and counted
     * as no shape. Empty shapes, single full cubes and degenerate boxes of zero thickness are left
     * out.
     */
    private static boolean addDetailedShapeSurfaceBoxes(
            List<SurfaceBox> surfaceBoxes,
            BlockState state,
            ClientLevel level,
            BlockPos blockPos,
            int color
    ) {
        if (!SableXaeroClientConfig.detailedSpecialGeometry()) {
            return false;
        }

        VoxelShape shape;
        try {
            shape = state.getShape(level, blockPos);
        } catch (RuntimeException exception) {
            return false;
        }

        List<AABB> boxes = shape.toAabbs();
        if (boxes.isEmpty() || isFullBlockShape(boxes)) {
            return false;
        }

        boolean added = false;
        for (AABB box : boxes) {
            if (box.getXsize() <= 0.0D || box.getYsize() <= 0.0D || box.getZsize() <= 0.0D) {
                continue;
            }

            surfaceBoxes.add(new SurfaceBox(
                    blockPos.getX() + box.minX,
                    blockPos.getY() + box.minY,
                    blockPos.getZ() + box.minZ,
                    blockPos.getX() + box.maxX,
                    blockPos.getY() + box.maxY,
                    blockPos.getZ() + box.maxZ,
                    color,
                    SurfaceFace.ALL_MASK
            ));
            added = true;
        }
        return added;
    }

    /**
     * Only a single box within 1e-5 of the unit cube counts as full; a cube split into several
     * boxes does not.
     */
    private static boolean isFullBlockShape(List<AABB> boxes) {
        if (boxes.size() != 1) {
            return false;
        }
        AABB box = boxes.getFirst();
        return nearly(box.minX, 0.0D)
                && nearly(box.minY, 0.0D)
                && nearly(box.minZ, 0.0D)
                && nearly(box.maxX, 1.0D)
                && nearly(box.maxY, 1.0D)
                && nearly(box.maxZ, 1.0D);
    }

    private static boolean nearly(double value, double expected) {
        return Math.abs(value - expected) < 1.0E-5D;
    }

    /**
     * A margin is needed only when tires are rasterized into the grid, that is, tires on and
     * detailed geometry off. Example: a footprint scale of 1.0 gives ceil(3.5) = 4 blocks.
     */
    private static int syntheticSurfaceMargin() {
        if (!SableXaeroClientConfig.offroadWheelMountTires() || SableXaeroClientConfig.detailedSpecialGeometry()) {
            return 0;
        }
        return Mth.ceil(2.5D * SableXaeroClientConfig.tireFootprintScale() + 1.0D);
    }

    /**
     * Measures from the center of the tire's block to the nearest point of the candidate cell, so
     * any cell the circle touches counts. Example: a cell 2 blocks away on X with radius 1.5 has a
     * nearest distance of 1.5 and is included.
     */
    private static boolean cellIntersectsCircle(int blockX, int blockZ, int centerBlockX, int centerBlockZ, double radius) {
        double nearestX = Math.max(Math.abs((blockX + 0.5D) - (centerBlockX + 0.5D)) - 0.5D, 0.0D);
        double nearestZ = Math.max(Math.abs((blockZ + 0.5D) - (centerBlockZ + 0.5D)) - 0.5D, 0.0D);
        return nearestX * nearestX + nearestZ * nearestZ <= radius * radius;
    }

    /**
     * Floor on minima and ceil on maxima round fractional boxes out to whole blocks. An empty list
     * returns the neutral extreme, which callers override with the plot bounds.
     */
    private static int surfaceMinBlockX(List<SurfaceBox> surfaceBoxes) {
        int minX = Integer.MAX_VALUE;
        for (SurfaceBox surfaceBox : surfaceBoxes) {
            minX = Math.min(minX, Mth.floor(surfaceBox.minX()));
        }
        return minX;
    }

    private static int surfaceMaxBlockX(List<SurfaceBox> surfaceBoxes) {
        int maxX = Integer.MIN_VALUE;
        for (SurfaceBox surfaceBox : surfaceBoxes) {
            maxX = Math.max(maxX, Mth.ceil(surfaceBox.maxX()));
        }
        return maxX;
    }

    private static int surfaceMinBlockY(List<SurfaceBox> surfaceBoxes) {
        int minY = Integer.MAX_VALUE;
        for (SurfaceBox surfaceBox : surfaceBoxes) {
            minY = Math.min(minY, Mth.floor(surfaceBox.minY()));
        }
        return minY;
    }

    private static int surfaceMaxBlockY(List<SurfaceBox> surfaceBoxes) {
        int maxY = Integer.MIN_VALUE;
        for (SurfaceBox surfaceBox : surfaceBoxes) {
            maxY = Math.max(maxY, Mth.ceil(surfaceBox.maxY()));
        }
        return maxY;
    }

    private static int surfaceMinBlockZ(List<SurfaceBox> surfaceBoxes) {
        int minZ = Integer.MAX_VALUE;
        for (SurfaceBox surfaceBox : surfaceBoxes) {
            minZ = Math.min(minZ, Mth.floor(surfaceBox.minZ()));
        }
        return minZ;
    }

    private static int surfaceMaxBlockZ(List<SurfaceBox> surfaceBoxes) {
        int maxZ = Integer.MIN_VALUE;
        for (SurfaceBox surfaceBox : surfaceBoxes) {
            maxZ = Math.max(maxZ, Mth.ceil(surfaceBox.maxZ()));
        }
        return maxZ;
    }

    /**
     * Positions outside the grid count as empty, so faces on the grid boundary are always exposed.
     */
    private static boolean isOccupied(boolean[] occupied, int localX, int localY, int localZ, int width, int height, int depth) {
        if (localX < 0 || localX >= width || localY < 0 || localY >= height || localZ < 0 || localZ >= depth) {
            return false;
        }
        return occupied[toIndex(localX, localY, localZ, height, depth)];
    }

    /**
     * X-major, then Y, then Z. Example: with height 5 and depth 10, cell (1, 2, 3) has index (1 *
     * 5 + 2) * 10 + 3 = 73.
     */
    private static int toIndex(int localX, int localY, int localZ, int height, int depth) {
        return (localX * height + localY) * depth + localZ;
    }

    /**
     * Scales RGB by 0.72 plus 0.28 times the face's upwardness and leaves alpha unchanged.
     * Example: upwardness 0.5 gives a factor of 0.86, so a red of 200 becomes 172; a fully upward
     * face keeps its color.
     */
    private static int shadeFaceColor(int argb, double upwardness) {
        double factor = Mth.clamp(0.72D + upwardness * 0.28D, 0.62D, 1.0D);
        int alpha = argb >>> 24;
        int red = Mth.clamp((int) Math.round(((argb >> 16) & 0xFF) * factor), 0, 255);
        int green = Mth.clamp((int) Math.round(((argb >> 8) & 0xFF) * factor), 0, 255);
        int blue = Mth.clamp((int) Math.round((argb & 0xFF) * factor), 0, 255);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    // Ignores small jitter, eases medium changes and jumps straight to large changes
    private static double stabilizeComponent(
            double previous,
            double current,
            double snapTolerance,
            double blendTolerance
    ) {
        // Example: previous 10.0, current 10.5, snap 0.14, blend 0.85 gives 10.0 + 0.5 * 0.08 =
        // 10.04.
        double delta = current - previous;
        double absDelta = Math.abs(delta);
        if (absDelta <= snapTolerance) {
            return previous;
        }
        if (absDelta <= blendTolerance) {
            return previous + delta * WORLD_BLEND_FACTOR;
        }
        return current;
    }

    private static int colorFromUuid(UUID id) {
        long mixed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        float hue = Long.remainderUnsigned(mixed, 360L) / 360.0F;
        return Mth.hsvToRgb(hue, 0.55F, 0.95F);
    }

    /**
     * Only the low 8 bits of alpha and the low 24 bits of rgb are kept. Example: alpha 0x1FF
     * becomes 0xFF.
     */
    private static int withAlpha(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0x00FF_FFFF);
    }

    private static double clampedAxisSpan(double size, double min, double max) {
        return Mth.clamp(size, min, max);
    }

    /**
     * Blank or null names both become null, so callers test only for null.
     */
    @Nullable
    private static String normalizedLabel(@Nullable String label) {
        if (label == null) {
            return null;
        }

        String trimmed = label.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * The five anchor points buildOverlay places per sub-level: the center and half a span either
     * side on world X and Z.
     */
    public enum AnchorKind {
        ORIGIN,
        X_NEG,
        X_POS,
        Z_NEG,
        Z_POS
    }

    /**
     * A position in plot-local block coordinates, before any transform.
     */
    public record LocalPoint(double x, double y, double z) {
    }

    public record SurfaceEdge(LocalPoint start, LocalPoint end) {
    }

    /**
     * Affine map from plot space to world space: a world origin, the plot point that maps to it,
     * and one world vector per local axis.
     */
    public record WorldTransformSnapshot(
            double originX,
            double originY,
            double originZ,
            double localOriginX,
            double localOriginY,
            double localOriginZ,
            double xBasisX,
            double xBasisY,
            double xBasisZ,
            double yBasisX,
            double yBasisY,
            double yBasisZ,
            double zBasisX,
            double zBasisY,
            double zBasisZ
    ) {
        /**
         * Goes through applyAbsoluteLocal, so the point is first made relative to the local
         * origin.
         */
        public Vector3d apply(LocalPoint point) {
            return applyAbsoluteLocal(point.x(), point.y(), point.z());
        }

        public Vector3d applyAbsoluteLocal(double x, double y, double z) {
            return applyOffset(x - localOriginX, y - localOriginY, z - localOriginZ);
        }

        /**
         * Combines the three basis vectors with the offset components and adds the world origin.
         */
        public Vector3d applyOffset(double x, double y, double z) {
            return new Vector3d(
                    originX + x * xBasisX + y * yBasisX + z * zBasisX,
                    originY + x * xBasisY + y * yBasisY + z * zBasisY,
                    originZ + x * xBasisZ + y * yBasisZ + z * zBasisZ
            );
        }

        /**
         * Gives the same value as apply(point).y without building a vector; used for patch draw
         * order.
         */
        public double worldY(LocalPoint point) {
            double localX = point.x() - localOriginX;
            double localY = point.y() - localOriginY;
            double localZ = point.z() - localOriginZ;
            return originY + localX * xBasisY + localY * yBasisY + localZ * zBasisY;
        }
    }

    /**
     * One anchor in world coordinates, tagged with its sub-level and its kind.
     */
    public record AnchorVertex(
            UUID subLevelId,
            AnchorKind anchorKind,
            double worldX,
            double worldY,
            double worldZ
    ) {
    }

    /**
     * Quad corners in plot coordinates, ordered around the face. drawOrderY is the world height of
     * the face center when the patch was built.
     */
    public record SurfacePatch(
            LocalPoint a,
            LocalPoint b,
            LocalPoint c,
            LocalPoint d,
            int color,
            double drawOrderY
    ) {
    }

    /**
     * Stores what a prepared patch set was built from, so preparedPatches can tell whether it
     * still fits.
     */
    private record PreparedPatchCache(
            SurfaceSignature signature,
            long cacheGeneration,
            long builtAtGameTime,
            long orientationKey,
            boolean worldMapDetailed,
            PreparedPatches preparedPatches
    ) {
    }

    /**
     * surfacePatches hold world-map detail only inside a detail window; otherwise they equal
     * minimapSurfacePatches.
     */
    public record SubLevelOverlay(
            UUID subLevelId,
            @Nullable String label,
            int outlineColor,
            double xSpan,
            double zSpan,
            LocalPoint labelPoint,
            WorldTransformSnapshot worldTransform,
            List<AnchorVertex> anchors,
            List<SurfacePatch> surfacePatches,
            List<SurfacePatch> minimapSurfacePatches,
            List<SurfaceEdge> outlineEdges
    ) {
    }

    /**
     * Block extents use exclusive maxima; the origin is the bounds center in plot coordinates.
     */
    private record CachedSurface(
            UUID subLevelId,
            @Nullable String label,
            int outlineColor,
            SurfaceSignature signature,
            long builtAtGameTime,
            long cacheGeneration,
            double originX,
            double originY,
            double originZ,
            int minBlockX,
            int maxBlockX,
            int minBlockY,
            int maxBlockY,
            int minBlockZ,
            int maxBlockZ,
            LocalPoint labelPoint,
            List<SurfaceBox> surfaceBoxes,
            List<SurfaceBox> minimapSurfaceBoxes
    ) {
    }

    /**
     * labelPoint is either a new average or the fallback reference passed in, and preparedPatches
     * tells the two apart by identity.
     */
    private record PatchBuildResult(List<SurfacePatch> surfacePatches, LocalPoint labelPoint) {
    }

    private record PreparedPatches(
            List<SurfacePatch> surfacePatches,
            List<SurfacePatch> minimapSurfacePatches,
            LocalPoint labelPoint
    ) {
    }

    /**
     * Any change in bounds, in the number of loaded chunks, or in the surface config hash forces
     * getOrCreateSurface to rebuild.
     */
    private record SurfaceSignature(
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            int loadedChunkCount,
            int configHash
    ) {
    }

    private record LocalEdgeKey(LocalPoint start, LocalPoint end) {
        static LocalEdgeKey canonical(LocalPoint first, LocalPoint second) {
            if (compare(first, second) <= 0) {
                return new LocalEdgeKey(first, second);
            }

            return new LocalEdgeKey(second, first);
        }

        private static int compare(LocalPoint left, LocalPoint right) {
            int comparison = Double.compare(left.x(), right.x());
            if (comparison != 0) {
                return comparison;
            }

            comparison = Double.compare(left.y(), right.y());
            if (comparison != 0) {
                return comparison;
            }

            return Double.compare(left.z(), right.z());
        }
    }

    /**
     * Box in plot coordinates with exclusive maxima; exposedFacesMask holds SurfaceFace bits for
     * the faces that may produce patches.
     */
    private record SurfaceBox(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            int color,
            byte exposedFacesMask
    ) {
    }

    /**
     * The six axis faces of a box. Each carries its mask bit, the neighbour offset that hides it
     * and its corner order. Corners run around the face perimeter, so a-c is a diagonal that
     * splits the quad into two triangles.
     */
    private enum SurfaceFace {
        POS_X((byte) (1 << 0), 1, 0, 0) {
            @Override
            SurfacePatch createPatch(SurfaceBox box, int color, WorldTransformSnapshot transform) {
                LocalPoint a = new LocalPoint(box.maxX(), box.minY(), box.minZ());
                LocalPoint b = new LocalPoint(box.maxX(), box.maxY(), box.minZ());
                LocalPoint c = new LocalPoint(box.maxX(), box.maxY(), box.maxZ());
                LocalPoint d = new LocalPoint(box.maxX(), box.minY(), box.maxZ());
                return new SurfacePatch(a, b, c, d, color, transform.worldY(center(box)));
            }

            @Override
            LocalPoint center(SurfaceBox box) {
                return new LocalPoint(box.maxX(), midpoint(box.minY(), box.maxY()), midpoint(box.minZ(), box.maxZ()));
            }
        },
        NEG_X((byte) (1 << 1), -1, 0, 0) {
            @Override
            SurfacePatch createPatch(SurfaceBox box, int color, WorldTransformSnapshot transform) {
                LocalPoint a = new LocalPoint(box.minX(), box.minY(), box.maxZ());
                LocalPoint b = new LocalPoint(box.minX(), box.maxY(), box.maxZ());
                LocalPoint c = new LocalPoint(box.minX(), box.maxY(), box.minZ());
                LocalPoint d = new LocalPoint(box.minX(), box.minY(), box.minZ());
                return new SurfacePatch(a, b, c, d, color, transform.worldY(center(box)));
            }

            @Override
            LocalPoint center(SurfaceBox box) {
                return new LocalPoint(box.minX(), midpoint(box.minY(), box.maxY()), midpoint(box.minZ(), box.maxZ()));
            }
        },
        POS_Y((byte) (1 << 2), 0, 1, 0) {
            @Override
            SurfacePatch createPatch(SurfaceBox box, int color, WorldTransformSnapshot transform) {
                LocalPoint a = new LocalPoint(box.minX(), box.maxY(), box.minZ());
                LocalPoint b = new LocalPoint(box.maxX(), box.maxY(), box.minZ());
                LocalPoint c = new LocalPoint(box.maxX(), box.maxY(), box.maxZ());
                LocalPoint d = new LocalPoint(box.minX(), box.maxY(), box.maxZ());
                return new SurfacePatch(a, b, c, d, color, transform.worldY(center(box)));
            }

            @Override
            LocalPoint center(SurfaceBox box) {
                return new LocalPoint(midpoint(box.minX(), box.maxX()), box.maxY(), midpoint(box.minZ(), box.maxZ()));
            }
        },
        NEG_Y((byte) (1 << 3), 0, -1, 0) {
            @Override
            SurfacePatch createPatch(SurfaceBox box, int color, WorldTransformSnapshot transform) {
                LocalPoint a = new LocalPoint(box.minX(), box.minY(), box.maxZ());
                LocalPoint b = new LocalPoint(box.maxX(), box.minY(), box.maxZ());
                LocalPoint c = new LocalPoint(box.maxX(), box.minY(), box.minZ());
                LocalPoint d = new LocalPoint(box.minX(), box.minY(), box.minZ());
                return new SurfacePatch(a, b, c, d, color, transform.worldY(center(box)));
            }

            @Override
            LocalPoint center(SurfaceBox box) {
                return new LocalPoint(midpoint(box.minX(), box.maxX()), box.minY(), midpoint(box.minZ(), box.maxZ()));
            }
        },
        POS_Z((byte) (1 << 4), 0, 0, 1) {
            @Override
            SurfacePatch createPatch(SurfaceBox box, int color, WorldTransformSnapshot transform) {
                LocalPoint a = new LocalPoint(box.minX(), box.minY(), box.maxZ());
                LocalPoint b = new LocalPoint(box.minX(), box.maxY(), box.maxZ());
                LocalPoint c = new LocalPoint(box.maxX(), box.maxY(), box.maxZ());
                LocalPoint d = new LocalPoint(box.maxX(), box.minY(), box.maxZ());
                return new SurfacePatch(a, b, c, d, color, transform.worldY(center(box)));
            }

            @Override
            LocalPoint center(SurfaceBox box) {
                return new LocalPoint(midpoint(box.minX(), box.maxX()), midpoint(box.minY(), box.maxY()), box.maxZ());
            }
        },
        NEG_Z((byte) (1 << 5), 0, 0, -1) {
            @Override
            SurfacePatch createPatch(SurfaceBox box, int color, WorldTransformSnapshot transform) {
                LocalPoint a = new LocalPoint(box.maxX(), box.minY(), box.minZ());
                LocalPoint b = new LocalPoint(box.maxX(), box.maxY(), box.minZ());
                LocalPoint c = new LocalPoint(box.minX(), box.maxY(), box.minZ());
                LocalPoint d = new LocalPoint(box.minX(), box.minY(), box.minZ());
                return new SurfacePatch(a, b, c, d, color, transform.worldY(center(box)));
            }

            @Override
            LocalPoint center(SurfaceBox box) {
                return new LocalPoint(midpoint(box.minX(), box.maxX()), midpoint(box.minY(), box.maxY()), box.minZ());
            }
        };

        /**
         * All six bits set, 0x3F; used for boxes whose faces are never checked against neighbours.
         */
        private static final byte ALL_MASK = (byte) (POS_X.mask | NEG_X.mask | POS_Y.mask | NEG_Y.mask | POS_Z.mask | NEG_Z.mask);

        private final byte mask;
        private final int offsetX;
        private final int offsetY;
        private final int offsetZ;

        SurfaceFace(byte mask, int offsetX, int offsetY, int offsetZ) {
            this.mask = mask;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
        }

        abstract SurfacePatch createPatch(SurfaceBox box, int color, WorldTransformSnapshot transform);

        abstract LocalPoint center(SurfaceBox box);

        byte mask() {
            return this.mask;
        }

        int offsetX() {
            return this.offsetX;
        }

        int offsetY() {
            return this.offsetY;
        }

        int offsetZ() {
            return this.offsetZ;
        }

        double centerX(SurfaceBox box) {
            return center(box).x();
        }

        double centerY(SurfaceBox box) {
            return center(box).y();
        }

        double centerZ(SurfaceBox box) {
            return center(box).z();
        }

        private static double midpoint(double min, double max) {
            return (min + max) * 0.5D;
        }

        /**
         * For each face, the upward component of its world normal is the Y part of its axis basis,
         * negated for negative faces. The result is clamped at zero, so downward faces count as
         * zero and get the darkest shading factor, 0.72.
         */
        double worldUpDot(WorldTransformSnapshot transform) {
            double up = switch (this) {
                case POS_X -> transform.xBasisY();
                case NEG_X -> -transform.xBasisY();
                case POS_Y -> transform.yBasisY();
                case NEG_Y -> -transform.yBasisY();
                case POS_Z -> transform.zBasisY();
                case NEG_Z -> -transform.zBasisY();
            };
            return Math.max(0.0D, up);
        }

        /**
         * Opposite faces get opposite signs, so at most one of each pair passes and the list holds
         * up to three faces. If none passes, as when the body is tilted nearly on edge, the face
         * with the largest upward component is used instead. Ties go to the earlier face in
         * declaration order.
         */
        static List<SurfaceFace> visibleFromAbove(WorldTransformSnapshot transform) {
            ArrayList<SurfaceFace> faces = new ArrayList<>(3);
            for (SurfaceFace face : values()) {
                if (face.worldUpDot(transform) > FACE_VISIBILITY_THRESHOLD) {
                    faces.add(face);
                }
            }

            if (faces.isEmpty()) {
                SurfaceFace best = POS_Y;
                double bestDot = Double.NEGATIVE_INFINITY;
                for (SurfaceFace candidate : values()) {
                    double dot = candidate.worldUpDot(transform);
                    if (dot > bestDot) {
                        bestDot = dot;
                        best = candidate;
                    }
                }
                faces.add(best);
            }

            return faces;
        }
    }
}
