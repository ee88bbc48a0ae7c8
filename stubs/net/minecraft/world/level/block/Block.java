// Stand-in for Minecraft's Block (host: the game): a block type with its map colour and its shape.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public final MapColor mapColor;
    public final VoxelShape shape;

    public Block(MapColor mapColor, VoxelShape shape) {
        this.mapColor = mapColor;
        this.shape = shape;
    }

    public BlockState defaultBlockState() {
        return new BlockState(this, Map.of());
    }
}
