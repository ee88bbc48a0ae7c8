/*
 * Supplies map colours and tire data for blocks of the MOD_ID namespace, matching blocks and items
 * by registry id. resolveMapColor maps three block paths to fixed colours. resolveMountedTire
 * handles wheel-mount blocks: it reads the held item through a reflectively found getHeldItem
 * method and takes radius and colour from a tire data component when that type can be loaded, or
 * else from the item id. It then places the tire one block out along the mount's facing.
 * Reflection results are cached per block-entity class, and for the component type behind a flag.
 */
package dev.codex.sablexaero.client.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

final class OffroadBlockColorResolver {
    private static final String MOD_ID = "offroad";
    private static final int TIRE_COLOR = 0x2B2B2B;
    private static final int ROCKCUTTING_WHEEL_COLOR = 0x5A5650;
    private static final int WHEEL_MOUNT_COLOR = 0x676767;
    /**
     * Maps each block-entity class to its getHeldItem method or to empty; caching empty as well
     * means classes without the method are not searched again.
     */
    private static final Map<Class<?>, Optional<Method>> HELD_ITEM_METHODS = new ConcurrentHashMap<>();
    /**
     * Set once the component lookup has been tried, whether it worked or not; tireComponentType
     * then holds the result, null if unavailable.
     */
    private static volatile boolean tireComponentResolved;
    private static @Nullable DataComponentType<?> tireComponentType;

    private OffroadBlockColorResolver() {
    }

