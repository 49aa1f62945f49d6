// Stand-in for Minecraft's play-state client listener: sends packets on its connection, hands
// custom payloads to Forge's network channels, and leaves play when the connection ends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraftforge.network.NetworkRegistry;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final Screen parent;

    public ClientPacketListener(Minecraft minecraft, Connection connection, Screen parent) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.parent = parent;
        connection.setListener(this::handle, this::onDisconnect);
    }

    public Connection m_104910_() {
        return connection;
    }

    public void m_104955_(Packet packet) {
        connection.m_129512_(packet);
    }

    private void handle(Packet packet) {
        // Every other packet is dropped here, while Minecraft's play listener handles each play
        // packet type.
        if (packet instanceof ClientboundCustomPayloadPacket payload) {
            NetworkRegistry.dispatch(payload.identifier(), payload.data(), connection);
        }
    }

    private void onDisconnect(Component reason) {
        minecraft.f_91074_ = null;
        minecraft.setCurrentServer(null);
        minecraft.m_91152_(new DisconnectedScreen(parent, Component.m_237113_("Connection Lost"), reason));
    }
}
