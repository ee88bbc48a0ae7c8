// Stand-in for Offroad's wheel mount block entity (host: the Offroad mod, reached by the bridge through
// reflection only): the item the mount holds.
package dev.ryanhcode.offroad.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class WheelMountBlockEntity extends BlockEntity {
    private final ItemStack heldItem;

    public WheelMountBlockEntity(BlockPos pos, ItemStack heldItem) {
        super(pos);
        this.heldItem = heldItem;
    }

    public ItemStack getHeldItem() {
        return this.heldItem;
    }
}
