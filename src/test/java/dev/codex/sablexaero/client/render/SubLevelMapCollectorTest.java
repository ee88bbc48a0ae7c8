/*
 * Builds sub-levels in the test world, ticks the client so `SubLevelMapCollector` gathers them,
 * and checks the cached overlays. The checks cover which faces become surface patches, when equal
 * cells merge, their world extent and colour, and how config switches, the minimap patch budget
 * and refresh timing change them. A patch is measured by passing its four local corners through
 * the overlay's world transform into an axis-aligned `Extent`. The helpers reduce that extent to
 * sizes, top heights, area or a rounded box for exact comparison. Sub-levels are spaced apart by
 * their index in the container and looked up by label.
 */
package dev.codex.sablexaero.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.copycatsplus.copycats.CopycatBlockEntity;
import com.copycatsplus.copycats.MultiStateCopycatBlockEntity;

import dev.codex.sablexaero.TestWorld;
import dev.codex.sablexaero.client.config.SableXaeroClientConfig;
import dev.codex.sablexaero.client.render.SubLevelMapCollector.SubLevelOverlay;
import dev.codex.sablexaero.client.render.SubLevelMapCollector.SurfacePatch;
import dev.ryanhcode.offroad.content.WheelMountBlockEntity;
import dev.ryanhcode.offroad.index.OffroadDataComponents;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubLevelMapCollectorTest {
    /**
     * Alpha 232 in the top byte; it is OR-ed with the RGB part to form the ARGB colours the
     * collector is expected to produce.
     */
    private static final int ALPHA = 232 << 24;
    private static final int PLANKS = ALPHA | 0x8F7748;
    private static final int TIRE = ALPHA | 0x2B2B2B;

    @TempDir
    Path configDirectory;
    private ClientLevel level;

    @BeforeEach
    void start() {
        TestWorld.startClient(this.configDirectory);
        this.level = TestWorld.level();
    }

    @Test
    void aSmallSubLevelGivesOneOverlayWithItsTrimmedLabelTopFacesAndColour() {
        // The padded name checks that the label is trimmed to "Skiff".
        ClientSubLevel skiff = TestWorld.subLevel(this.level, "  Skiff  ", 100, 70, -20, new Quaterniond());
        TestWorld.fill(skiff, 0, 0, 0, 1, 0, 0, TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);

        assertEquals(1, SubLevelMapCollector.cachedOverlays().size());
        SubLevelOverlay overlay = overlay("Skiff");
        // The two cells are each an end of the row with a different exposed side, so they do not
        // merge. Two blocks from x 100 reach 102, and their tops at 70 + 1 give y 71.
        assertEquals(2, overlay.surfacePatches().size());
        assertEquals(new Extent(100, 102, 71, 71, -20, -19), Extent.of(overlay, overlay.surfacePatches()).rounded());
        overlay.surfacePatches().forEach(patch -> assertEquals(PLANKS, patch.color()));
    }

    @Test
    void equalCellsMergeAndOnlyExposedFacesShow() {
        // A four-block row and a three-by-three-by-three stone cube placed apart.
        TestWorld.fill(TestWorld.subLevel(this.level, "Row", 0, 64, 0, new Quaterniond()), 0, 0, 0, 3, 0, 0, TestWorld.PLANKS);
        TestWorld.fill(TestWorld.subLevel(this.level, "Cube", 50, 64, 0, new Quaterniond()), 0, 0, 0, 2, 2, 2, TestWorld.STONE);
        TestWorld.tick(this.level, 1);

        // The two middle cells of the row share colour and exposed faces: one patch two blocks long.
        List<SurfacePatch> row = overlay("Row").surfacePatches();
        // Each end cell exposes its own side, so the patches are end, merged middle pair, end: 3.
        assertEquals(3, row.size());
        assertTrue(row.stream().anyMatch(patch -> Extent.of(overlay("Row"), List.of(patch)).sizeX() == 2.0D));
        // Only the top layer of the cube is exposed upward.
        List<SurfacePatch> cube = overlay("Cube").surfacePatches();
        // Corner cells expose two sides, edge cells one and the centre none, so no two neighbours
        // are equal. That gives 9 unmerged top patches at 64 + 3 = 67.
        assertEquals(9, cube.size());
        assertEquals(67.0D, Extent.of(overlay("Cube"), cube).minY());
    }

    @Test
    void largeSubLevelsAreSampledInFastModeAndScannedExactlyWithout() {
        // The raft's volume of 80 × 1 × 80 = 6400 exceeds the limit of 4096, so fast mode samples
        // it into a single patch over 0 to 80 with its top at 65.
        SableXaeroClientConfig.setDetailedScanVolumeLimit(4096);
        TestWorld.fill(TestWorld.subLevel(this.level, "Raft", 0, 64, 0, new Quaterniond()), 0, 0, 0, 79, 0, 79, TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);
        SubLevelOverlay sampled = overlay("Raft");
        assertEquals(1, sampled.surfacePatches().size());
        assertEquals(new Extent(0, 80, 65, 65, 0, 80), Extent.of(sampled, sampled.surfacePatches()).rounded());

        SableXaeroClientConfig.setLargeSubLevelFastMode(false);
        TestWorld.tick(this.level, 1);
        // Scanned exactly, the raft gives four corners, four edge strips and one merged interior:
        // 9 patches.
        assertEquals(9, overlay("Raft").surfacePatches().size());
    }

    @Test
    void partialShapesBecomeTheirOwnBoxesOnlyWithDetailedGeometry() {
        // A slab whose shape is the lower half of the cell.
        BlockState slab = TestWorld.block("minecraft:oak_slab", MapColor.WOOD, new VoxelShape(new AABB(0, 0, 0, 1, 0.5, 1)));
        ClientSubLevel dock = TestWorld.subLevel(this.level, "Dock", 0, 64, 0, new Quaterniond());
        TestWorld.fill(dock, 0, 0, 0, 0, 0, 0, slab);
        TestWorld.fill(dock, 1, 0, 0, 1, 0, 0, TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);
        // With detailed geometry the slab's top sits at 64 + 0.5; without it the slab counts as a
        // full cell and tops out at 65 like the planks.
        assertEquals(List.of(64.5D, 65.0D), topHeights(overlay("Dock")));

        SableXaeroClientConfig.setDetailedSpecialGeometry(false);
        TestWorld.tick(this.level, 1);
        assertEquals(List.of(65.0D, 65.0D), topHeights(overlay("Dock")));
    }

    @Test
    void coloursComeFromTheCopycatMaterialThenTheMapColourThenTheCompatFallbacks() {
        // A copycat block with a WOOD map colour; its colour should come from the block entity's
        // material when there is one.
        BlockState copycat = TestWorld.block("copycats:copycat_block", MapColor.WOOD, TestWorld.FULL);
        ClientSubLevel single = oneBlock("single", copycat);
        TestWorld.setBlockEntity(single, new CopycatBlockEntity(TestWorld.at(single, 0, 0, 0), TestWorld.WOOL));
        ClientSubLevel multi = oneBlock("multi", copycat);
        TestWorld.setBlockEntity(multi, new MultiStateCopycatBlockEntity(TestWorld.at(multi, 0, 0, 0), List.of(TestWorld.WOOL, TestWorld.STONE)));
        // A copycat with no block entity does not fall back to its WOOD colour, which would equal
        // PLANKS.
        oneBlock("empty", copycat);
        oneBlock("planks", TestWorld.PLANKS);
        // These blocks all have `MapColor.NONE`, so their colours can only come from id-based
        // fallbacks. Glass has no fallback and gives no overlay at all.
        oneBlock("envelope", TestWorld.block("aeronautics:red_envelope", MapColor.NONE, TestWorld.FULL));
        oneBlock("shaft", TestWorld.block("aeronautics:red_envelope_encased_shaft", MapColor.NONE, TestWorld.FULL));
        oneBlock("trackwork", TestWorld.block("trackwork:large_simple_wheel", MapColor.NONE, TestWorld.FULL));
        oneBlock("offroad", TestWorld.block("offroad:wheel_mount", MapColor.NONE, TestWorld.FULL));
        oneBlock("glass", TestWorld.block("minecraft:glass", MapColor.NONE, TestWorld.FULL));
        TestWorld.tick(this.level, 1);

        assertEquals(ALPHA | 0xFFFFFF, topColour("single"));
        assertEquals(ALPHA | 0xB7B7B7, topColour("multi"));
        assertEquals(ALPHA | 0x808080, topColour("empty"));
        assertEquals(PLANKS, topColour("planks"));
        assertEquals(ALPHA | 0x993333, topColour("envelope"));
        assertEquals(ALPHA | 0x884142, topColour("shaft"));
        assertEquals(ALPHA | 0x343434, topColour("trackwork"));
        assertEquals(ALPHA | 0x676767, topColour("offroad"));
        assertNull(overlayOrNull("glass"));

        // With both compat switches off, the single copycat falls back to its WOOD map colour, and
        // the envelope and trackwork blocks lose their overlays.
        SableXaeroClientConfig.setCopycatCompat(false);
        SableXaeroClientConfig.setAeronauticsCompat(false);
        TestWorld.tick(this.level, 1);
        assertEquals(PLANKS, topColour("single"));
        assertNull(overlayOrNull("envelope"));
        assertNull(overlayOrNull("trackwork"));
    }

    @Test
    void wheelMountTiresTakeTheComponentRadiusBeforeTheItemIdAndFollowTheFacing() {
        BlockState mount = TestWorld.block("offroad:wheel_mount", MapColor.NONE, TestWorld.FULL);
        // The east mount's small tire carries a component radius of 1.5, which takes priority. The
        // north mount's large tire has no component, so its radius comes from the item id.
        Item smallTire = BuiltInRegistries.ITEM.register(ResourceLocation.parse("offroad:small_tire"), new Item());
        Item largeTire = BuiltInRegistries.ITEM.register(ResourceLocation.parse("offroad:large_tire"), new Item());
        ItemStack componentTire = new ItemStack(smallTire);
        componentTire.set(OffroadDataComponents.TIRE, new OffroadDataComponents.Tire(1.5D));
        ClientSubLevel east = oneBlock("east", mount.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        TestWorld.setBlockEntity(east, new WheelMountBlockEntity(TestWorld.at(east, 0, 0, 0), componentTire));
        ClientSubLevel north = oneBlock("north", mount.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        TestWorld.setBlockEntity(north, new WheelMountBlockEntity(TestWorld.at(north, 0, 0, 0), new ItemStack(largeTire)));
        TestWorld.tick(this.level, 1);

        // Detailed: a box one block along the facing, thin along it (0.32 of the radius each side).
        // Its top is the radius above the mount's middle.
        assertEquals(new Extent(1.02, 1.98, 66, 66, -1, 2), tireExtent("east"));
        // East: the box spans x 1 to 2, thinned to 1.5 ± 0.32 × 1.5 = 1.02 to 1.98. Its top is
        // 64.5 + 1.5 = 66, and z runs 0.5 ± 1.5 = -1 to 2. North: z is -0.5 ± 0.4, which puts the
        // large tire's radius at 1.25. That gives a top of 65.75 and x of 0.5 ± 1.25.
        assertEquals(new Extent(-0.75, 1.75, 65.75, 65.75, -0.9, -0.1), tireExtent("north"));

        // On the grid: every cell the circle touches at the mount's height, but the mount's own.
        SableXaeroClientConfig.setDetailedSpecialGeometry(false);
        TestWorld.tick(this.level, 1);
        SubLevelOverlay eastOverlay = overlay("east");
        // Sums only the tire-coloured patches; on the grid they cover twelve unit cells.
        assertEquals(12.0D, topArea(eastOverlay, eastOverlay.surfacePatches().stream().filter(patch -> patch.color() == TIRE).toList()), 1.0E-9D);

        // With the wheel mount switch off, no tire patches are added at all.
        SableXaeroClientConfig.setOffroadWheelMountTires(false);
        TestWorld.tick(this.level, 1);
        assertTrue(overlay("east").surfacePatches().stream().noneMatch(patch -> patch.color() == TIRE));
    }

    @Test
    void minimapPatchesAreSampledAndCutToTheBudgetAndTheWorldMapGetsDetailWhenAsked() {
        board("Board", new Quaterniond());
        TestWorld.tick(this.level, 1);
        // A quarter of the default budget of 512 is 128: fewer boxes, sampled to still cover the board.
        SubLevelOverlay overlay = overlay("Board");
        // The minimap list is capped below 128 boxes, yet the sampled boxes still cover the full
        // 12 × 12 = 144 area.
        assertTrue(overlay.minimapSurfacePatches().size() < 128);
        assertEquals(144.0D, topArea(overlay, overlay.minimapSurfacePatches()), 1.0E-9D);
        // Until world map detail is requested, the world map uses the same sampled patches as the
        // minimap.
        assertEquals(overlay.minimapSurfacePatches(), overlay.surfacePatches());

        SubLevelMapCollector.requestWorldMapDetail(this.level);
        TestWorld.tick(this.level, 5);
        // Five ticks cover a collection; the checkerboard then gives one exact patch per cell,
        // 144, since no neighbours merge.
        assertEquals(144, overlay("Board").surfacePatches().size());

        // Tilted both ways, each sampled box shows three faces: only the largest 32 patches are kept.
        SableXaeroClientConfig.setMinimapPatchBudget(128);
        board("Tilted", new Quaterniond().rotateX(Math.toRadians(20)).rotateZ(Math.toRadians(20)));
        TestWorld.tick(this.level, 1);
        assertEquals(32, overlay("Tilted").minimapSurfacePatches().size());

        SableXaeroClientConfig.setPerformanceCache(false);
        TestWorld.tick(this.level, 1);
        // Without the performance cache, the minimap gets every one of the 144 board patches, with
        // no sampling or budget cut.
        assertEquals(144, overlay("Board").minimapSurfacePatches().size());
    }

    @Test
    void aTiltedPoseShowsShadedSideFacesDrawnFromLowToHigh() {
        oneBlock("level", TestWorld.PLANKS);
        ClientSubLevel tilted = TestWorld.subLevel(this.level, "tilted", 20, 64, 0, new Quaterniond().rotateX(Math.toRadians(30)));
        TestWorld.fill(tilted, 0, 0, 0, 0, 0, 0, TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);

        // Unrotated, only the top face shows, in the plain planks colour.
        assertEquals(List.of(PLANKS), overlay("level").surfacePatches().stream().map(SurfacePatch::color).toList());
        // The top tilts to cos 30 and the north side up to sin 30: shaded 0.72 + 0.28 * up.
        List<SurfacePatch> patches = overlay("tilted").surfacePatches();
        // The side's shade is 0.72 + 0.28 × 0.5 = 0.86 and the top's is 0.72 + 0.28 × 0.866 ≈
        // 0.962. Applied to the planks red of 0x8F, these give 0x7B and 0x8A; the side comes first
        // in draw order.
        assertEquals(List.of(ALPHA | 0x7B663E, ALPHA | 0x8A7345), patches.stream().map(SurfacePatch::color).toList());
        assertTrue(patches.get(0).drawOrderY() < patches.get(1).drawOrderY());
    }

    @Test
    void blankNamesGiveNoLabelAndUnfinishedOrPlotlessSubLevelsAreSkipped() {
        // A name of only spaces trims to nothing, so the overlay has a null label.
        TestWorld.fill(TestWorld.subLevel(this.level, "   ", 0, 64, 0, new Quaterniond()), 0, 0, 0, 0, 0, 0, TestWorld.PLANKS);
        Pose3d pose = new Pose3d(new Vector3d(), new Quaterniond(), new Vector3d());
        // The draft, built with false as its last constructor argument, and the sub-level with a
        // null plot are both added straight to the container; neither produces an overlay.
        ClientSubLevel draft = new ClientSubLevel(UUID.randomUUID(), "Draft", this.level, new ClientLevelPlot(new ChunkPos(5, 5)), pose, false);
        TestWorld.fill(draft, 0, 0, 0, 0, 0, 0, TestWorld.PLANKS);
        ClientSubLevel plotless = new ClientSubLevel(UUID.randomUUID(), "Plotless", this.level, null, pose, true);
        ClientSubLevelContainer.getContainer(this.level).getAllSubLevels().addAll(List.of(draft, plotless));
        TestWorld.tick(this.level, 1);

        assertEquals(1, SubLevelMapCollector.cachedOverlays().size());
        assertNull(SubLevelMapCollector.cachedOverlays().getFirst().label());
    }

    @Test
    void fiveEmptyCollectionsKeepTheLastOverlaysAndTheSixthClearsThem() {
        oneBlock("Gone", TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);
        // Emptying the container makes every later collection empty.
        ClientSubLevelContainer.getContainer(this.level).getAllSubLevels().clear();
        // Collections every 5 ticks.
        TestWorld.tick(this.level, 25);
        assertEquals(1, SubLevelMapCollector.cachedOverlays().size());
        TestWorld.tick(this.level, 5);
        assertTrue(SubLevelMapCollector.cachedOverlays().isEmpty());
    }

    @Test
    void overlaysAreCollectedEveryIntervalButAtLeastEveryFiveTicksWithThePerformanceCache() {
        oneBlock("Clock", TestWorld.PLANKS);
        // The performance cache raises an interval of 1 to five ticks. The cached list is replaced
        // on each collection, so identity shows when one happened: the same list through ticks 2
        // to 5, a new one on tick 6.
        SableXaeroClientConfig.setOverlayUpdateIntervalTicks(1);
        TestWorld.tick(this.level, 1);
        List<SubLevelOverlay> collected = SubLevelMapCollector.cachedOverlays();
        TestWorld.tick(this.level, 4);
        assertSame(collected, SubLevelMapCollector.cachedOverlays());
        TestWorld.tick(this.level, 1);
        assertNotSame(collected, SubLevelMapCollector.cachedOverlays());

        // Without the cache, the interval of 3 is honoured as set.
        SableXaeroClientConfig.setPerformanceCache(false);
        SableXaeroClientConfig.setOverlayUpdateIntervalTicks(3);
        TestWorld.tick(this.level, 1);
        collected = SubLevelMapCollector.cachedOverlays();
        TestWorld.tick(this.level, 2);
        assertSame(collected, SubLevelMapCollector.cachedOverlays());
        TestWorld.tick(this.level, 1);
        assertNotSame(collected, SubLevelMapCollector.cachedOverlays());
    }

    @Test
    void cachedSurfacesAreRebuiltWhenTheBoundsChangeOrTheirLifetimeEnds() {
        ClientSubLevel ship = oneBlock("Ship", TestWorld.PLANKS);
        TestWorld.tick(this.level, 1);
        // An edit inside the same bounds waits for the 80-tick lifetime.
        TestWorld.fill(ship, 0, 0, 0, 0, 0, 0, TestWorld.WOOL);
        TestWorld.tick(this.level, 75);
        assertEquals(PLANKS, topColour("Ship"));
        TestWorld.tick(this.level, 10);
        assertEquals(ALPHA | 0xFFFFFF, topColour("Ship"));

        // Adding a block at x 1 changes the bounds, so the next collection within five ticks
        // rebuilds the surface at once.
        TestWorld.fill(ship, 1, 0, 0, 1, 0, 0, TestWorld.STONE);
        TestWorld.tick(this.level, 5);
        assertEquals(2, overlay("Ship").surfacePatches().size());
    }

    /**
     * Twelve by twelve blocks of planks and wool in turn, so that no two neighbours merge.
     */
    private void board(String name, Quaterniond orientation) {
        // Boards are spaced 20 blocks apart in z by the container's size, so a 12-block board
        // never overlaps an earlier sub-level.
        ClientSubLevel board = TestWorld.subLevel(this.level, name, 0, 64, ClientSubLevelContainer.getContainer(this.level).getAllSubLevels().size() * 20, orientation);
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                TestWorld.fill(board, x, 0, z, x, 0, z, (x + z) % 2 == 0 ? TestWorld.PLANKS : TestWorld.WOOL);
            }
        }
    }

    private ClientSubLevel oneBlock(String name, BlockState state) {
        // Each one-block sub-level sits 10 blocks further along z than the last, based on how many
        // sub-levels the container already holds.
        int index = ClientSubLevelContainer.getContainer(this.level).getAllSubLevels().size();
        ClientSubLevel subLevel = TestWorld.subLevel(this.level, name, 0, 64, index * 10, new Quaterniond());
        TestWorld.fill(subLevel, 0, 0, 0, 0, 0, 0, state);
        return subLevel;
    }

    private static SubLevelOverlay overlayOrNull(String label) {
        return SubLevelMapCollector.cachedOverlays().stream().filter(overlay -> label.equals(overlay.label())).findFirst().orElse(null);
    }

    private static SubLevelOverlay overlay(String label) {
        SubLevelOverlay overlay = overlayOrNull(label);
        // The failure message names the label that has no overlay.
        assertTrue(overlay != null, "no overlay " + label);
        return overlay;
    }

    private static int topColour(String label) {
        List<SurfacePatch> patches = overlay(label).surfacePatches();
        // Requires exactly one patch, so this only suits single-block sub-levels that show just
        // their top.
        assertEquals(1, patches.size());
        return patches.getFirst().color();
    }

    private static double topArea(SubLevelOverlay overlay, List<SurfacePatch> patches) {
        // Sums the X by Z footprint of each patch's world box. For level patches this equals the
        // covered area; for tilted ones it is the footprint of the bounding box.
        return patches.stream().mapToDouble(patch -> {
            Extent extent = Extent.of(overlay, List.of(patch));
            return extent.sizeX() * extent.sizeZ();
        }).sum();
    }

    private static List<Double> topHeights(SubLevelOverlay overlay) {
        // The world top of each patch, sorted ascending so the comparison does not depend on patch
        // order.
        return overlay.surfacePatches().stream().map(patch -> Extent.of(overlay, List.of(patch)).maxY()).sorted().toList();
    }

    /**
     * The world extent of the tire's patch, with Z taken from the sub-level's Z (its one block's
     * middle is the overlay origin).
     */
    private static Extent tireExtent(String label) {
        SubLevelOverlay overlay = overlay(label);
        Extent world = Extent.of(overlay, overlay.surfacePatches().stream().filter(patch -> patch.color() == TIRE).toList());
        // Flooring strips the half block, so an origin z of 10.5 gives 10 and the tire's z reads
        // relative to its mount block.
        double z = Math.floor(overlay.worldTransform().originZ());
        return new Extent(world.minX(), world.maxX(), world.minY(), world.maxY(), world.minZ() - z, world.maxZ() - z).rounded();
    }

    record Extent(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        static Extent of(SubLevelOverlay overlay, List<SurfacePatch> patches) {
            // Min and max pairs for x, y and z, starting at the opposite extremes; with an empty
            // list they stay at those extremes.
            double[] bounds = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
            for (SurfacePatch patch : patches) {
                for (SubLevelMapCollector.LocalPoint point : List.of(patch.a(), patch.b(), patch.c(), patch.d())) {
                    Vector3d world = overlay.worldTransform().apply(point);
                    double[] coordinates = {world.x, world.y, world.z};
                    for (int axis = 0; axis < 3; axis++) {
                        bounds[axis * 2] = Math.min(bounds[axis * 2], coordinates[axis]);
                        bounds[axis * 2 + 1] = Math.max(bounds[axis * 2 + 1], coordinates[axis]);
                    }
                }
            }
            return new Extent(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
        }

        double sizeX() {
            return this.maxX - this.minX;
        }

        double sizeZ() {
            return this.maxZ - this.minZ;
        }

        Extent rounded() {
            return new Extent(round(this.minX), round(this.maxX), round(this.minY), round(this.maxY), round(this.minZ), round(this.maxZ));
        }

        private static double round(double value) {
            // Rounds to three decimals, so transform noise such as 1.0199999 compares equal to
            // 1.02 in the record's equals.
            return Math.round(value * 1000.0D) / 1000.0D;
        }
    }
}
