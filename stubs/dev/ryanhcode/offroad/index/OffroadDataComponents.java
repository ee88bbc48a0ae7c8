// Stand-in for Offroad's data components (host: the Offroad mod, reached by the bridge through
// reflection only): TIRE marks an item stack as a tire of some radius in blocks.
package dev.ryanhcode.offroad.index;

import net.minecraft.core.component.DataComponentType;

public final class OffroadDataComponents {
    public static final DataComponentType<Tire> TIRE = new DataComponentType<>();

    private OffroadDataComponents() {
    }

    public record Tire(double radius) {
    }
}
