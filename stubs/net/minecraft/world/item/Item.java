// Stand-in for Minecraft's Item (host: the game): an item type, known by its registry id.
package net.minecraft.world.item;

public class Item {
}
