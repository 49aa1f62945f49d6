// Stand-in for Minecraft's login success: the client enters play.
package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameProfilePacket() implements Packet {
}
