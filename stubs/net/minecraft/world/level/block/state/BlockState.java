// Stand-in for Minecraft's BlockState (host: the game): a block with property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean isAir() {
        return this.block == Blocks.AIR;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        // Level and position are ignored, so every state of a block shares one colour, unlike the
        // game.
        return this.block.mapColor;
    }

    public VoxelShape getShape(Level level, BlockPos pos) {
        return this.block.shape;
    }

    public boolean hasProperty(Property<?> property) {
        return this.values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        // An absent property gives null here; the game throws IllegalArgumentException.
        return (T) this.values.get(property);
    }

    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(this.values);
        changed.put(property, value);
        return new BlockState(this.block, changed);
    }
}
