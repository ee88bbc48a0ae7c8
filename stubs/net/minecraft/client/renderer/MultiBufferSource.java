// Stand-in for Minecraft's MultiBufferSource (host: the game's renderer): passed through the map passes.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
    }
}
