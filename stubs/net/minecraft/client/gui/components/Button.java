// Stand-in for Minecraft's Button (host: the game): a labelled rectangle that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    private final OnPress onPress;
    private Component message;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /**
     * Checks bounds only; the game's button also requires it to be active and visible.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    public void onPress() {
        this.onPress.onPress(this);
    }

    /**
     * Paints flat fills where the game draws a textured button sprite.
     */
    public void render(GuiGraphics guiGraphics) {
        guiGraphics.fill(this.x, this.y, this.x + this.width, this.y + this.height, 0xFF000000);
        guiGraphics.fill(this.x + 1, this.y + 1, this.x + this.width - 1, this.y + this.height - 1, 0xFF6F6F6F);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, this.message, this.x + this.width / 2, this.y + (this.height - 8) / 2, 0xFFFFFF);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width;
        /**
         * Width and height stay 0 unless bounds is called; the game's builder starts at 150 x 20.
         */
        private int height;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(this.message, this.onPress, this.x, this.y, this.width, this.height);
        }
    }
}
