/*
 * Shows a scrollable settings page with one column of toggle and step buttons, each of which reads
 * its starting value from SableXaeroClientConfig and writes straight back to it when pressed, plus
 * a Done button that returns to the parent screen. init lays every widget out from the window size
 * and scrollOffset and records maxScroll. mouseScrolled changes the offset and rebuilds the
 * widgets, so init runs again with the new offset. Each button keeps its current value in its own
 * label text and parses it back on the next press. Scale settings stored as fractional factors are
 * shown and stepped as whole percentages.
 */
package dev.codex.sablexaero.client.config;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class SableXaeroConfigScreen extends Screen {
    private static final int BUTTON_WIDTH = 260;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;

    private final Screen parent;
    // Short windows cut off the lower rows and Done, so the mouse wheel moves the whole page up by
    // scrollOffset, at most by maxScroll.
    private int scrollOffset;
    private int maxScroll;

    public SableXaeroConfigScreen(Screen parent) {
        super(Component.literal("Sable Xaero Bridge"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centers the column horizontally, for example a width of 400 gives x = 70.
        int x = (this.width - BUTTON_WIDTH) / 2;
        // Starts the column 172 pixels above the vertical middle but never above 32, then shifts
        // it up by the scroll, for example height 480 gives 68 and height 240 gives 32.
        int y = Math.max(32, this.height / 2 - 172) - this.scrollOffset;

        // The toggle setter is handed the value before the click, so each lambda stores its
        // negation.
        this.addRenderableWidget(toggleButton(x, y, "World Map", SableXaeroClientConfig.renderWorldMap(), value -> SableXaeroClientConfig.setRenderWorldMap(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(toggleButton(x, y, "Minimap", SableXaeroClientConfig.renderMinimap(), value -> SableXaeroClientConfig.setRenderMinimap(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(toggleButton(x, y, "World Map Labels", SableXaeroClientConfig.drawWorldMapLabels(), value -> SableXaeroClientConfig.setDrawWorldMapLabels(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(toggleButton(x, y, "Minimap Labels", SableXaeroClientConfig.drawMinimapLabels(), value -> SableXaeroClientConfig.setDrawMinimapLabels(!value)));
        y += ROW_GAP;
        // The config holds a factor while the button steps whole percents, for example 1.25 shows
        // as 125, one press gives 135 and stores 1.35.
        this.addRenderableWidget(stepButton(x, y, "World Label x100", worldMapLabelScalePercent(), 10, value -> SableXaeroClientConfig.setWorldMapLabelScale(value / 100.0d), SableXaeroConfigScreen::worldMapLabelScalePercent));
        y += ROW_GAP;
        this.addRenderableWidget(stepButton(x, y, "Minimap Label x100", minimapLabelScalePercent(), 10, value -> SableXaeroClientConfig.setMinimapLabelScale(value / 100.0d), SableXaeroConfigScreen::minimapLabelScalePercent));
        y += ROW_GAP;
        this.addRenderableWidget(stepButton(x, y, "Max Label Length", SableXaeroClientConfig.maxLabelLength(), 1, SableXaeroClientConfig::setMaxLabelLength, SableXaeroClientConfig::maxLabelLength));
        y += ROW_GAP;

        this.addRenderableWidget(toggleButton(x, y, "Detailed Geometry", SableXaeroClientConfig.detailedSpecialGeometry(), value -> SableXaeroClientConfig.setDetailedSpecialGeometry(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(toggleButton(x, y, "Performance Cache", SableXaeroClientConfig.performanceCache(), value -> SableXaeroClientConfig.setPerformanceCache(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(toggleButton(x, y, "Large Fast Mode", SableXaeroClientConfig.largeSubLevelFastMode(), value -> SableXaeroClientConfig.setLargeSubLevelFastMode(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(stepButton(x, y, "Overlay Interval", SableXaeroClientConfig.overlayUpdateIntervalTicks(), 1, SableXaeroClientConfig::setOverlayUpdateIntervalTicks, SableXaeroClientConfig::overlayUpdateIntervalTicks));
        y += ROW_GAP;
        this.addRenderableWidget(stepButton(x, y, "Minimap Patch Budget", SableXaeroClientConfig.minimapPatchBudget(), 128, SableXaeroClientConfig::setMinimapPatchBudget, SableXaeroClientConfig::minimapPatchBudget));
        y += ROW_GAP;
        this.addRenderableWidget(stepButton(x, y, "Large Column Budget", SableXaeroClientConfig.largeSubLevelColumnBudget(), 512, SableXaeroClientConfig::setLargeSubLevelColumnBudget, SableXaeroClientConfig::largeSubLevelColumnBudget));
        y += ROW_GAP;

        this.addRenderableWidget(toggleButton(x, y, "Copycats+ Compat", SableXaeroClientConfig.copycatCompat(), value -> SableXaeroClientConfig.setCopycatCompat(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(toggleButton(x, y, "Aeronautics Compat", SableXaeroClientConfig.aeronauticsCompat(), value -> SableXaeroClientConfig.setAeronauticsCompat(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(toggleButton(x, y, "Wheel Mount Tires", SableXaeroClientConfig.offroadWheelMountTires(), value -> SableXaeroClientConfig.setOffroadWheelMountTires(!value)));
        y += ROW_GAP;
        this.addRenderableWidget(stepButton(x, y, "Surface Alpha", SableXaeroClientConfig.surfaceAlpha(), 16, SableXaeroClientConfig::setSurfaceAlpha, SableXaeroClientConfig::surfaceAlpha));
        y += ROW_GAP;
        this.addRenderableWidget(stepButton(x, y, "Tire Scale x100", tireScalePercent(), 10, value -> SableXaeroClientConfig.setTireFootprintScale(value / 100.0d), SableXaeroConfigScreen::tireScalePercent));

        // Leaves a larger gap of 32 before Done instead of the usual row gap.
        y += 32;
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose()).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Adding scrollOffset back gives Done's unscrolled position, so the limit does not depend
        // on the current scroll; at height 240 the 18 rows put Done's top at 472, giving 472 + 20
        // + 8 - 240 = 260.
        this.maxScroll = Math.max(0, y + BUTTON_HEIGHT + 8 + this.scrollOffset - this.height);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up (positive scrollY) lowers the offset; one notch moves one row of 24 pixels,
        // clamped to the limit computed by the previous init.
        this.scrollOffset = Mth.clamp(this.scrollOffset - (int) Math.round(scrollY * ROW_GAP), 0, this.maxScroll);
        // Widget positions are fixed when they are built, so moving the page means rebuilding
        // them, which runs init again with the new offset.
        this.rebuildWidgets();
        return true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        // The title is drawn at y 14 and the hint at y 26, scrolled with the page. Both sit above the
        // smallest top used in init.
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 14 - this.scrollOffset, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font, Component.literal("Options are saved immediately."), this.width / 2, 26 - this.scrollOffset, 0xA0A0A0);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // The client reference can be null if the screen was never opened, in which case closing
        // does nothing.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private Button toggleButton(int x, int y, String label, boolean currentValue, ToggleSetter setter) {
        return Button.builder(toggleLabel(label, currentValue), button -> {
            // The button label carries the current state.
            boolean oldValue = button.getMessage().getString().endsWith("ON");
            // The label is flipped locally and the config is not read back, so the label always
            // shows the opposite of the old label.
            setter.set(oldValue);
            button.setMessage(toggleLabel(label, !oldValue));
        }).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build();
    }

    /**
     * Holding Shift steps down instead of up; the label is then rebuilt from the getter, so it
     * shows whatever the config holds after the set rather than the computed value.
     */
    private Button stepButton(int x, int y, String label, int currentValue, int step, IntSetter setter, IntGetter getter) {
        return Button.builder(stepLabel(label, currentValue), button -> {
            boolean backwards = Screen.hasShiftDown();
            // Reads the value from the label and falls back to the value captured when the widget
            // was built, for example "Surface Alpha: 128  (Shift = -)" plus 16 gives 144.
            int value = currentValueFrom(button.getMessage().getString(), currentValue) + (backwards ? -step : step);
            setter.set(value);
            button.setMessage(stepLabel(label, getter.get()));
        }).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build();
    }

    private static Component toggleLabel(String label, boolean value) {
        return Component.literal(label + ": " + (value ? "ON" : "OFF"));
    }

    private static Component stepLabel(String label, int value) {
        // The two spaces before the hint are the marker currentValueFrom searches for, so this
        // format and that parser must change together.
        return Component.literal(label + ": " + value + "  (Shift = -)");
    }

    // Reads the number between the colon and the double-space hint of a step label.
    private static int currentValueFrom(String message, int fallback) {
        int colon = message.indexOf(':');
        int marker = message.indexOf("  ");
        // Falls back when there is no colon or when the first double space does not come after it.
        if (colon < 0 || marker <= colon) {
            return fallback;
        }
        try {
            return Integer.parseInt(message.substring(colon + 1, marker).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Rounds to the nearest whole percent, for example 1.234 becomes 123.
     */
    private static int tireScalePercent() {
        return (int) Math.round(SableXaeroClientConfig.tireFootprintScale() * 100.0d);
    }

    private static int worldMapLabelScalePercent() {
        return (int) Math.round(SableXaeroClientConfig.worldMapLabelScale() * 100.0d);
    }

    private static int minimapLabelScalePercent() {
        return (int) Math.round(SableXaeroClientConfig.minimapLabelScale() * 100.0d);
    }

    /**
     * These small interfaces let the button factories take lambdas and method references over the
     * config accessors.
     */
    @FunctionalInterface
    private interface ToggleSetter {
        void set(boolean value);
    }

    @FunctionalInterface
    private interface IntSetter {
        void set(int value);
    }

    @FunctionalInterface
    private interface IntGetter {
        int get();
    }
}
