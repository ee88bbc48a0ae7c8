// Stand-in for Minecraft's VoxelShape (host: the game): a block's shape as boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(AABB... boxes) {
        this.boxes = List.of(boxes);
    }

    public List<AABB> toAabbs() {
        return this.boxes;
    }
}
