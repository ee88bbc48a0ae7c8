/*
 * Builds the mod and, only when running on the physical client, loads the client bootstrap class
 * by name and calls its static init with the mod container. On a dedicated server the client
 * classes are never loaded.
 */
package dev.codex.sablexaero;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

@Mod(SableXaeroBridgeMod.MOD_ID)
public final class SableXaeroBridgeMod {
    public static final String MOD_ID = "sable_xaero_bridge";

    public SableXaeroBridgeMod(ModContainer modContainer) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            initClient(modContainer);
        }
    }

    private static void initClient(ModContainer modContainer) {
        try {
            Class<?> bootstrapClass = Class.forName("dev.codex.sablexaero.client.SableXaeroClientBootstrap");
            bootstrapClass.getMethod("init", ModContainer.class).invoke(null, modContainer);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to initialize Sable Xaero Bridge client bootstrap.", exception);
        }
    }
}
