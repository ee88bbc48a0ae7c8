// Stand-in for FML's ModContainer (host: the mod loader): one loaded mod, its own event bus (a real
// net.neoforged.bus bus), its registered configs and the extension points the mod list looks up.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus = BusBuilder.builder().build();
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return this.modId;
    }

    public IEventBus getEventBus() {
        return this.eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        this.configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(this.configs);
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> type, T extensionPoint) {
        this.extensionPoints.put(type, extensionPoint);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> type) {
        return Optional.ofNullable(type.cast(this.extensionPoints.get(type)));
    }
}
