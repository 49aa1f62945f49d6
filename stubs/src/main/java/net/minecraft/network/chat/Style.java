// Stand-in for Minecraft's text Style: the text screen draws no styles, so only EMPTY exists.
package net.minecraft.network.chat;

public final class Style {
    public static final Style f_131099_ = new Style();

    private Style() {
    }
}
