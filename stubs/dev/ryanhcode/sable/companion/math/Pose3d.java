// Stand-in for Sable's Pose3d (host: Sable): a plot position is turned by the orientation about the
// rotation point (in plot coordinates) and then moved so that the rotation point lands on position.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) implements Pose3dc {
    @Override
    public Vector3d transformPosition(Vector3d point) {
        return point.sub(this.rotationPoint).rotate(this.orientation).add(this.position);
    }
}
