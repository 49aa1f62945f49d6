/*
 * Answers a server's version probe on the gateway probe channel. initialize registers the event
 * channel once. receive checks the payload size, decodes the payload with GatewayWire and accepts
 * only a PROBE whose key set is exactly FIELDS. It then schedules work on the client thread that
 * collects the Minecraft, Forge, mod and core protocol versions and sends them back as a REPORT
 * carrying the probe's nonce.
 */
package com.qualabex.ssoclient;

import com.qualabex.modpack.GatewayWire;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

final class ModpackCompatibilityClient {
    private static final ResourceLocation ID =
        new ResourceLocation(GatewayWire.PROBE_CHANNEL);
    /**
     * A probe must carry exactly these five keys, and the report fills the same five.
     */
    private static final Set<String> FIELDS = Set.of("minecraft",
        "forge", "wibsdscore", "wibsdscore_protocol", "wibssso");
    private static EventNetworkChannel channel;

    static void initialize() {
        // Repeated calls return here, so the channel and its listener are registered only once.
        if (channel != null) return;
        // Both version predicates accept every value, so the channel never rejects a peer over its
        // version string.
        channel = NetworkRegistry.newEventChannel(ID, () -> "1",
            value -> true, value -> true);
        channel.addListener(ModpackCompatibilityClient::receive);
    }

    private static void receive(final NetworkEvent.ServerCustomPayloadEvent event) {
        final NetworkEvent.Context context = event.getSource().get();
        // The packet is marked handled before any check, so dropped or malformed payloads also
        // count as handled.
        context.setPacketHandled(true);
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        final FriendlyByteBuf payload = event.getPayload();
        // Oversized payloads are dropped before anything is copied.
        if (payload == null || payload.readableBytes() > GatewayWire.MAX_BYTES) return;
        final byte[] data = new byte[payload.readableBytes()];
        // Absolute getBytes copies the readable bytes without moving the buffer's reader index.
        payload.getBytes(payload.readerIndex(), data);
        final GatewayWire.Message request;
        try {
            request = GatewayWire.decode(data);
        } catch (final IOException invalid) {
            return;
        }
        // Set equality rejects probes with missing or extra keys. The probe's values are never
        // read, only its nonce is echoed.
        if (request.kind() != GatewayWire.Kind.PROBE
            || !request.values().keySet().equals(FIELDS)) return;
        context.enqueueWork(() -> {
            final ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
            // The reply is skipped when the client's current connection is not the one the probe
            // arrived on, for example after a disconnect or a server switch.
            if (listener == null || listener.m_104910_() != context.getNetworkManager()) return;
            final Map<String, String> versions = new HashMap<>();
            versions.put("minecraft", SharedConstants.m_183709_().m_132493_());
            for (final String mod : List.of("forge", "wibsdscore", "wibssso")) {
                // A mod that is not loaded gets an empty version string instead of a missing key,
                // so the report always has all five keys.
                versions.put(mod, ModList.get().getModContainerById(mod)
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse(""));
            }
            versions.put("wibsdscore_protocol", coreProtocol());
            final byte[] response = GatewayWire.encode(new GatewayWire.Message(
                GatewayWire.Kind.REPORT, request.nonce(), versions));
            listener.m_104955_(new ServerboundCustomPayloadPacket(ID,
                new FriendlyByteBuf(Unpooled.wrappedBuffer(response))));
        });
    }

    private static String coreProtocol() {
        // Reflection avoids a compile-time dependency. An absent mod, a missing class or method,
        // or a non-String result all give an empty string.
        if (!ModList.get().isLoaded("wibsdscore")) return "";
        try {
            final Class<?> network = Class.forName("com.qualabex.wibsdscore.network.Net");
            final Object version = network.getMethod("protocolVersion").invoke(null);
            return version instanceof String text ? text : "";
        } catch (final ReflectiveOperationException | LinkageError invalid) {
            return "";
        }
    }

    private ModpackCompatibilityClient() {
    }
}
