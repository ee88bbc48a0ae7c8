// Stand-in for Minecraft's Component (host: the game): a piece of text shown to the player.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return this.text;
    }
}
