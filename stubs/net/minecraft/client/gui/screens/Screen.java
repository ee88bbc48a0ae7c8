// Stand-in for Minecraft's Screen (host: the game): a full-window menu of buttons. The host sets the
// keyboard's Shift state in shiftDown; a click presses the button under the pointer, which is always
// inside the window.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public static boolean shiftDown;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public static boolean hasShiftDown() {
        return shiftDown;
    }

    public Component getTitle() {
        return this.title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        this.buttons.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T button) {
        this.buttons.add(button);
        return button;
    }

    public List<Button> children() {
        return List.copyOf(this.buttons);
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF1E1E24);
    }

    /**
     * Paints only the buttons; the game's render calls renderBackground first.
     */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (Button button : this.buttons) {
            button.render(guiGraphics);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        for (Button button : this.buttons) {
            // The game's screen has no such window-bounds check and instead asks each child's own
            // mouseClicked.
            if (mouseX >= 0 && mouseY >= 0 && mouseX < this.width && mouseY < this.height && button.isMouseOver(mouseX, mouseY)) {
                button.onPress();
                return true;
            }
        }
        return false;
    }

    /**
     * Always reports the scroll as unhandled; the game's screen forwards it to the child under the
     * pointer.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }
}
