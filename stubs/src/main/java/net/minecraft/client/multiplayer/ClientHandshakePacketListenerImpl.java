// Stand-in for Minecraft's login-state client listener: answers login queries, enters play when
// the server finishes the login, and shows why when the connection ends first.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

public class ClientHandshakePacketListenerImpl {
    private final Connection f_104522_;
    private final ServerData f_243717_;
    private final Minecraft minecraft;
    private final Screen parent;

    public ClientHandshakePacketListenerImpl(Connection connection, Minecraft minecraft,
            ServerData serverData, Screen parent) {
        this.f_104522_ = connection;
        this.f_243717_ = serverData;
        this.minecraft = minecraft;
        this.parent = parent;
        connection.setListener(this::handle, this::onDisconnect);
    }

    private void handle(Packet packet) {
        if (packet instanceof ClientboundCustomQueryPacket query) {
            handleCustomQuery(query);
        } else if (packet instanceof ClientboundGameProfilePacket) {
            // Enters play at once. In Minecraft the game profile only switches the connection to
            // play, and the player appears later, with the play-state login packet.
            minecraft.f_91074_ = new LocalPlayer(new ClientPacketListener(minecraft, f_104522_, parent));
            minecraft.m_91152_(null);
        }
    }

    /** A query nobody on the client understands is answered with no payload. */
    public void handleCustomQuery(ClientboundCustomQueryPacket packet) {
        f_104522_.m_129512_(new ServerboundCustomQueryPacket(packet.m_134755_(), null));
    }

    private void onDisconnect(Component reason) {
        minecraft.setCurrentServer(null);
        minecraft.m_91152_(new DisconnectedScreen(parent,
                Component.m_237113_("Failed to connect to the server"), reason));
    }
}
