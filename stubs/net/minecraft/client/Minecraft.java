// Stand-in for Minecraft's client (host: the game): the loaded level, the font, the pause state and the
// open screen. A screen that is set is initialised at the GUI size: a 1920x1080 window at the automatic
// GUI scale of 4.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

public class Minecraft {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public ClientLevel level;
    public Screen screen;
    public boolean paused;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
