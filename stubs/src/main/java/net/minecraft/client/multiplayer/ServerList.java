// Stand-in for Minecraft's saved server list: servers.txt in the game directory, one
// "name<TAB>address" line per entry. Hidden entries are kept in memory only.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hidden = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = minecraft.gameDirectory.toPath().resolve("servers.txt");
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] fields = line.split("\t", 2);
                    if (fields.length == 2) {
                        servers.add(new ServerData(fields[0], fields[1], false));
                    }
                }
            }
        } catch (IOException exception) {
            // A read failure throws here, whereas Minecraft logs a failed server-list load and
            // carries on.
            throw new UncheckedIOException(exception);
        }
    }

    public int m_105445_() {
        return servers.size();
    }

    public ServerData m_105432_(int index) {
        return servers.get(index);
    }

    public ServerData m_233847_(String ip) {
        for (List<ServerData> list : List.of(servers, hidden)) {
            for (ServerData server : list) {
                if (server.f_105363_.equals(ip)) {
                    return server;
                }
            }
        }
        return null;
    }

    public void m_233842_(ServerData server, boolean hiddenEntry) {
        (hiddenEntry ? hidden : servers).add(server);
    }

    public void m_105442_() {
        List<String> lines = new ArrayList<>();
        for (ServerData server : servers) {
            lines.add(server.f_105362_ + "\t" + server.f_105363_);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A write failure throws here, whereas Minecraft logs a failed save and carries on.
            throw new UncheckedIOException(exception);
        }
    }
}
