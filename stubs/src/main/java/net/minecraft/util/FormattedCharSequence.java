// Stand-in for Minecraft's FormattedCharSequence: the text it stands for.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence m_13714_(String text, Style style) {
        return () -> text;
    }
}
