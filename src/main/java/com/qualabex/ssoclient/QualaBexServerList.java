/*
 * Keeps a saved entry for SERVER_HOST under SERVER_NAME in the client's server list. ensureSaved
 * loads the list fresh and walks it by index. The first entry whose parsed host equals SERVER_HOST
 * (ignoring case), and whose m_171866_ value is 25565, has its name and address text rewritten and
 * saved, but only when either differs. If no entry matches, a lookup by the raw host text either
 * yields an entry to rename, or a new ServerData is built and passed to m_233842_; the list is
 * then always saved.
 */
package com.qualabex.ssoclient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

final class QualaBexServerList {
    static final String SERVER_NAME = "Skyforge";
    static final String SERVER_HOST = "play.skyforge.example";

    private QualaBexServerList() {
    }

    static void ensureSaved(Minecraft minecraft) {
        ServerList servers = new ServerList(minecraft);
        for (int index = 0; index < servers.m_105445_(); index++) {
            ServerData server = servers.m_105432_(index);
            ServerAddress address = ServerAddress.m_171864_(server.f_105363_);
            if (SERVER_HOST.equalsIgnoreCase(address.m_171863_())
                    && address.m_171866_() == 25565) {
                if (!SERVER_NAME.equals(server.f_105362_) || !SERVER_HOST.equals(server.f_105363_)) {
                    server.f_105362_ = SERVER_NAME;
                    server.f_105363_ = SERVER_HOST;
                    servers.m_105442_();
                }
                // Returns after the first match even when nothing changed, so an already correct
                // entry causes no save.
                return;
            }
        }

        // Reached only when no entry matched by parsed host and 25565; the lookup is given the
        // plain host string.
        ServerData server = servers.m_233847_(SERVER_HOST);
        if (server == null) {
            server = new ServerData(SERVER_NAME, SERVER_HOST, false);
            servers.m_233842_(server, false);
        } else {
            server.f_105362_ = SERVER_NAME;
            server.f_105363_ = SERVER_HOST;
        }
        servers.m_105442_();
    }
}
