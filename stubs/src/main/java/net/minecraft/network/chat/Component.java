// Stand-in for Minecraft's chat Component: literal text only.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        // Gives the bare text, unlike Minecraft's components, whose toString gives a debug form.
        return text;
    }
}
