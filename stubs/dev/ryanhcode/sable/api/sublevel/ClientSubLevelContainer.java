// Stand-in for Sable's ClientSubLevelContainer (host: Sable): the sub-levels a client level holds. A
// level has none until the host attaches one.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevelContainer {
    private static final Map<ClientLevel, ClientSubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final List<ClientSubLevel> subLevels = new ArrayList<>();

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return CONTAINERS.get(level);
    }

    public static ClientSubLevelContainer attach(ClientLevel level) {
        return CONTAINERS.computeIfAbsent(level, ignored -> new ClientSubLevelContainer());
    }

    /**
     * The live list: the host adds and removes sub-levels through it.
     */
    public List<ClientSubLevel> getAllSubLevels() {
        return this.subLevels;
    }
}
