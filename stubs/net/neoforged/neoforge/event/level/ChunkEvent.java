// Stand-in for NeoForge's ChunkEvent (host: NeoForge): posted on the game bus when a level loads or
// unloads a chunk.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final Level level;

    protected ChunkEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return this.level;
    }

    public static class Load extends ChunkEvent {
        public Load(Level level) {
            super(level);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
