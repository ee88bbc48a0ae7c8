// Stand-in for Minecraft's MapColor (host: the game): the colour a block shows on maps; NONE for none.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
