// Stand-in for Minecraft's login query answer; a null payload means "not understood".
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ServerboundCustomQueryPacket(int transactionId, FriendlyByteBuf data) implements Packet {
}
