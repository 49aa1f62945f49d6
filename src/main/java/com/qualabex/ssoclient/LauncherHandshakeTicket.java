/*
 * Holds at most one pending launcher credential in two process-wide atomic slots and releases it
 * in two steps. arm checks the host and the credential's expiry, clears the query slot and stores
 * the ticket in the armed slot. consumeForHandshake moves the ticket to the query slot when the
 * handshake host matches, and consumeForQuery then returns the decorated token string for a
 * well-formed 32-character challenge. Each step takes the ticket with compareAndSet, so under
 * concurrent callers a ticket passes each stage at most once.
 */
package com.qualabex.ssoclient;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One-shot launcher ticket: armed for a single target host, consumed by the next matching
 * handshake, and then released once in answer to a valid query challenge.
 */
final class LauncherHandshakeTicket {
	static final String PREFIX = "";
	/**
	 * Limit on the whole decorated string. It is enforced in arm, so consumeForQuery never builds
	 * a longer reply.
	 */
	private static final int MAX_HANDSHAKE_HOST_LENGTH = 255;
	/**
	 * Limit on the stripped, lowercased host, checked in normalizeHost before any trailing dot is
	 * removed.
	 */
	private static final int MAX_PUBLIC_HOST_LENGTH = 60;
	/**
	 * Null when nothing is armed. It is written only by arm and by the compareAndSet in
	 * consumeForHandshake.
	 */
	private static final AtomicReference<ArmedTicket> ARMED = new AtomicReference<>();
	private static final AtomicReference<QueryTicket> QUERY = new AtomicReference<>();

	private LauncherHandshakeTicket() {
	}

	static void arm(final String expectedHost, final LauncherCredentialHandoff.Credential credential) {
		final String host = normalizeHost(expectedHost);
		final LauncherCredentialHandoff.Credential value = Objects.requireNonNull(credential, "credential");
		// The comparison is strict, so a credential whose expiry second equals the current second
		// still arms: with expiry 100 and now 100 it passes, and with now 101 it throws.
		if (Instant.now().getEpochSecond() > value.expiresAtEpochSeconds()) {
			throw new IllegalArgumentException("The launcher credential has expired.");
		}
		final String decorated = decorate(host, value.token(), value.compactRuntimeUuid(),
			value.proofSignature());
		// The length is measured with decorate itself, so the arm-time check and the string later
		// released by consumeForQuery always agree.
		if (decorated.length() > MAX_HANDSHAKE_HOST_LENGTH) throw new IllegalArgumentException(
			"The launcher target is too long.");
		// Clearing the query slot first discards a ticket from an earlier handshake that is still
		// waiting for its challenge, so only the newest credential can be released.
		QUERY.set(null);
		ARMED.set(new ArmedTicket(host, value.token(), value.compactRuntimeUuid(),
			value.proofSignature(), value.expiresAtEpochSeconds()));
	}

	/** Arms a launcher ticket for the next handshake to one host. */
	static void arm(final String expectedHost, final String token, final String runtimeUuid,
		final String proofSignature, final long expiresAtEpochSeconds) {
		arm(expectedHost, new LauncherCredentialHandoff.Credential(token, runtimeUuid, proofSignature,
			expiresAtEpochSeconds));
	}

	/** Consumes the armed ticket when the handshake targets its host; otherwise returns the host unchanged. */
	static String consumeForHandshake(final String handshakeHost) {
		final String suffix = handshakeHost.endsWith("") ? "" : "";
		final String host = normalizeHost(suffix.isEmpty() ? handshakeHost
			: handshakeHost.substring(0, handshakeHost.length() - 6));
		final ArmedTicket ticket = ARMED.get();
		// A ticket is used only when the normalized hosts match, it has not expired and this
		// thread wins the compareAndSet. If another caller took it first, the host is returned
		// unchanged.
		if (ticket != null && ticket.expectedHost.equals(host)
			&& Instant.now().getEpochSecond() <= ticket.expiresAtEpochSeconds
			&& ARMED.compareAndSet(ticket, null)) {
			QUERY.set(new QueryTicket(ticket));
			return host + suffix + "";
		}
		return handshakeHost;
	}

	/** Returns the decorated ticket for a matching challenge; any mismatch yields null. */
	static byte[] consumeForQuery(final String expectedHost, final byte[] challenge) {
		final QueryTicket pending = QUERY.get();
		// The challenge must be exactly 32 bytes from the URL-safe base64 alphabet. Beyond that
		// check, its content does not affect the reply.
		if (pending != null && challenge != null && challenge.length == 32
			&& new String(challenge, StandardCharsets.US_ASCII).matches("[A-Za-z0-9_-]{32}")
			&& pending.ticket.expectedHost.equals(normalizeHost(expectedHost))
			&& Instant.now().getEpochSecond() <= pending.ticket.expiresAtEpochSeconds
			&& QUERY.compareAndSet(pending, null)) {
			final ArmedTicket ticket = pending.ticket;
			return decorate(ticket.expectedHost, ticket.token, ticket.runtimeUuid, ticket.proofSignature)
				.getBytes(StandardCharsets.US_ASCII);
		}
		// Every failed condition gives the same null, so the caller cannot tell which one failed.
		return null;
	}

	private static String decorate(final String host, final String token, final String runtimeUuid,
		final String proofSignature) {
		return "" + token + "-" + runtimeUuid + "-" + proofSignature + "." + host;
	}

	private static String normalizeHost(final String host) {
		// Example: " Example.COM. " becomes "example.com". The 60-character limit counts the
		// trailing dot, so a 61-character host ending in a dot is rejected.
		final String value = Objects.requireNonNull(host, "host").strip().toLowerCase(Locale.ROOT);
		if (value.isEmpty() || value.length() > MAX_PUBLIC_HOST_LENGTH || value.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("The launcher target host is invalid.");
		}
		return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
	}

	private record QueryTicket(ArmedTicket ticket) {
		@Override
		public String toString() {
			return "QueryTicket[redacted]";
		}
	}

	/**
	 * Both records override toString, so log output and exception text never contain the token,
	 * UUID or signature.
	 */
	private record ArmedTicket(String expectedHost, String token, String runtimeUuid,
		String proofSignature, long expiresAtEpochSeconds) {
		@Override
		public String toString() {
			return "ArmedTicket[redacted]";
		}
	}
}
