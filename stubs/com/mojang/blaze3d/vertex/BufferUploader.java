// Stand-in for Blaze3D's BufferUploader (host: the game's renderer): paints a finished buffer's triangles
// into the bound frame, each in the colour of its first vertex (the mod gives all three the same).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Vector3f;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        for (int first = 0; first + 2 < mesh.positions().size(); first += 3) {
            float[] xs = new float[3];
            float[] ys = new float[3];
            for (int corner = 0; corner < 3; corner++) {
                Vector3f position = mesh.positions().get(first + corner);
                xs[corner] = position.x;
                ys[corner] = position.y;
            }
            RenderSystem.paintTriangle(xs, ys, mesh.colors().get(first));
        }
    }
}
