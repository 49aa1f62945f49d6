// Stand-in for Forge's EventNetworkChannel: listeners called with each payload on the channel.
package net.minecraftforge.network.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.network.NetworkEvent;

public class EventNetworkChannel {
    private final List<Consumer<NetworkEvent>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends NetworkEvent> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<NetworkEvent>) listener);
    }

    /**
     * Every listener gets every event, whereas Forge filters by each listener's event type.
     */
    public void post(NetworkEvent event) {
        for (Consumer<NetworkEvent> listener : listeners) {
            listener.accept(event);
        }
    }
}
