// Stand-in for Minecraft's Mth (host: the game): rounding, clamping and HSV to RGB.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Hue, saturation and value in 0..1 to 0xRRGGBB.
     */
    public static int hsvToRgb(float hue, float saturation, float value) {
        float scaled = (hue - (float) Math.floor(hue)) * 6.0F;
        int sector = (int) scaled % 6;
        float fraction = scaled - (int) scaled;
        float low = value * (1.0F - saturation);
        float falling = value * (1.0F - fraction * saturation);
        float rising = value * (1.0F - (1.0F - fraction) * saturation);
        float[] rgb = switch (sector) {
            case 0 -> new float[] {value, rising, low};
            case 1 -> new float[] {falling, value, low};
            case 2 -> new float[] {low, value, rising};
            case 3 -> new float[] {low, falling, value};
            case 4 -> new float[] {rising, low, value};
            default -> new float[] {value, low, falling};
        };
        // This stub rounds each channel to nearest, unlike Minecraft's Mth, which truncates, so
        // 0.5 × 255 = 127.5 gives 128 here, not 127.
        return clamp(Math.round(rgb[0] * 255.0F), 0, 255) << 16
                | clamp(Math.round(rgb[1] * 255.0F), 0, 255) << 8
                | clamp(Math.round(rgb[2] * 255.0F), 0, 255);
    }
}
