// Stand-in for Minecraft's handshake packet: the host and port the client asked for.
package net.minecraft.network.protocol.handshake;

import net.minecraft.network.protocol.Packet;

public class ClientIntentionPacket implements Packet {
    public final String host;
    public final int port;
    public final int protocolVersion;

    public ClientIntentionPacket(String host, int port, int protocolVersion) {
        this.host = host;
        this.port = port;
        this.protocolVersion = protocolVersion;
    }
}
