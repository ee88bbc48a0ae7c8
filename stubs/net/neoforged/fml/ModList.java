// Stand-in for FML's ModList (host: the mod loader): which mod ids are loaded, as the host sets them.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private Set<String> loadedModIds = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return this.loadedModIds.contains(modId);
    }

    public void setLoaded(String... modIds) {
        this.loadedModIds = Set.of(modIds);
    }
}
