// Stand-in for a Copycats+ copycat block entity (host: the Copycats+ mod, reached by the bridge through
// reflection only): the one block state the copycat imitates.
package com.copycatsplus.copycats;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBlockEntity extends BlockEntity {
    private final BlockState material;

    public CopycatBlockEntity(BlockPos pos, BlockState material) {
        super(pos);
        this.material = material;
    }

    public BlockState getMaterial() {
        return this.material;
    }
}
