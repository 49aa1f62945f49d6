package com.qualabex.ssoclient;

/**
 * Public entry points to the launcher handshake ticket: one for the handshake host and one for
 * the query challenge.
 */
public final class LauncherHandshakeTicketBridge {
	private LauncherHandshakeTicketBridge() {
	}

	public static String consume(final String handshakeHost) {
		return LauncherHandshakeTicket.consumeForHandshake(handshakeHost);
	}

	public static byte[] respond(final String expectedHost, final byte[] challenge) {
		return LauncherHandshakeTicket.consumeForQuery(expectedHost, challenge);
	}
}
