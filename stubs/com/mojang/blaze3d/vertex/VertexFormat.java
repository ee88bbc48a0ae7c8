// Stand-in for Blaze3D's VertexFormat (host: the game's renderer): the layout and primitive of a buffer.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        TRIANGLES
    }
}
