// Stand-in for FML's FMLEnvironment (host: the mod loader). The host sets dist before it constructs mods.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist;

    private FMLEnvironment() {
    }
}
