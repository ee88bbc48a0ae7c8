/*
 * Gives map colors as packed 0xRRGGBB ints for blocks in the "aeronautics" namespace, and returns
 * null for blocks from any other namespace. Envelope blocks take the dye name in front of their
 * suffix and look it up in a per-dye table. Encased-shaft envelopes mix that dye color with a
 * fixed tint. Other known paths use fixed colors, and unknown names fall back to 0x808080.
 */
package dev.codex.sablexaero.client.render;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

final class AeronauticsBlockColorResolver {
    private static final String MOD_ID = "aeronautics";
    private static final int ENCASED_SHAFT_TINT = 0x5E6468;

    private AeronauticsBlockColorResolver() {
    }

    @Nullable
    static Integer resolveMapColor(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!MOD_ID.equals(id.getNamespace())) {
            return null;
        }

        String path = id.getPath();
        if (path.endsWith("_envelope_encased_shaft")) {
            // Strips the suffix to leave the dye name, for example "red_envelope_encased_shaft"
            // gives "red".
            String colorName = path.substring(0, path.length() - "_envelope_encased_shaft".length());
            // Keeps 72 percent of the dye color and adds 28 percent of the shaft tint.
            return blend(resolveDyeColor(colorName), ENCASED_SHAFT_TINT, 0.28d);
        }
        if (path.endsWith("_envelope")) {
            return resolveDyeColor(path.substring(0, path.length() - "_envelope".length()));
        }

        // Any path in the namespace that matches no case still returns a color, not null.
        return switch (path) {
            case "wooden_propeller" -> 0x8A5A2B;
            case "andesite_propeller" -> 0x777B76;
            case "smart_propeller" -> 0xB88A38;
            case "propeller_bearing" -> 0x767B7C;
            case "gyroscopic_propeller_bearing" -> 0x6F777B;
            case "mounted_potato_cannon" -> 0x6D6252;
            case "adjustable_burner" -> 0x79543B;
            case "steam_vent" -> 0x9A9A94;
            case "levitite" -> 0x8ED4D9;
            case "levitite_blend" -> 0x6FA7AC;
            case "pearlescent_levitite" -> 0xD7E6E6;
            default -> 0x808080;
        };
    }

    private static int resolveDyeColor(String colorName) {
        return switch (colorName) {
            case "white" -> 0xF0F0E8;
            case "orange" -> 0xD87F33;
            case "magenta" -> 0xB24CD8;
            case "light_blue" -> 0x6699D8;
            case "yellow" -> 0xE5E533;
            case "lime" -> 0x7FCC19;
            case "pink" -> 0xF27FA5;
            case "gray" -> 0x4C4C4C;
            case "light_gray" -> 0x999999;
            case "cyan" -> 0x4C7F99;
            case "purple" -> 0x7F3FB2;
            case "blue" -> 0x334CB2;
            case "brown" -> 0x664C33;
            case "green" -> 0x667F33;
            case "red" -> 0x993333;
            case "black" -> 0x191919;
            default -> 0x808080;
        };
    }

    /**
     * Mixes each channel as a weighted average and rounds it; with base 0x993333, overlay 0x5E6468
     * and weight 0.28, red is 153 × 0.72 + 94 × 0.28 = 136.48, which rounds to 136. The result
     * carries no alpha byte.
     */
    private static int blend(int base, int overlay, double overlayWeight) {
        double baseWeight = 1.0d - overlayWeight;
        int red = (int) Math.round(((base >> 16) & 0xFF) * baseWeight + ((overlay >> 16) & 0xFF) * overlayWeight);
        int green = (int) Math.round(((base >> 8) & 0xFF) * baseWeight + ((overlay >> 8) & 0xFF) * overlayWeight);
        int blue = (int) Math.round((base & 0xFF) * baseWeight + (overlay & 0xFF) * overlayWeight);
        return (red << 16) | (green << 8) | blue;
    }
}
