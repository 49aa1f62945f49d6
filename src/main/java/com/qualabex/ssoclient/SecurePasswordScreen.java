/*
 * A password prompt opened by SecureGameLoginFlow. The field draws each character as '*'. Enter or
 * the sign-in button calls submit, which copies the text into a char array, empties and locks the
 * field, and passes the array to flow.authenticate with authenticationFailed as the callback. A
 * failure unlocks input and shows the message. While submitting, m_7379_, which the Cancel button
 * also calls, does nothing.
 */
package com.qualabex.ssoclient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

final class SecurePasswordScreen extends Screen {
    private final SecureGameLoginFlow flow;
    /**
     * Null until m_7856_ runs, hence the null checks in submit and authenticationFailed.
     */
    private EditBox password;
    private Button submit;
    private Component status =
            Component.m_237113_("Enter the same password you use on skyforge.example.");
    /**
     * Set by submit and cleared only by authenticationFailed.
     */
    private boolean submitting;

    SecurePasswordScreen(SecureGameLoginFlow flow) {
        super(Component.m_237113_("Skyforge Secure Login"));
        this.flow = flow;
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        this.password = new EditBox(this.f_96547_, centerX - 110, this.f_96544_ / 2 - 6, 220, 20,
                Component.m_237113_("Password"));
        this.password.m_94199_(128);
        this.password.m_257771_(Component.m_237113_("Website password"));
        // One '*' per character of value, so a 5-character password renders as *****.
        this.password.m_94149_((value, cursor) ->
                FormattedCharSequence.m_13714_("*".repeat(value.length()), Style.f_131099_));
        m_142416_(this.password);

        this.submit = m_142416_(Button.m_253074_(
                        Component.m_237113_("Sign in securely"), ignored -> submit())
                .m_252987_(centerX - 110, this.f_96544_ / 2 + 24, 220, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), ignored -> m_7379_())
                .m_252987_(centerX - 110, this.f_96544_ / 2 + 50, 220, 20).m_253136_());

        m_264313_(this.password);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Both Enter keys submit and return true, so super never handles them.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            submit();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void submit() {
        // Ignores a repeat press during an attempt and an empty field.
        if (this.submitting || this.password == null || this.password.m_94155_().isEmpty()) {
            return;
        }

        // The char array is handed to authenticate, which copies it and then fills it with '\0'.
        char[] secret = this.password.m_94155_().toCharArray();
        this.password.m_94144_("");
        this.password.m_94186_(false);
        this.submit.f_93623_ = false;
        this.submitting = true;
        this.status = Component.m_237113_("Verifying securely...");
        this.flow.authenticate(secret, this::authenticationFailed);
    }

    private void authenticationFailed(String message) {
        this.submitting = false;
        if (this.password != null) {
            this.password.m_94186_(true);
            this.password.m_93692_(true);
        }
        if (this.submit != null) {
            this.submit.f_93623_ = true;
        }
        this.status = Component.m_237113_(message);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The title is drawn 58 pixels above the vertical center and the status 38 above it, both
        // centered horizontally.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 58,
                0xFFFFFF);
        graphics.m_280653_(this.f_96547_, this.status, this.f_96543_ / 2, this.f_96544_ / 2 - 38,
                0xB8C7DC);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Ignored while submitting; otherwise null is passed to m_91152_.
        if (!this.submitting && this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
