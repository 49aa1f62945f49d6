// Stand-in for Minecraft's ServerAddress: "host[:port]" parsed, port 25565 by default.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** An address that does not parse becomes "server.invalid". */
    public static ServerAddress m_171864_(String value) {
        String text = value.strip();
        int colon = text.lastIndexOf(':');
        if (colon < 0) {
            return new ServerAddress(text, 25565);
        }
        try {
            int port = Integer.parseInt(text.substring(colon + 1));
            if (colon > 0 && text.indexOf(':') == colon && port > 0 && port <= 65535) {
                return new ServerAddress(text.substring(0, colon), port);
            }
        } catch (NumberFormatException invalid) {
            // Falls through to the invalid address.
        }
        return new ServerAddress("server.invalid", 25565);
    }

    public String m_171863_() {
        return host;
    }

    public int m_171866_() {
        return port;
    }
}
