// Stand-in for Minecraft's GameRenderer (host: the game's renderer): names the position-colour shader.
package net.minecraft.client.renderer;

public final class GameRenderer {
    private GameRenderer() {
    }

    public static String getPositionColorShader() {
        return "position_color";
    }
}
