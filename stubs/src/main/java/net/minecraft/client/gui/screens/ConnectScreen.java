// Stand-in for Minecraft's connect screen: joins one of the in-process servers (no sockets), by
// the host and port it was registered under, and starts the login with the handshake.
package net.minecraft.client.gui.screens;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;

public class ConnectScreen extends Screen {
    /** The reachable servers by "host:port"; each is handed its end of every new connection. */
    public static final Map<String, Consumer<Connection>> SERVERS = new ConcurrentHashMap<>();

    private ConnectScreen() {
        super(Component.m_237113_("Connecting to the server..."));
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address,
            ServerData data, boolean quickPlay) {
        minecraft.m_91152_(new ConnectScreen());
        Consumer<Connection> server = SERVERS.get(
                address.m_171863_().toLowerCase(Locale.ROOT) + ":" + address.m_171866_());
        if (server == null) {
            minecraft.m_91152_(new DisconnectedScreen(parent,
                    Component.m_237113_("Failed to connect to the server"),
                    Component.m_237113_("Unknown host: " + address.m_171863_())));
            return;
        }
        minecraft.setCurrentServer(data);
        Connection connection = new Connection();
        Connection remote = new Connection();
        connection.pair(remote);
        new ClientHandshakePacketListenerImpl(connection, minecraft, data, parent);
        server.accept(remote);
        connection.m_129512_(new ClientIntentionPacket(address.m_171863_(), address.m_171866_(), 763));
        connection.m_129512_(new ServerboundHelloPacket(minecraft.m_91094_().m_92546_(),
                minecraft.m_91094_().m_240411_()));
    }
}
