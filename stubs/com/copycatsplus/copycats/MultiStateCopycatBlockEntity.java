// Stand-in for a Copycats+ multi-state copycat block entity (host: the Copycats+ mod, reached by the
// bridge through reflection only): a storage of the block states its parts imitate.
package com.copycatsplus.copycats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MultiStateCopycatBlockEntity extends BlockEntity {
    private final MaterialItemStorage materialItemStorage;

    public MultiStateCopycatBlockEntity(BlockPos pos, List<BlockState> materials) {
        super(pos);
        this.materialItemStorage = new MaterialItemStorage(materials);
    }

    public MaterialItemStorage getMaterialItemStorage() {
        return this.materialItemStorage;
    }

    public static final class MaterialItemStorage {
        private final List<BlockState> materials;

        MaterialItemStorage(List<BlockState> materials) {
            this.materials = materials;
        }

        public List<BlockState> getAllMaterials() {
            return this.materials;
        }
    }
}
