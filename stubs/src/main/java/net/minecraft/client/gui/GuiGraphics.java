// Stand-in for Minecraft's GuiGraphics: a text renderer that keeps each drawn line in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<String> lines = new ArrayList<>();

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        lines.add(text.getString());
    }
}
