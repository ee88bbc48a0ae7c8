// Stand-in for Minecraft's Blocks (host: the game): air, what a chunk holds where nothing was set.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("minecraft:air"), new Block(MapColor.NONE, new VoxelShape()));

    private Blocks() {
    }
}
