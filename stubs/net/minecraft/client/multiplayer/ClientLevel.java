// Stand-in for Minecraft's ClientLevel (host: the game): the level the client shows, with its game time.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private long gameTime;

    public long getGameTime() {
        return this.gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
