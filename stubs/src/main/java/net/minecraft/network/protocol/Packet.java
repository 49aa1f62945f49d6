// Stand-in for Minecraft's Packet: what a Connection carries.
package net.minecraft.network.protocol;

public interface Packet {
}
