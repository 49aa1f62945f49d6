/*
 * Runs a one-shot auto-join from the end phase of client ticks. While no player is in a world, it
 * starts a credential handoff from the title screen, polls it on later ticks, arms the handshake
 * ticket for the target host and opens a connection screen. The initialized and pending fields
 * carry the handoff across ticks, and tried ends all processing after the connection attempt or
 * any failure. Failures other than a null handoff show an error screen that returns to a new title
 * screen.
 */
package com.qualabex.ssoclient;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Joins the hub server once the launcher credential handoff completes.
 *
 * Polls the pending handoff each client tick; when a credential is ready, arms
 * LauncherHandshakeTicket with it and connects to the target server.
 */
public final class AutoJoinClient {

    /**
     * Once this is true, every later tick returns immediately.
     */
    private boolean tried;
    private boolean initialized;
    private LauncherCredentialHandoff.Pending pending;

    public AutoJoinClient() { MinecraftForge.EVENT_BUS.register(this); }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || tried) return;

        Minecraft mc = Minecraft.m_91087_();
        if (!shouldProcessTick(initialized, mc.f_91074_ != null, mc.f_91080_ instanceof TitleScreen))
            return;

        if (!initialized) {
            initialized = true;
            QualaBexServerList.ensureSaved(mc);
            // Locale.ROOT keeps the lowercasing independent of the user's locale.
            pending = LauncherCredentialHandoff.begin(
                    mc.m_91094_().m_240411_().toString().toLowerCase(Locale.ROOT),
                    mc.m_91094_().m_92546_());
            // With no handoff, auto-join stops quietly and shows no error screen.
            if (pending == null) { tried = true; return; }
            if (pending.failed()) {
                tried = true;
                showSsoError(mc, "The launcher game session could not be verified. "
                        + "Start the game again from Example Realm Launcher.");
                return;
            }
        }

        LauncherCredentialHandoff.Credential credential;
        try { credential = pending.poll(); }
        catch (Exception ex) {
            tried = true;
            showSsoError(mc, "The launcher game session is missing or expired. "
                    + "Start the game again from Example Realm Launcher.");
            return;
        }
        // With no credential yet, tried stays false, so the next tick polls again.
        if (credential == null) return;
        var hostText = pending.targetHost();
        var hostPort = pending.targetPort();

        try {
            LauncherHandshakeTicket.arm(hostText, credential);
        } catch (IllegalArgumentException expired) {
            tried = true;
            showSsoError(mc, "The launcher game session expired. "
                    + "Start the game again from Example Realm Launcher.");
            return;
        }

        // This is set before connecting, so later ticks never start a second connection.
        tried = true;
        String targetText = hostText + ":" + hostPort;
        ServerAddress address = new ServerAddress(hostText, hostPort);
        ServerData data = new ServerData("Example Realm", targetText, false);
        ConnectScreen.m_278792_(mc.f_91080_, mc, address, data, false);
    }

    static boolean shouldProcessTick(boolean initialized, boolean hasPlayer,
                                     boolean titleScreenVisible) {
        // On the first tick, the title screen with no player gives true. After initialization,
        // polling continues on any screen and stops once a player exists.
        return !hasPlayer && (initialized || titleScreenVisible);
    }

    private static void showSsoError(Minecraft mc, String message) {
        mc.m_91152_(new DisconnectedScreen(new TitleScreen(), Component.m_237113_("Example Realm SSO"),
                Component.m_237113_(message)));
    }
}
