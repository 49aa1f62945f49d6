// Stand-in for Forge's NetworkRegistry: event channels by name, and the hand-off of a play
// payload from the server to its channel. Version negotiation is not modelled.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.event.EventNetworkChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static EventNetworkChannel newEventChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        EventNetworkChannel channel = new EventNetworkChannel();
        CHANNELS.put(name, channel);
        return channel;
    }

    /** Returns whether a channel of that name took the payload. */
    public static boolean dispatch(ResourceLocation name, FriendlyByteBuf payload, Connection connection) {
        EventNetworkChannel channel = CHANNELS.get(name);
        if (channel == null) {
            return false;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(connection, NetworkDirection.PLAY_TO_CLIENT);
        channel.post(new NetworkEvent.ServerCustomPayloadEvent(payload, () -> context));
        return context.getPacketHandled();
    }
}
