// Stand-in for Minecraft's block state Property (host: the game): a key for a block state value.
package net.minecraft.world.level.block.state.properties;

public final class Property<T extends Comparable<T>> {
}
