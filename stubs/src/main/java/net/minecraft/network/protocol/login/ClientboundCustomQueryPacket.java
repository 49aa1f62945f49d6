// Stand-in for Minecraft's login query from the server: transaction id, channel and payload.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCustomQueryPacket(int m_134755_, ResourceLocation m_179811_,
        FriendlyByteBuf m_179812_) implements Packet {
}
