/*
 * Colors copycat-style blocks on the map by the material they imitate, and returns null for every
 * other block so the caller can use another color source. The material is read by reflection from
 * the block entity: first an averaged multi-material storage, then a single getMaterial result,
 * and otherwise the configured empty-copycat color. Reflective method lookups go through a static
 * cache shared by all calls and keyed by runtime class and method name.
 */
package dev.codex.sablexaero.client.render;

import dev.codex.sablexaero.client.config.SableXaeroClientConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

final class CopycatMaterialColorResolver {
    /**
     * An empty Optional records a lookup that found nothing, while a missing key means the lookup
     * was never tried.
     */
    private static final Map<MethodKey, Optional<Method>> METHOD_CACHE = new HashMap<>();
    /**
     * Sentinel that cannot clash with a packed color, because real colors lie between 0 and
     * 0xFFFFFF while this value is negative.
     */
    private static final int NO_COLOR = Integer.MIN_VALUE;

    private CopycatMaterialColorResolver() {
    }

    @Nullable
    static Integer resolveMapColor(BlockState state, ClientLevel level, LevelChunk chunk, BlockPos pos) {
        if (!isLikelyCopycat(state)) {
            return null;
        }

        BlockEntity blockEntity = chunk.getBlockEntity(pos);
        if (blockEntity == null) {
            return emptyCopycatColor();
        }

        // A null here means the block entity has no usable material storage, so the
        // single-material path is tried next.
        Integer multiStateColor = resolveMultiStateColor(blockEntity, level, pos);
        if (multiStateColor != null) {
            return multiStateColor;
        }

        Object materialState = invokeNoArg(blockEntity, "getMaterial");
        if (materialState instanceof BlockState materialBlockState) {
            int color = mapColor(materialBlockState, level, pos);
            // An air material or one with no map color falls back to the empty-copycat color.
            return color == NO_COLOR ? emptyCopycatColor() : color;
        }

        return emptyCopycatColor();
    }

    // Averages the map colors of all materials held by a multi-state copycat.
    @Nullable
    private static Integer resolveMultiStateColor(BlockEntity blockEntity, ClientLevel level, BlockPos pos) {
        Object storage = invokeNoArg(blockEntity, "getMaterialItemStorage");
        if (storage == null) {
            return null;
        }

        Object materialCollection = invokeNoArg(storage, "getAllMaterials");
        // Once storage exists, a missing or empty collection ends the search with the empty color,
        // and getMaterial is not tried.
        if (!(materialCollection instanceof Collection<?> collection) || collection.isEmpty()) {
            return emptyCopycatColor();
        }

        int red = 0;
        int green = 0;
        int blue = 0;
        int samples = 0;

        for (Object material : collection) {
            if (!(material instanceof BlockState materialState)) {
                continue;
            }

            // Every material is sampled at the copycat's own position.
            int color = mapColor(materialState, level, pos);
            if (color == NO_COLOR) {
                continue;
            }

            red += (color >> 16) & 0xFF;
            green += (color >> 8) & 0xFF;
            blue += color & 0xFF;
            samples++;
        }

        if (samples == 0) {
            return emptyCopycatColor();
        }

        // Integer division truncates, for example red values of 255 and 0 average to 127.
        return ((red / samples) << 16) | ((green / samples) << 8) | (blue / samples);
    }

    private static boolean isLikelyCopycat(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Any block whose namespace or path contains "copycat" is treated as a candidate, and
        // blocks lacking the expected methods end up with the empty color.
        return id.getNamespace().contains("copycat") || id.getPath().contains("copycat");
    }

    private static int mapColor(BlockState state, ClientLevel level, BlockPos pos) {
        if (state.isAir()) {
            return NO_COLOR;
        }

        var mapColor = state.getMapColor(level, pos);
        return mapColor == MapColor.NONE ? NO_COLOR : mapColor.col;
    }

    private static int emptyCopycatColor() {
        return SableXaeroClientConfig.emptyCopycatColor();
    }

    @Nullable
    private static Object invokeNoArg(Object target, String methodName) {
        // Looks up the method on the runtime class, so subclasses get their own cache entries.
        Method method = findMethod(target.getClass(), methodName);
        if (method == null) {
            return null;
        }

        try {
            return method.invoke(target);
        } catch (InvocationTargetException | IllegalAccessException ignored) {
            return null;
        }
    }

    // Caches lookups, including misses, per class and method name.
    @Nullable
    private static Method findMethod(Class<?> type, String name) {
        MethodKey cacheKey = new MethodKey(type, name);
        Optional<Method> cached = METHOD_CACHE.get(cacheKey);
        if (cached != null) {
            return cached.orElse(null);
        }

        try {
            // getMethod only finds public methods with no parameters, including inherited ones.
            Method method = type.getMethod(name);
            METHOD_CACHE.put(cacheKey, Optional.of(method));
            return method;
        } catch (NoSuchMethodException ignored) {
            METHOD_CACHE.put(cacheKey, Optional.empty());
            return null;
        }
    }

    /**
     * The record's value-based equals and hashCode let a freshly built key find an earlier cache
     * entry.
     */
    private record MethodKey(Class<?> type, String name) {
    }
}
