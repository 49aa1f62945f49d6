// Stand-in for Minecraft's network connection: one end of an in-process pipe. What one end sends
// is handed at once to the other end's listener; a disconnect closes both ends with its reason.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private Connection peer;
    private Consumer<Packet> listener = packet -> { };
    private Consumer<Component> disconnectListener = reason -> { };
    private Component disconnectReason;

    public void pair(Connection other) {
        this.peer = other;
        other.peer = this;
    }

    public void setListener(Consumer<Packet> listener, Consumer<Component> disconnectListener) {
        this.listener = listener;
        this.disconnectListener = disconnectListener;
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public void m_129512_(Packet packet) {
        if (isConnected() && peer != null && peer.isConnected()) {
            peer.listener.accept(packet);
        }
    }

    public void m_129507_(Component reason) {
        if (!isConnected()) {
            return;
        }
        disconnectReason = reason;
        disconnectListener.accept(reason);
        if (peer != null) {
            peer.m_129507_(reason);
        }
    }
}
