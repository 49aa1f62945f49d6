// Stand-in for Minecraft's EditBox: a text field with a length limit, hint, formatter and
// editable state; typed text is inserted only while it is editable.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (text, cursor) -> () -> text;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        m_94144_(value);
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /**
     * Appends to the end of the text, unlike Minecraft's EditBox, which inserts at the cursor,
     * replaces any selection and drops characters not allowed in chat.
     */
    public void insertText(String text) {
        if (editable) {
            m_94144_(value + text);
        }
    }

    @Override
    public void render(GuiGraphics graphics) {
        String shown = value.isEmpty() && hint != null ? hint.getString()
                : formatter.apply(value, value.length()).text();
        graphics.lines.add(message.getString() + ": [" + shown + "]" + (editable ? "" : " (locked)"));
    }
}
