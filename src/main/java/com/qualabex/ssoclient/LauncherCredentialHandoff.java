package com.qualabex.ssoclient;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.concurrent.CompletableFuture;

/**
 * Takes over the game session that the launcher hands to the game.
 *
 * <p>The launcher passes a loopback {@code http://} URL in the system property
 * {@code wibs.sso.launcherHandoff}. A fresh P-256 proof key is made and its public key is posted
 * there with the player's profile; the launcher answers with an admission ticket, which is checked
 * as the website's ticket is and signed with the proof key.
 */
final class LauncherCredentialHandoff {
	private static final String PROPERTY = "wibs.sso.launcherHandoff";

	private LauncherCredentialHandoff() {
	}

	/**
	 * Starts the handoff and clears the property. Returns null when the launcher gave none, and a
	 * failed Pending when the URL is not loopback http or the request cannot be started.
	 */
	static Pending begin(final String profileId, final String username) {
		final String configured = System.getProperty(PROPERTY);
		if (configured == null) return null;
		System.clearProperty(PROPERTY);
		try {
			final URI uri = URI.create(configured);
			if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
				|| !InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
				return new Pending(null, null, username);
			}
			final SecureGameAuthClient.ProofKey proof = SecureGameAuthClient.generateProofKey();
			final JsonObject json = new JsonObject();
			json.addProperty("minecraft_uuid", profileId);
			json.addProperty("minecraft_username", username);
			json.addProperty("ephemeral_public_key", proof.encodedPublicKey());
			final HttpRequest request = HttpRequest.newBuilder(uri)
				.timeout(SecureGameAuthClient.REQUEST_TIMEOUT)
				.header("Accept", "application/json")
				.header("Content-Type", "application/json; charset=utf-8")
				.POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8))
				.build();
			final HttpClient http = HttpClient.newBuilder()
				.connectTimeout(SecureGameAuthClient.REQUEST_TIMEOUT)
				.followRedirects(HttpClient.Redirect.NEVER)
				.build();
			return new Pending(http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()),
				proof.privateKey(), username);
		} catch (final Exception exception) {
			return new Pending(null, null, username);
		}
	}

	static final class Pending {
		private final CompletableFuture<HttpResponse<byte[]>> response;
		private final PrivateKey privateKey;
		private final String username;

		private Pending(final CompletableFuture<HttpResponse<byte[]>> response,
			final PrivateKey privateKey, final String username) {
			this.response = response;
			this.privateKey = privateKey;
			this.username = username;
		}

		boolean failed() {
			return response == null;
		}

		/** Null until the launcher has answered; then the credential, or an exception for any other answer. */
		Credential poll() throws Exception {
			if (failed()) throw new IllegalStateException("The launcher handoff did not start.");
			if (!response.isDone()) return null;
			final HttpResponse<byte[]> answer = response.join();
			if (answer.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("The launcher refused the handoff: HTTP " + answer.statusCode());
			}
			final SecureGameAuthClient.Credential issued = SecureGameAuthClient.issuedCredential(
				SecureGameAuthClient.parseObject(answer.body()), username, privateKey);
			return new Credential(issued.token(), issued.runtimeUuid(), issued.proofSignature(),
				issued.expiresAtEpochSeconds());
		}

		String targetHost() {
			return Config.HUB_ADDRESS;
		}

		int targetPort() {
			return Config.HUB_PORT;
		}
	}

	record Credential(String token, String runtimeUuid, String proofSignature, long expiresAtEpochSeconds) {
		String compactRuntimeUuid() {
			return runtimeUuid.replace("-", "");
		}

		@Override
		public String toString() {
			return "Credential[redacted]";
		}
	}
}
