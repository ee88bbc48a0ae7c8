// Stand-in for Minecraft's Level (host: the game): any level, client or server.
package net.minecraft.world.level;

public class Level {
}
