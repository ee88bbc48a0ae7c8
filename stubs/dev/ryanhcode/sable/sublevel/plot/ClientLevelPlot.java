// Stand-in for Sable's ClientLevelPlot (host: Sable): the region of plot chunks a sub-level is built in.
// Chunks are keyed by their position relative to the plot's origin chunk; the bounding box covers the
// blocks set so far and is inverted while there are none.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevelPlot {
    private final ChunkPos origin;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private Box bounds = new Box(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

    public ClientLevelPlot(ChunkPos origin) {
        this.origin = origin;
    }

    public BoundingBox3ic getBoundingBox() {
        return this.bounds;
    }

    public Collection<LevelChunk> getLoadedChunks() {
        return this.chunks.values();
    }

    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x() - this.origin.x(), global.z() - this.origin.z());
    }

    public LevelChunk getChunk(ChunkPos local) {
        return this.chunks.get(local);
    }

    /**
     * Sets a block at a plot position, loading its chunk first.
     */
    public void setBlockState(BlockPos pos, BlockState state) {
        this.chunks.computeIfAbsent(toLocal(new ChunkPos(pos)), local -> new LevelChunk()).setBlockState(pos, state);
        this.bounds = new Box(
                Math.min(this.bounds.minX(), pos.getX()),
                Math.min(this.bounds.minY(), pos.getY()),
                Math.min(this.bounds.minZ(), pos.getZ()),
                Math.max(this.bounds.maxX(), pos.getX()),
                Math.max(this.bounds.maxY(), pos.getY()),
                Math.max(this.bounds.maxZ(), pos.getZ())
        );
    }

    private record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
    }
}