    /**
     * Fixed colour for three block paths in the MOD_ID namespace; null for any other path or
     * namespace.
     */
    static @Nullable Integer resolveMapColor(final BlockState state) {
        final ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!MOD_ID.equals(id.getNamespace())) {
            return null;
        }
        return switch (id.getPath()) {
            case "wheel_mount" -> WHEEL_MOUNT_COLOR;
            case "rockcutting_wheel" -> ROCKCUTTING_WHEEL_COLOR;
            case "borehead_bearing" -> 0x6F6A61;
            default -> null;
        };
    }

    /**
     * Returns tire placement for a wheel mount holding a recognised tire. Returns null when the
     * block is not a wheel mount, has no block entity or held item, or the item is not a tire.
     */
    static @Nullable MountedTire resolveMountedTire(
            final BlockState state,
            final LevelChunk chunk,
            final BlockPos blockPos
    ) {
        final ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!MOD_ID.equals(blockId.getNamespace()) || !"wheel_mount".equals(blockId.getPath())) {
            return null;
        }

        final BlockEntity blockEntity = chunk.getBlockEntity(blockPos);
        final ItemStack heldItem = heldItem(blockEntity);
        if (heldItem == null || heldItem.isEmpty()) {
            return null;
        }

        final TireInfo tireInfo = resolveTireInfo(heldItem);
        if (tireInfo == null) {
            return null;
        }

        // Blocks without a horizontal facing property are treated as facing north.
        final Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        // The tire centre is the neighbouring block in the facing direction at the same height; a
        // mount at (5, 64, 5) facing east gives (6, 64, 5).
        return new MountedTire(
                blockPos.getX() + facing.getStepX(),
                blockPos.getY(),
                blockPos.getZ() + facing.getStepZ(),
                facing,
                tireInfo.radiusBlocks(),
                tireInfo.color()
        );
    }

    private static @Nullable ItemStack heldItem(final @Nullable BlockEntity blockEntity) {
        if (blockEntity == null) {
            return null;
        }

        // computeIfAbsent runs the lookup once per class, and the concurrent map allows calls from
        // several threads.
        final Method heldItemMethod = HELD_ITEM_METHODS.computeIfAbsent(
                blockEntity.getClass(),
                OffroadBlockColorResolver::findHeldItemMethod
        ).orElse(null);
        if (heldItemMethod == null) {
            return null;
        }

        try {
            // Any exception during the call, or a result that is not an ItemStack, counts as no
            // held item.
            return heldItemMethod.invoke(blockEntity) instanceof final ItemStack heldItem ? heldItem : null;
        } catch (final RuntimeException | ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones, and the return type must be
     * ItemStack or a subtype.
     */
    private static Optional<Method> findHeldItemMethod(final Class<?> blockEntityClass) {
        try {
            final Method method = blockEntityClass.getMethod("getHeldItem");
            return ItemStack.class.isAssignableFrom(method.getReturnType()) ? Optional.of(method) : Optional.empty();
        } catch (final NoSuchMethodException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Component data takes priority; otherwise the item id decides. Outside the namespace, any
     * path containing "tire" gets radius 1.0. Inside it, known paths have fixed radii (large_tire
     * is 1.25), and unknown paths fall back to the same "tire" test.
     */
    private static @Nullable TireInfo resolveTireInfo(final ItemStack stack) {
        final TireInfo componentInfo = resolveTireComponentInfo(stack);
        if (componentInfo != null) {
            return componentInfo;
        }

        final ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!MOD_ID.equals(itemId.getNamespace())) {
            return itemId.getPath().contains("tire") ? new TireInfo(1.0D, TIRE_COLOR) : null;
        }

        return switch (itemId.getPath()) {
            case "small_tire" -> new TireInfo(0.75D, TIRE_COLOR);
            case "tire" -> new TireInfo(0.96875D, TIRE_COLOR);
            case "large_tire" -> new TireInfo(1.25D, TIRE_COLOR);
            case "monstrous_tire" -> new TireInfo(2.0D, TIRE_COLOR);
            case "rockcutting_wheel" -> new TireInfo(0.8D, ROCKCUTTING_WHEEL_COLOR);
            default -> itemId.getPath().contains("tire") ? new TireInfo(1.0D, TIRE_COLOR) : null;
        };
    }

    private static @Nullable TireInfo resolveTireComponentInfo(final ItemStack stack) {
        final DataComponentType<?> componentType = tireComponentType();
        if (componentType == null) {
            return null;
        }

        final Object tireLike = stack.get(componentType);
        if (tireLike == null) {
            return null;
        }

        final double radius = tireRadius(tireLike);
        final ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Colour is chosen by item path alone, whatever the namespace.
        final int color = "rockcutting_wheel".equals(itemId.getPath()) ? ROCKCUTTING_WHEEL_COLOR : TIRE_COLOR;
        return new TireInfo(radius, color);
    }

    /**
     * Loads the component type by class and field name, so this class runs whether or not that
     * class is present; a missing class or field leaves null.
     */
    private static @Nullable DataComponentType<?> tireComponentType() {
        if (tireComponentResolved) {
            return tireComponentType;
        }

        // The flag is set before the attempt, so a failure is remembered and not retried.
        tireComponentResolved = true;
        try {
            final Class<?> componentsClass = Class.forName("dev.ryanhcode.offroad.index.OffroadDataComponents");
            final Field tireField = componentsClass.getField("TIRE");
            if (tireField.get(null) instanceof final DataComponentType<?> componentType) {
                tireComponentType = componentType;
            }
        } catch (final LinkageError | ReflectiveOperationException ignored) {
            tireComponentType = null;
        }
        return tireComponentType;
    }

    /**
     * Reads radius() from the component value and clamps it to [0.5, 2.5], so 3.0 becomes 2.5; a
     * non-number result or any failure gives 1.0.
     */
    private static double tireRadius(final Object tireLike) {
        try {
            final Method radiusMethod = tireLike.getClass().getMethod("radius");
            return radiusMethod.invoke(tireLike) instanceof final Number number
                    ? Math.max(0.5D, Math.min(2.5D, number.doubleValue()))
                    : 1.0D;
        } catch (final RuntimeException | ReflectiveOperationException ignored) {
            return 1.0D;
        }
    }

    /**
     * Integer block coordinates of the tire centre, the mount's facing, the radius in blocks and
     * an RGB colour.
     */
    record MountedTire(int centerX, int centerY, int centerZ, Direction facing, double radiusBlocks, int color) {
    }

    private record TireInfo(double radiusBlocks, int color) {
    }
}
