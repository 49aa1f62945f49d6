// Stand-in for Minecraft's widget base: position, label, active and focused state.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    protected final Component message;
    protected boolean focused;

    /**
     * Takes no bounds, unlike Minecraft's AbstractWidget constructor, which also takes x, y, width
     * and height.
     */
    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public abstract void render(GuiGraphics graphics);
}
