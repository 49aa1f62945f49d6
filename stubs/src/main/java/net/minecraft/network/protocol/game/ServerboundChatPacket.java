// Stand-in for Minecraft's chat packet: one chat line the client sends to the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatPacket(String message) implements Packet {
}
