/*
 * Catches a /login chat command sent while the current server entry points at a Skyforge host and
 * opens a local password screen in its place. The screen calls authenticate, which runs
 * SecureGameAuthClient on one daemon worker and returns to the client thread with the result. On
 * success the flow arms LauncherHandshakeTicket, stores a reconnect target and sends a
 * reconnecting message through the current connection. The tick handler then reconnects to the
 * same address once the disconnected screen shows. authenticationActive allows one attempt at a
 * time, and pendingReconnect is the hand-off from the completion callback to the tick handler.
 * Each end-of-tick also reports presence once per connection on the wibs:auth_client channel.
 */
package com.qualabex.ssoclient;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps {@code /login} local while the password is used only for authentication.
 */
final class SecureGameLoginFlow {
    private static final ResourceLocation CLIENT_AUTH_CHANNEL =
            ResourceLocation.fromNamespaceAndPath("wibs", "auth_client");

    /**
     * Runs every attempt on one daemon thread, so attempts never overlap and the thread does not
     * keep the JVM alive. Exceptions thrown inside supplyAsync are captured in the future, not
     * passed to this handler.
     */
    private static final ExecutorService AUTHENTICATION_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "skyforge-secure-login");
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((ignored, exception) -> {});
                return thread;
            });

    private final SecureGameAuthClient authentication = new SecureGameAuthClient();
    /**
     * True from a successful compareAndSet in authenticate until the client-thread completion
     * resets it.
     */
    private final AtomicBoolean authenticationActive = new AtomicBoolean();
    /**
     * Written by the completion callback on the client thread and read and cleared by the tick
     * handler.
     */
    private volatile ReconnectTarget pendingReconnect;
    /**
     * The connection that has already received the presence payload; used only from the tick
     * handler.
     */
    private ClientPacketListener reportedConnection;

    SecureGameLoginFlow() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onClientChat(ClientChatEvent event) {
        if (!isLoginCommand(event.getMessage())) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ServerData server = minecraft.m_91089_();
        if (!isQualaBexServer(server)) {
            // Let other servers keep their own /login behavior.
            return;
        }

        // Cancelling keeps the typed command, and any password typed after it, from being sent as
        // chat.
        event.setCanceled(true);
        // The screen opens on the client thread, and not at all while an attempt is still running.
        minecraft.execute(() -> {
            if (authenticationActive.get()) {
                return;
            }
            minecraft.m_91152_(new SecurePasswordScreen(this));
        });
    }

    void authenticate(char[] password, Consumer<String> failureCallback) {
        char[] secret = Arrays.copyOf(password, password.length);
        // Copy before clearing the caller's array.
        Arrays.fill(password, '\0');

        // Only the caller that flips false to true proceeds. A concurrent caller wipes its own
        // copy and gets a failure message without disturbing the running attempt.
        if (!authenticationActive.compareAndSet(false, true)) {
            Arrays.fill(secret, '\0');
            failureCallback.accept("A secure login is already in progress.");
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Server and username are read here on the client thread; the worker reads neither.
        ServerData currentServer = minecraft.m_91089_();
        String username = minecraft.m_91094_().m_92546_();

        // The private authenticate zeroes secret in its finally block. whenComplete always hops
        // back to the client thread, and the active flag is cleared before the outcome is handled,
        // so a failure callback can allow a retry at once.
        CompletableFuture.supplyAsync(() -> authenticate(username, secret), AUTHENTICATION_EXECUTOR)
                .whenComplete((credential, failure) -> minecraft.execute(() -> {
                    authenticationActive.set(false);
                    // A null credential with no exception also counts as failure. Here failure is
                    // null, so authenticationFailureMessage returns the generic text.
                    if (failure != null || credential == null) {
                        failureCallback.accept(authenticationFailureMessage(failure));
                        return;
                    }

                    reconnectWithTicket(minecraft, currentServer, credential, failureCallback);
                }));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase continues, so the work below runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        reportClientPresence(Minecraft.m_91087_());

        // The volatile field is read once so every check below sees the same target.
        ReconnectTarget reconnect = pendingReconnect;
        if (reconnect == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Reconnect only after this connection's close has fully cleared the world.
        if (minecraft.f_91074_ != null || !(minecraft.f_91080_ instanceof DisconnectedScreen)) {
            return;
        }

        // Skips if another target replaced this snapshot. Otherwise the field is cleared before
        // connecting, so each target is used at most once.
        if (pendingReconnect != reconnect) {
            return;
        }
        pendingReconnect = null;
        ConnectScreen.m_278792_(new TitleScreen(), minecraft, reconnect.address(),
                reconnect.serverData(), false);
    }

    /**
     * Sends the byte 1 once for each new connection object while a player exists. Losing either
     * one resets reportedConnection, so the next connection is reported again.
     */
    private void reportClientPresence(Minecraft minecraft) {
        ClientPacketListener connection = minecraft.m_91403_();
        if (connection == null || minecraft.f_91074_ == null) {
            reportedConnection = null;
            return;
        }

        if (reportedConnection == connection) {
            return;
        }

        FriendlyByteBuf payload = new FriendlyByteBuf(Unpooled.buffer(1));
        payload.writeByte(1);
        connection.m_104955_(new ServerboundCustomPayloadPacket(CLIENT_AUTH_CHANNEL, payload));
        reportedConnection = connection;
    }

    /**
     * Runs on the worker. The checked exception is rewrapped as an unchecked one, keeping only its
     * message, so supplyAsync can carry it. The password copy is zeroed whether authentication
     * returns or throws.
     */
    private SecureGameAuthClient.Credential authenticate(String username, char[] password) {
        try {
            return authentication.authenticate(username, password);
        } catch (SecureGameAuthClient.SecureAuthenticationException exception) {
            throw new SecureAuthenticationFailure(exception.getMessage());
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private void reconnectWithTicket(Minecraft minecraft, ServerData currentServer,
            SecureGameAuthClient.Credential credential, Consumer<String> failureCallback) {
        // The connection may have ended while the worker ran.
        if (currentServer == null || minecraft.m_91403_() == null) {
            failureCallback.accept("The current Skyforge connection is unavailable.");
            return;
        }

        ServerAddress address = ServerAddress.m_171864_(currentServer.f_105363_);
        // Compares against the same username source read in authenticate; a credential linked to
        // another account is refused.
        if (!credential.minecraftUsername().equals(minecraft.m_91094_().m_92546_())) {
            failureCallback.accept("The linked Minecraft username does not match this client.");
            return;
        }

        try {
            // An IllegalArgumentException from arm is reported to the user as an expired ticket.
            LauncherHandshakeTicket.arm(address.m_171863_(), credential.token(),
                    credential.runtimeUuid(), credential.proofSignature(),
                    credential.expiresAtEpochSeconds());
        } catch (IllegalArgumentException exception) {
            failureCallback.accept("The secure login ticket expired. Try again.");
            return;
        }

        // A fresh ServerData copies the name, the address and the m_105389_ value of the current
        // entry.
        ServerData reconnectData = new ServerData(currentServer.f_105362_, currentServer.f_105363_,
                currentServer.m_105389_());
        // Set before the message is sent, so the tick handler has the target when the disconnected
        // screen appears.
        pendingReconnect = new ReconnectTarget(address, reconnectData);
        minecraft.m_91403_().m_104910_().m_129507_(
                Component.m_237113_("Secure authentication complete. Reconnecting..."));
    }

    static boolean isLoginCommand(String message) {
        if (message == null) {
            return false;
        }
        String normalized = message.strip();
        // Example: "  /LOGIN abc " strips to length 10, its first six characters match ignoring
        // case, and index 6 is a space, so it is true. "/logins" fails because index 6 is 's', and
        // "/log" is too short.
        return normalized.equalsIgnoreCase("/login")
                || (normalized.length() > 6
                        && normalized.regionMatches(true, 0, "/login", 0, 6)
                        && Character.isWhitespace(normalized.charAt(6)));
    }

    static boolean isQualaBexHost(String host) {
        if (host == null) {
            return false;
        }
        String normalized = host.strip().toLowerCase(Locale.ROOT);
        // Trimmed and lower-cased first. "EU.Play.Skyforge.Example " matches as a subdomain, but
        // "xplay.skyforge.example" does not, because the suffix requires a leading dot.
        return "play.skyforge.example".equals(normalized)
                || normalized.endsWith(".play.skyforge.example");
    }

    private static boolean isQualaBexServer(ServerData server) {
        return server != null && isQualaBexHost(ServerAddress.m_171864_(server.f_105363_).m_171863_());
    }

    private static String authenticationFailureMessage(Throwable failure) {
        Throwable current = failure;
        // Walks to the deepest cause, because CompletableFuture wraps worker exceptions, for
        // example in a CompletionException.
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }

        // Only a SecureAuthenticationFailure with a non-blank message reaches the user; any other
        // failure, or a null one, gets the generic text.
        if (current instanceof SecureAuthenticationFailure secure
                && secure.getMessage() != null
                && !secure.getMessage().isBlank()) {
            return secure.getMessage();
        }

        return "Secure login failed. Check your connection and try again.";
    }

    private record ReconnectTarget(ServerAddress address, ServerData serverData) {
    }

    private static final class SecureAuthenticationFailure extends RuntimeException {
        SecureAuthenticationFailure(String message) {
            // Suppression and stack trace are disabled; the message is all this exception carries.
            super(message, null, false, false);
        }
    }
}
