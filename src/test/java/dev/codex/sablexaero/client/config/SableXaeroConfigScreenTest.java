/*
 * Exercises the config screen that the mod container provides through `IConfigScreenFactory`. It
 * opens the screen over a plain mod-list screen and clicks its buttons the way a user would.
 * `press` scrolls the target button into view, clicks its centre with an optional shift state and
 * returns the label after the click. The tests then compare that visible text with the config
 * getters and with the saved file. Each test starts from a fresh temporary config directory and a
 * newly opened screen.
 */
package dev.codex.sablexaero.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.codex.sablexaero.TestWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SableXaeroConfigScreenTest {
    @TempDir
    Path configDirectory;
    /**
     * Container returned by `startClient`; it supplies both the config file and the screen
     * factory.
     */
    private ModContainer container;
    /**
     * Parent screen for the config screen; `doneReturnsToTheModList` checks for this exact
     * instance.
     */
    private final Screen modList = new Screen(Component.literal("Mods")) {
    };
    private Path file;

    @BeforeEach
    void openFromTheModList() {
        this.container = TestWorld.startClient(this.configDirectory);
        // Path of the first registered config inside the temporary directory, so tests can read
        // what was actually written to disk.
        this.file = this.configDirectory.resolve(this.container.getConfigs().getFirst().getFileName());
        Minecraft.getInstance().setScreen(this.modList);
        open();
    }

    @Test
    void aToggleFlipsAndIsSavedAtOnce() throws IOException {
        // The default is ON, so the first press reads OFF, and the file is checked straight away
        // with no separate save step.
        assertEquals("World Map: OFF", press("World Map", false));
        assertFalse(SableXaeroClientConfig.renderWorldMap());
        assertTrue(Files.readString(this.file).contains("renderWorldMap = false"));
        assertEquals("World Map: ON", press("World Map", false));
        assertTrue(SableXaeroClientConfig.renderWorldMap());
    }

    @Test
    void stepButtonsStepUpOrWithShiftDownStopAtTheBoundsAndShowScalesInPercent() throws IOException {
        // The file's default of 22 becomes 23 on a plain press, and a shifted press brings it back
        // to 22.
        assertEquals("Max Label Length: 23  (Shift = -)", press("Max Label Length", false));
        assertEquals("Max Label Length: 22  (Shift = -)", press("Max Label Length", true));
        assertEquals(22, SableXaeroClientConfig.maxLabelLength());

        // The second upward press already reads 255 and leaves the value there, which is the upper
        // bound.
        press("Surface Alpha", false);
        assertEquals("Surface Alpha: 255  (Shift = -)", press("Surface Alpha", false));
        assertEquals(255, SableXaeroClientConfig.surfaceAlpha());
        // Four shifted steps reach the lower bound, so a fifth step still shows 1.
        for (int press = 0; press < 4; press++) {
            press("Overlay Interval", true);
        }
        assertEquals("Overlay Interval: 1  (Shift = -)", press("Overlay Interval", true));

        // The label shows the double scale times 100: the 110 it reads is stored and written to
        // the file as 1.1.
        assertEquals("World Label x100: 110  (Shift = -)", press("World Label x100", false));
        assertEquals(1.1D, SableXaeroClientConfig.worldMapLabelScale(), 1.0E-9D);
        assertTrue(Files.readString(this.file).contains("worldMapLabelScale = 1.1"));
    }

    @Test
    void doneReturnsToTheModList() {
        press("Done", false);
        assertSame(this.modList, Minecraft.getInstance().screen);
    }

    @Test
    void theWheelScrollsThePageInAShortWindowUntilDoneIsInsideIt() {
        Screen screen = Minecraft.getInstance().screen;
        // The default test window is too short for the page, so Done starts below the bottom edge.
        assertTrue(button("Done").y > screen.height);
        for (int notch = 0; notch < 20; notch++) {
            screen.mouseScrolled(0.0D, 0.0D, 0.0D, -1.0D);
        }
        // Twenty notches down are more than enough, and scrolling clamps so that Done ends 8 px
        // above the bottom.
        assertEquals(screen.height - 8, button("Done").y + button("Done").height);
        for (int notch = 0; notch < 20; notch++) {
            screen.mouseScrolled(0.0D, 0.0D, 0.0D, 1.0D);
        }
        // Scrolling fully back up puts the first button back at its unscrolled y of 32.
        assertEquals(32, button("World Map").y);
        // At a height of 600 the whole page fits, so the wheel must not move anything.
        screen.init(Minecraft.getInstance(), Minecraft.GUI_WIDTH, 600);
        int top = button("World Map").y;
        screen.mouseScrolled(0.0D, 0.0D, 0.0D, -1.0D);
        assertEquals(top, button("World Map").y);
    }

    @Test
    void aValueEditedInTheFileIsReadBackOnReload() throws IOException {
        // Depends on the file holding the default written as `maxLabelLength = 22`. After the
        // edit, `reload` makes the getter return 40. The screen is then reopened so its buttons
        // are built from the new value, and one step shows 41.
        Files.writeString(this.file, Files.readString(this.file).replace("maxLabelLength = 22", "maxLabelLength = 40"));
        this.container.getConfigs().getFirst().reload();
        assertEquals(40, SableXaeroClientConfig.maxLabelLength());
        open();
        assertEquals("Max Label Length: 41  (Shift = -)", press("Max Label Length", false));
    }

    private void open() {
        // Throws if the container registered no config screen factory; the created screen gets the
        // mod list as its parent.
        IConfigScreenFactory factory = this.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        Minecraft.getInstance().setScreen(factory.createScreen(this.container, this.modList));
    }

    private static Button button(String label) {
        // Matches either the exact text, as for Done, or the label followed by ": " and a value;
        // the first match wins and a missing button throws.
        return Minecraft.getInstance().screen.children().stream()
                .filter(candidate -> candidate.getMessage().getString().equals(label) || candidate.getMessage().getString().startsWith(label + ": "))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Scrolls the button whose label starts so into the window, clicks its middle, and gives its label
     * after.
     */
    private static String press(String label, boolean shift) {
        Screen screen = Minecraft.getInstance().screen;
        Button button = button(label);
        // Takes at most 20 notches: it scrolls up while the button is above the top and down while
        // it is below the bottom. It looks the button up again after each notch so that its
        // position is current. The assertion requires every scroll to be handled by the screen.
        for (int notch = 0; notch < 20 && (button.y < 0 || button.y + button.height > screen.height); notch++) {
            assertTrue(screen.mouseScrolled(0.0D, 0.0D, 0.0D, button.y < 0 ? 1.0D : -1.0D));
            button = button(label);
        }
        // Shift is held only around the click and then cleared, so later presses and tests start
        // unshifted.
        Screen.shiftDown = shift;
        assertTrue(screen.mouseClicked(button.x + button.width / 2.0D, button.y + button.height / 2.0D, 0));
        Screen.shiftDown = false;
        return button.getMessage().getString();
    }
}
