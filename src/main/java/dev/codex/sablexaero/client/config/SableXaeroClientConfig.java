/*
 * Defines the client config spec in four sections (rendering, geometry, performance, compat) and
 * exposes typed getters and setters over it. Each setter clamps numeric input to the range the
 * spec declares and then saves the file. Setters for geometry, compat, alpha, cache, budget and
 * scan values also clear the SubLevelMapCollector caches. Visibility, label and overlay-interval
 * setters only save. surfaceConfigHash folds the surface-related settings into one int, and
 * surfaceCacheTtlTicks picks between two lifetimes depending on performanceCache.
 */
package dev.codex.sablexaero.client.config;

import dev.codex.sablexaero.client.render.SubLevelMapCollector;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SableXaeroClientConfig {
    /**
     * Built once in the static block below; the bootstrap registers it as the CLIENT config, which
     * is how the getters obtain values from the file.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue RENDER_WORLD_MAP;
    private static final ModConfigSpec.BooleanValue RENDER_MINIMAP;
    private static final ModConfigSpec.BooleanValue DRAW_WORLD_MAP_LABELS;
    private static final ModConfigSpec.BooleanValue DRAW_MINIMAP_LABELS;
    private static final ModConfigSpec.BooleanValue DETAILED_SPECIAL_GEOMETRY;
    private static final ModConfigSpec.BooleanValue LARGE_SUBLEVEL_FAST_MODE;
    private static final ModConfigSpec.BooleanValue PERFORMANCE_CACHE;
    private static final ModConfigSpec.BooleanValue COPYCAT_COMPAT;
    private static final ModConfigSpec.BooleanValue AERONAUTICS_COMPAT;
    private static final ModConfigSpec.BooleanValue OFFROAD_WHEEL_MOUNT_TIRES;

    private static final ModConfigSpec.IntValue SURFACE_ALPHA;
    private static final ModConfigSpec.DoubleValue WORLD_MAP_LABEL_SCALE;
    private static final ModConfigSpec.DoubleValue MINIMAP_LABEL_SCALE;
    private static final ModConfigSpec.DoubleValue LABEL_MIN_AREA;
    private static final ModConfigSpec.IntValue MAX_LABEL_LENGTH;

    /**
     * Performance tuning values. Several of them also feed surfaceConfigHash, and
     * REACTIVE_CACHE_TTL_TICKS and PERFORMANCE_RESCAN_TICKS are only read through
     * surfaceCacheTtlTicks.
     */
    private static final ModConfigSpec.IntValue OVERLAY_UPDATE_INTERVAL_TICKS;
    private static final ModConfigSpec.IntValue REACTIVE_CACHE_TTL_TICKS;
    private static final ModConfigSpec.IntValue PERFORMANCE_RESCAN_TICKS;
    private static final ModConfigSpec.IntValue MINIMAP_PATCH_BUDGET;
    private static final ModConfigSpec.IntValue DETAILED_SCAN_VOLUME_LIMIT;
    private static final ModConfigSpec.IntValue LARGE_SUBLEVEL_COLUMN_BUDGET;
    private static final ModConfigSpec.IntValue EMPTY_COPYCAT_COLOR;
    private static final ModConfigSpec.DoubleValue TIRE_FOOTPRINT_SCALE;

    static {
        // Each push/pop pair nests the following keys under a section name, so for example
        // surfaceAlpha is stored at rendering.surfaceAlpha.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("rendering");
        RENDER_WORLD_MAP = builder
                .comment("Render Sable sub-level block surfaces on Xaero World Map.")
                .define("renderWorldMap", true);
        RENDER_MINIMAP = builder
                .comment("Render Sable sub-level block surfaces on Xaero Minimap.")
                .define("renderMinimap", true);
        DRAW_WORLD_MAP_LABELS = builder
                .comment("Draw sub-level labels on the world map when the rendered surface is large enough.")
                .define("drawWorldMapLabels", true);
        DRAW_MINIMAP_LABELS = builder
                .comment("Draw sub-level labels on the minimap. Disabled by default to keep the minimap readable.")
                .define("drawMinimapLabels", false);
        // The range 32 to 255 is repeated in setSurfaceAlpha's clamp, so values set from code and
        // values read from the file obey the same bounds.
        SURFACE_ALPHA = builder
                .comment("Alpha used for rendered sub-level block surfaces.")
                .defineInRange("surfaceAlpha", 232, 32, 255);
        WORLD_MAP_LABEL_SCALE = builder
                .comment("Scale for rendered sub-level names on Xaero World Map.")
                .defineInRange("worldMapLabelScale", 1.0D, 0.25D, 4.0D);
        MINIMAP_LABEL_SCALE = builder
                .comment("Scale for rendered sub-level names on Xaero Minimap.")
                .defineInRange("minimapLabelScale", 1.0D, 0.25D, 4.0D);
        LABEL_MIN_AREA = builder
                .comment("Minimum projected screen area before sub-level labels are drawn.")
                .defineInRange("labelMinArea", 140.0D, 0.0D, 10000.0D);
        MAX_LABEL_LENGTH = builder
                .comment("Maximum sub-level label length before it is shortened with ellipsis.")
                .defineInRange("maxLabelLength", 22, 4, 128);
        builder.pop();

        builder.push("geometry");
        DETAILED_SPECIAL_GEOMETRY = builder
                .comment("Use voxel-shape based geometry for non-full special blocks and better wheel/tire footprints.")
                .define("detailedSpecialGeometry", true);
        TIRE_FOOTPRINT_SCALE = builder
                .comment("Scale applied to mounted Offroad/Aeronautics tire footprints.")
                .defineInRange("tireFootprintScale", 1.0D, 0.5D, 2.0D);
        builder.pop();

        builder.push("performance");
        PERFORMANCE_CACHE = builder
                .comment("Cache surfaces aggressively and rescan less often. Disable for more reactive block-update rendering.")
                .define("performanceCache", true);
        OVERLAY_UPDATE_INTERVAL_TICKS = builder
                .comment("Minimum ticks between prepared overlay snapshots. Performance cache enforces at least 5 ticks to avoid minimap spikes.")
                .defineInRange("overlayUpdateIntervalTicks", 5, 1, 40);
        REACTIVE_CACHE_TTL_TICKS = builder
                .comment("Surface cache lifetime when performanceCache is disabled.")
                .defineInRange("reactiveCacheTtlTicks", 10, 1, 200);
        PERFORMANCE_RESCAN_TICKS = builder
                .comment("Safety rescan interval when performanceCache is enabled.")
                .defineInRange("performanceRescanTicks", 80, 10, 1200);
        MINIMAP_PATCH_BUDGET = builder
                .comment("Maximum surface patches drawn per sub-level on the minimap while performanceCache is enabled.")
                .defineInRange("minimapPatchBudget", 512, 128, 20000);
        LARGE_SUBLEVEL_FAST_MODE = builder
                .comment("Use sampled surface geometry for very large sub-levels instead of exact full-volume scans.")
                .define("largeSubLevelFastMode", true);
        // The default 524288 equals a 64 by 128 by 64 box. A sub-level volume above this limit is
        // where fast mode is described as switching to sampled geometry.
        DETAILED_SCAN_VOLUME_LIMIT = builder
                .comment("Maximum AABB volume scanned exactly before largeSubLevelFastMode switches to sampled geometry.")
                .defineInRange("detailedScanVolumeLimit", 524288, 4096, 100_000_000);
        LARGE_SUBLEVEL_COLUMN_BUDGET = builder
                .comment("Target sampled X/Z columns for very large sub-levels. Higher values preserve more detail at higher cost.")
                .defineInRange("largeSubLevelColumnBudget", 1024, 128, 65536);
        builder.pop();

        builder.push("compat");
        COPYCAT_COMPAT = builder
                .comment("Resolve Copycats+ material colors. Empty copycat blocks use emptyCopycatColor.")
                .define("copycatCompat", true);
        AERONAUTICS_COMPAT = builder
                .comment("Use custom fallback colors for Create: Aeronautics/Trackwork/Offroad blocks.")
                .define("aeronauticsCompat", true);
        OFFROAD_WHEEL_MOUNT_TIRES = builder
                .comment("Render tires assembled in Offroad/Aeronautics wheel mounts as map geometry.")
                .define("offroadWheelMountTires", true);
        // The range 0 to 0xFFFFFF holds a 24-bit RGB value with no alpha byte. 0x808080 is 128 in
        // each channel.
        EMPTY_COPYCAT_COLOR = builder
                .comment("RGB color for empty Copycats+ blocks. Default 0x808080 is exact medium gray.")
                .defineInRange("emptyCopycatColor", 0x808080, 0, 0xFFFFFF);
        builder.pop();

        // All defines must come before build(), because the spec is fixed once it is built.
        SPEC = builder.build();
    }

    private SableXaeroClientConfig() {
    }

    public static boolean renderWorldMap() {
        return RENDER_WORLD_MAP.get();
    }

    public static boolean renderMinimap() {
        return RENDER_MINIMAP.get();
    }

    public static boolean drawWorldMapLabels() {
        return DRAW_WORLD_MAP_LABELS.get();
    }

    public static boolean drawMinimapLabels() {
        return DRAW_MINIMAP_LABELS.get();
    }

    public static boolean detailedSpecialGeometry() {
        return DETAILED_SPECIAL_GEOMETRY.get();
    }

    public static boolean performanceCache() {
        return PERFORMANCE_CACHE.get();
    }

    public static boolean largeSubLevelFastMode() {
        return LARGE_SUBLEVEL_FAST_MODE.get();
    }

    public static boolean copycatCompat() {
        return COPYCAT_COMPAT.get();
    }

    public static boolean aeronauticsCompat() {
        return AERONAUTICS_COMPAT.get();
    }

    public static boolean offroadWheelMountTires() {
        return OFFROAD_WHEEL_MOUNT_TIRES.get();
    }

    public static int surfaceAlpha() {
        return SURFACE_ALPHA.get();
    }

    public static double worldMapLabelScale() {
        return WORLD_MAP_LABEL_SCALE.get();
    }

    public static double minimapLabelScale() {
        return MINIMAP_LABEL_SCALE.get();
    }

    public static double labelMinArea() {
        return LABEL_MIN_AREA.get();
    }

    public static int maxLabelLength() {
        return MAX_LABEL_LENGTH.get();
    }

    public static int overlayUpdateIntervalTicks() {
        return OVERLAY_UPDATE_INTERVAL_TICKS.get();
    }

    /**
     * With performanceCache on, the lifetime is the safety rescan interval (default 80); otherwise
     * it is the reactive TTL (default 10). Turning the cache off therefore drops the lifetime from
     * 80 to 10 ticks at defaults.
     */
    public static int surfaceCacheTtlTicks() {
        return performanceCache() ? PERFORMANCE_RESCAN_TICKS.get() : REACTIVE_CACHE_TTL_TICKS.get();
    }

    public static int minimapPatchBudget() {
        return MINIMAP_PATCH_BUDGET.get();
    }

    public static int detailedScanVolumeLimit() {
        return DETAILED_SCAN_VOLUME_LIMIT.get();
    }

    public static int largeSubLevelColumnBudget() {
        return LARGE_SUBLEVEL_COLUMN_BUDGET.get();
    }

    public static int emptyCopycatColor() {
        return EMPTY_COPYCAT_COLOR.get();
    }

    public static double tireFootprintScale() {
        return TIRE_FOOTPRINT_SCALE.get();
    }

    /**
     * Standard 31-multiplier fold over the settings that shape built surfaces. Boolean.hashCode
     * contributes 1231 for true and 1237 for false, and int overflow wraps silently. Label,
     * visibility, overlay interval and performanceCache settings are not included. Reordering the
     * terms changes the hash produced for the same settings.
     */
    public static int surfaceConfigHash() {
        int hash = Boolean.hashCode(detailedSpecialGeometry());
        hash = 31 * hash + Boolean.hashCode(copycatCompat());
        hash = 31 * hash + Boolean.hashCode(aeronauticsCompat());
        hash = 31 * hash + Boolean.hashCode(offroadWheelMountTires());
        hash = 31 * hash + Boolean.hashCode(largeSubLevelFastMode());
        hash = 31 * hash + surfaceAlpha();
        hash = 31 * hash + emptyCopycatColor();
        hash = 31 * hash + minimapPatchBudget();
        hash = 31 * hash + detailedScanVolumeLimit();
        hash = 31 * hash + largeSubLevelColumnBudget();
        hash = 31 * hash + Double.hashCode(tireFootprintScale());
        return hash;
    }

    /**
     * Visibility and label setters only persist the value and leave cached surfaces in place.
     */
    public static void setRenderWorldMap(boolean value) {
        RENDER_WORLD_MAP.set(value);
        save();
    }

    public static void setRenderMinimap(boolean value) {
        RENDER_MINIMAP.set(value);
        save();
    }

    public static void setDrawWorldMapLabels(boolean value) {
        DRAW_WORLD_MAP_LABELS.set(value);
        save();
    }

    public static void setDrawMinimapLabels(boolean value) {
        DRAW_MINIMAP_LABELS.set(value);
        save();
    }

    /**
     * These settings change how surfaces are built, so after saving they drop the collector
     * caches.
     */
    public static void setDetailedSpecialGeometry(boolean value) {
        DETAILED_SPECIAL_GEOMETRY.set(value);
        saveAndClearSurfaceCache();
    }

    /**
     * Although performanceCache is excluded from surfaceConfigHash, changing it still clears the
     * caches, because it switches the lifetime returned by surfaceCacheTtlTicks.
     */
    public static void setPerformanceCache(boolean value) {
        PERFORMANCE_CACHE.set(value);
        saveAndClearSurfaceCache();
    }

    public static void setLargeSubLevelFastMode(boolean value) {
        LARGE_SUBLEVEL_FAST_MODE.set(value);
        saveAndClearSurfaceCache();
    }

    public static void setCopycatCompat(boolean value) {
        COPYCAT_COMPAT.set(value);
        saveAndClearSurfaceCache();
    }

    public static void setAeronauticsCompat(boolean value) {
        AERONAUTICS_COMPAT.set(value);
        saveAndClearSurfaceCache();
    }

    public static void setOffroadWheelMountTires(boolean value) {
        OFFROAD_WHEEL_MOUNT_TIRES.set(value);
        saveAndClearSurfaceCache();
    }

    public static void setSurfaceAlpha(int value) {
        // The clamp mirrors the spec range: 300 is stored as 255 and 10 as 32.
        SURFACE_ALPHA.set(clamp(value, 32, 255));
        saveAndClearSurfaceCache();
    }

    public static void setWorldMapLabelScale(double value) {
        WORLD_MAP_LABEL_SCALE.set(clamp(value, 0.25D, 4.0D));
        save();
    }

    public static void setMinimapLabelScale(double value) {
        MINIMAP_LABEL_SCALE.set(clamp(value, 0.25D, 4.0D));
        save();
    }

    public static void setLabelMinArea(double value) {
        LABEL_MIN_AREA.set(clamp(value, 0.0D, 10000.0D));
        save();
    }

    public static void setMaxLabelLength(int value) {
        MAX_LABEL_LENGTH.set(clamp(value, 4, 128));
        save();
    }

    /**
     * The overlay interval only affects snapshot timing, so this setter saves without clearing
     * caches.
     */
    public static void setOverlayUpdateIntervalTicks(int value) {
        OVERLAY_UPDATE_INTERVAL_TICKS.set(clamp(value, 1, 40));
        save();
    }

    public static void setMinimapPatchBudget(int value) {
        // The clamp keeps the value between 128 and 20000, matching the spec; changing it clears
        // caches like the other surface settings.
        MINIMAP_PATCH_BUDGET.set(clamp(value, 128, 20_000));
        saveAndClearSurfaceCache();
    }

    public static void setDetailedScanVolumeLimit(int value) {
        DETAILED_SCAN_VOLUME_LIMIT.set(clamp(value, 4096, 100_000_000));
        saveAndClearSurfaceCache();
    }

    public static void setLargeSubLevelColumnBudget(int value) {
        LARGE_SUBLEVEL_COLUMN_BUDGET.set(clamp(value, 128, 65536));
        saveAndClearSurfaceCache();
    }

    public static void setTireFootprintScale(double value) {
        TIRE_FOOTPRINT_SCALE.set(clamp(value, 0.5D, 2.0D));
        saveAndClearSurfaceCache();
    }

    /**
     * The value is written to the config file first, then the caches are cleared.
     */
    private static void saveAndClearSurfaceCache() {
        save();
        SubLevelMapCollector.clearCaches();
    }

    private static void save() {
        // Writing is skipped while the spec has no loaded config file behind it.
        if (SPEC.isLoaded()) {
            SPEC.save();
        }
    }

    /**
     * Takes the upper bound first, then the lower bound: clamp(50, 1, 40) gives 40 and clamp(0, 1,
     * 40) gives 1. Every caller passes min below max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same ordering for doubles, for example clamp(5.0, 0.25, 4.0) gives 4.0.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
