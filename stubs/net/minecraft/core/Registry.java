// Stand-in for Minecraft's Registry (host: the game): ids to values and back.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public T register(ResourceLocation id, T value) {
        // A duplicate id simply overwrites here; the game's registry rejects it.
        this.byId.put(id, value);
        this.keys.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        return this.byId.get(id);
    }

    public ResourceLocation getKey(T value) {
        return this.keys.get(value);
    }
}
