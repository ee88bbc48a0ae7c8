// Stand-in for Minecraft's GuiGraphics (host: the game): draws rectangles and text through its pose
// stack into the frame bound in RenderSystem.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return this.pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        RenderSystem.paintRect(this.pose.last().pose(), x1, y1, x2, y2, color);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        RenderSystem.paintString(this.pose.last().pose(), text, x, y, color, dropShadow);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text.getString()) / 2, y, color, true);
    }
}
