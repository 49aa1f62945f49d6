/*
 * Runs one launcher ticket through LauncherHandshakeTicket.arm and LauncherHandshakeTicketBridge's
 * consume and respond. The ticket is released only after the handshake for its own host has
 * consumed it, only against a well-formed challenge, and only once. Arming with an expiry already
 * past throws.
 */
package com.qualabex.ssoclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class LauncherHandshakeTicketTest {
    /**
     * The token and signature end in '_' and '-'. The expected reply at 525 shows that a '-'
     * inside a field sits beside the '-' separators.
     */
    private static final String TOKEN = "T".repeat(42) + "_";
    private static final String RUNTIME_UUID = "123e4567-e89b-12d3-a456-426614174000";
    private static final String SIGNATURE = "s".repeat(85) + "-";
    /**
     * A 32-character challenge drawn from letters, digits, '-' and '_'. A five-character challenge
     * and 32 '!' are both refused below.
     */
    private static final byte[] CHALLENGE = "abcdefghijklmnopqrstuvwxyz012-_9".getBytes(StandardCharsets.US_ASCII);

    private static String respond(String host, byte[] challenge) {
        byte[] reply = LauncherHandshakeTicketBridge.respond(host, challenge);
        return reply == null ? null : new String(reply, StandardCharsets.US_ASCII);
    }

    @Test
    void ticketIsConsumedByItsOwnHostsHandshakeAndReleasedOnce() {
        // The host is armed with spaces and capitals, yet consume("HUB.realm.example.") at 520
        // still matches and returns "hub.realm.example". Trimming, case and a trailing dot are
        // therefore ignored.
        LauncherHandshakeTicket.arm(" Hub.Realm.Example ", TOKEN, RUNTIME_UUID, SIGNATURE,
                Instant.now().getEpochSecond() + 300);
        assertNull(respond("hub.realm.example", CHALLENGE), "released before the handshake");

        // Consume returns another host unchanged and releases nothing for it.
        assertEquals("play.skyforge.example", LauncherHandshakeTicketBridge.consume("play.skyforge.example"));
        assertNull(respond("play.skyforge.example", CHALLENGE), "released to another host's handshake");

        assertEquals("hub.realm.example", LauncherHandshakeTicketBridge.consume("HUB.realm.example."));
        assertNull(respond("hub.realm.example", "short".getBytes(StandardCharsets.US_ASCII)));
        assertNull(respond("hub.realm.example", "!".repeat(32).getBytes(StandardCharsets.US_ASCII)));
        assertNull(respond("play.skyforge.example", CHALLENGE), "released to another host's query");

        // The reply is token, '-', the runtime UUID with its dashes removed, '-', the signature,
        // then '.' and the host.
        assertEquals(TOKEN + "-123e4567e89b12d3a456426614174000-" + SIGNATURE + ".hub.realm.example",
                respond("hub.realm.example", CHALLENGE));
        assertNull(respond("hub.realm.example", CHALLENGE), "released twice");
        LauncherHandshakeTicketBridge.consume("hub.realm.example");
        // A second consume of the same host does not arm the ticket again.
        assertNull(respond("hub.realm.example", CHALLENGE), "consumed twice");
    }

    @Test
    void expiredCredentialIsNotArmed() {
        assertThrows(IllegalArgumentException.class, () -> LauncherHandshakeTicket.arm("hub.realm.example",
                TOKEN, RUNTIME_UUID, SIGNATURE, Instant.now().getEpochSecond() - 1));
    }
}
