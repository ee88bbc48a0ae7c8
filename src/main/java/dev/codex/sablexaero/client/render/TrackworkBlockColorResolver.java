/*
 * Maps blocks from the "trackwork" registry namespace to fixed map colors by registry path,
 * returning null for blocks of any other namespace and for unlisted paths.
 */
package dev.codex.sablexaero.client.render;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

final class TrackworkBlockColorResolver {
    private static final String MOD_ID = "trackwork";

    private TrackworkBlockColorResolver() {
    }

    @Nullable
    static Integer resolveMapColor(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!MOD_ID.equals(id.getNamespace())) {
            return null;
        }

        String path = id.getPath();
        // Wheel variants are matched by suffix before the switch, so any prefixed simple wheel or
        // its part gets the same color as oleo_wheel.
        if (path.endsWith("_simple_wheel") || path.endsWith("_simple_wheel_part") || "oleo_wheel".equals(path)) {
            return 0x343434;
        }

        return switch (path) {
            case "phys_track", "large_phys_track", "med_phys_track", "rigid_track" -> 0x2E2B27;
            case "suspension_track", "large_suspension_track", "med_suspension_track" -> 0x48433E;
            case "track_level_controller" -> 0x6B6258;
            case "horn" -> 0xB89645;
            default -> null;
        };
    }
}
