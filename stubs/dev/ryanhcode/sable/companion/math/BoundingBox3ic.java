// Stand-in for Sable's BoundingBox3ic (host: Sable): a read-only integer box, max inclusive.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
