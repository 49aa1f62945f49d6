// Stand-in for Minecraft's font: text is drawn as plain lines by GuiGraphics, so it holds nothing.
package net.minecraft.client.gui;

public class Font {
}
