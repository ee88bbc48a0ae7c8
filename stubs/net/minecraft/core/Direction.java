// Stand-in for Minecraft's Direction (host: the game): the four horizontal directions a block can face.
package net.minecraft.core;

public enum Direction {
    NORTH(0, -1, Axis.Z),
    SOUTH(0, 1, Axis.Z),
    WEST(-1, 0, Axis.X),
    EAST(1, 0, Axis.X);

    private final int stepX;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    public int getStepX() {
        return this.stepX;
    }

    public int getStepZ() {
        return this.stepZ;
    }

    public Axis getAxis() {
        return this.axis;
    }

    public enum Axis {
        X,
        Z
    }
}
