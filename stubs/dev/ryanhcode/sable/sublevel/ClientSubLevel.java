// Stand-in for Sable's ClientSubLevel (host: Sable): one moving ship or contraption as the client sees
// it, built in its plot and shown in the world at its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel {
    private final UUID uniqueId;
    private final String name;
    private final ClientLevel level;
    private final ClientLevelPlot plot;
    private final Pose3dc pose;
    private final boolean finalized;

    public ClientSubLevel(UUID uniqueId, String name, ClientLevel level, ClientLevelPlot plot, Pose3dc pose, boolean finalized) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.level = level;
        this.plot = plot;
        this.pose = pose;
        this.finalized = finalized;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getName() {
        return this.name;
    }

    public ClientLevel getLevel() {
        return this.level;
    }

    public ClientLevelPlot getPlot() {
        return this.plot;
    }

    public boolean isFinalized() {
        return this.finalized;
    }

    public Pose3dc renderPose(float partialTicks) {
        return this.pose;
    }
}
