/*
 * Forge mod entry point for mod id wibssso. It does nothing outside the physical client; on the
 * client it starts the modpack compatibility, auto-join and secure login components.
 */
package com.qualabex.ssoclient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(WibsSsoClient.MODID)
public class WibsSsoClient {

    public static final String MODID = "wibssso";

    public WibsSsoClient() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        // Client-only modules are initialized only on the physical client.
        ClientBootstrap.initialize();
    }

    /**
     * Only the client branch references this nested class, so it and the client classes it uses
     * are not loaded on a server.
     */
    private static final class ClientBootstrap {
        private static void initialize() {
            ModpackCompatibilityClient.initialize();
            new AutoJoinClient();
            // The constructor registers the instance on the Forge event bus, so no reference is
            // kept here.
            new SecureGameLoginFlow();
        }
    }
}
