// Stand-in for Blaze3D's MeshData (host: the game's renderer): a finished buffer of triangle vertices.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.joml.Vector3f;

public record MeshData(List<Vector3f> positions, List<Integer> colors) {
}
