// Stand-in for Blaze3D's BufferBuilder (host: the game's renderer): collects triangle vertices, each put
// through its pose into frame pixels, with an RGBA colour.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder {
    private final List<Vector3f> positions = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();

    public BufferBuilder addVertex(Matrix4f pose, float x, float y, float z) {
        this.positions.add(pose.transformPosition(x, y, z, new Vector3f()));
        this.colors.add(0xFFFFFFFF);
        return this;
    }

    public BufferBuilder setColor(int red, int green, int blue, int alpha) {
        this.colors.set(this.colors.size() - 1, alpha << 24 | red << 16 | green << 8 | blue);
        return this;
    }

    public MeshData buildOrThrow() {
        return new MeshData(List.copyOf(this.positions), List.copyOf(this.colors));
    }
}
