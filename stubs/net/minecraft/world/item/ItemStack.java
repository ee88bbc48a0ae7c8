// Stand-in for Minecraft's ItemStack (host: the game): an item with its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return this.item;
    }

    public boolean isEmpty() {
        // Only a null item is empty here; the game also treats air or a zero count as empty.
        return this.item == null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) this.components.get(type);
    }

    public <T> void set(DataComponentType<? super T> type, T value) {
        this.components.put(type, value);
    }
}
