// Stand-in for Minecraft's LevelChunk (host: the game): the block states and block entities of one chunk.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public BlockState getBlockState(BlockPos pos) {
        return this.states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        // Stored by full coordinates; the game's chunk keeps only x and z modulo 16.
        this.states.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return this.blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }
}
