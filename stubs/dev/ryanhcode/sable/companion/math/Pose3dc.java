// Stand-in for Sable's Pose3dc (host: Sable): where a sub-level's plot stands in the world.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public interface Pose3dc {
    /**
     * Moves a plot position, in place, to the world position it shows at.
     */
    Vector3d transformPosition(Vector3d position);
}
