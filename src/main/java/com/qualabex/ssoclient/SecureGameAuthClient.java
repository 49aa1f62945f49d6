/*
 * Logs a player in against the game authentication web service with two POSTs and returns a signed
 * admission credential. authenticate generates a fresh P-256 key and sends the username and public
 * key to the challenges endpoint. After validating that reply, it sends the challenge token with
 * the password to the password endpoint. issuedCredential checks the issued ticket and signs a
 * canonical proof payload with the private key. Each response must parse to a JSON object with an
 * exact key set, the password array and its encoded body are zero-filled after use, and unexpected
 * failures become generic SecureAuthenticationException messages.
 */
package com.qualabex.ssoclient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Minimal client for the website's game authentication endpoints.
 *
 * <p>A fresh P-256 key pair is generated per login: its public key is sent with the challenge
 * request and its private key signs the admission proof. The password is sent as UTF-8 JSON over
 * HTTPS, and the caller's {@code char[]} is wiped afterwards.
 */
final class SecureGameAuthClient {
	private static final URI DEFAULT_BASE_URI = URI.create("https://game-auth.example/api/game-auth/v1/");
	static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
	private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
	/**
	 * Exactly 43 characters from the URL-safe base64 alphabet. The same pattern checks both the
	 * challenge token and the admission token.
	 */
	private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
	/**
	 * Lowercase hex only, so an uppercase runtime UUID is rejected as an invalid response.
	 */
	private static final Pattern CANONICAL_UUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	private static final Set<String> CHALLENGE_FIELDS = Set.of("challenge_token", "expires_at");
	private static final Set<String> TICKET_FIELDS = Set.of("admission_token", "runtime_uuid",
		"minecraft_username", "expires_at");

	private final HttpClient http;
	private final URI challengeUri;
	private final URI passwordUri;

	SecureGameAuthClient() {
		// Redirects are never followed, so a 3xx reply reaches sendJson as a status mismatch and
		// is reported through responseError.
		this(HttpClient.newBuilder()
			.connectTimeout(REQUEST_TIMEOUT)
			.followRedirects(HttpClient.Redirect.NEVER)
			.build(), configuredBaseUri());
	}

	SecureGameAuthClient(final HttpClient http, final URI baseUri) {
		this.http = Objects.requireNonNull(http, "http");
		final URI canonicalBase = requireHttpsBaseUri(baseUri);
		this.challengeUri = canonicalBase.resolve("challenges");
		this.passwordUri = canonicalBase.resolve("password");
	}

	/**
	 * Performs the blocking network exchange only. Run it off the Minecraft client thread.
	 */
	Credential authenticate(final String minecraftUsername, final char[] password)
		throws SecureAuthenticationException {
		final String username = requireUsername(minecraftUsername);
		final char[] secret = Objects.requireNonNull(password, "password");
		// The length is counted in chars. The array is wiped here because this throw comes before
		// the try whose finally block wipes it.
		if (secret.length < 1 || secret.length > 128) {
			Arrays.fill(secret, '\0');
			throw new SecureAuthenticationException("The website password must contain 1-128 characters.");
		}
		try {
			final ProofKey proof = generateProofKey();
			// Only 201 Created is accepted for the challenge. The password step below expects 200,
			// and any other status is turned into an error.
			final JsonObject challenge = sendJson(challengeUri, challengeRequest(username, proof.encodedPublicKey()),
				HttpURLConnection.HTTP_CREATED);
			requireExactFields(challenge, CHALLENGE_FIELDS);
			final String challengeToken = requiredString(challenge, "challenge_token");
			if (!TOKEN.matcher(challengeToken).matches()) throw invalidResponse();
			final Instant challengeExpiry = requiredInstant(challenge, "expires_at");
			// The expiry is compared with the local clock. An expiry equal to the current instant
			// counts as expired.
			if (!challengeExpiry.isAfter(Instant.now())) {
				throw new SecureAuthenticationException("The secure login challenge expired. Try again.");
			}
			final byte[] passwordBody = passwordRequest(challengeToken, secret);
			final JsonObject issued;
			try {
				issued = sendJson(passwordUri, passwordBody, HttpURLConnection.HTTP_OK);
			} finally {
				// The UTF-8 body holds the password, so it is zeroed whether the send succeeds or
				// throws.
				Arrays.fill(passwordBody, (byte) 0);
			}
			return issuedCredential(issued, username, proof.privateKey());
		} catch (final SecureAuthenticationException exception) {
			throw exception;
		} catch (final InterruptedException exception) {
			// The interrupt flag is restored, because catching InterruptedException clears it.
			Thread.currentThread().interrupt();
			throw new SecureAuthenticationException("Secure login was interrupted. Try again.");
		} catch (final Exception exception) {
			throw new SecureAuthenticationException("Secure login is temporarily unavailable. Try again.");
		} finally {
			Arrays.fill(secret, '\0');
		}
	}

	/**
	 * Checks an issued ticket's fields against the requested username and signs its admission
	 * proof with the key whose public half was sent with the request.
	 */
	static Credential issuedCredential(final JsonObject issued, final String username,
		final PrivateKey privateKey) throws Exception {
		requireExactFields(issued, TICKET_FIELDS);
		final String token = requiredString(issued, "admission_token");
		final String runtimeUuid = requiredString(issued, "runtime_uuid");
		final String issuedUsername = requiredString(issued, "minecraft_username");
		final Instant expiresAt = requiredInstant(issued, "expires_at");
		// The issued username must equal the requested one exactly, including case. The expiry
		// must still be in the future at this moment.
		if (!TOKEN.matcher(token).matches() || !CANONICAL_UUID.matcher(runtimeUuid).matches()
			|| !username.equals(issuedUsername) || !expiresAt.isAfter(Instant.now())) {
			throw invalidResponse();
		}
		final String signature = signProof(privateKey, token, runtimeUuid, issuedUsername);
		return new Credential(token, runtimeUuid, issuedUsername, signature,
			expiresAt.getEpochSecond());
	}

	private JsonObject sendJson(final URI uri, final byte[] body, final int expectedStatus)
		throws IOException, InterruptedException, SecureAuthenticationException {
		final HttpRequest request = HttpRequest.newBuilder(uri)
			.timeout(REQUEST_TIMEOUT)
			.header("Accept", "application/json")
			.header("Content-Type", "application/json; charset=utf-8")
			.POST(HttpRequest.BodyPublishers.ofByteArray(body))
			.build();
		final HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != expectedStatus) {
			throw responseError(response.body(), response.statusCode());
		}
		return parseObject(response.body());
	}

	private static byte[] challengeRequest(final String username, final String encodedPublicKey) {
		final JsonObject json = new JsonObject();
		json.addProperty("minecraft_username", username);
		json.addProperty("ephemeral_public_key", encodedPublicKey);
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Builds the JSON body with the challenge token and the password, encoded as UTF-8. */
	static byte[] passwordRequest(final String challengeToken, final char[] password) throws IOException {
		// The token is checked here because it is written into the JSON below without escaping.
		if (!TOKEN.matcher(challengeToken).matches()) throw new IllegalArgumentException("challengeToken is invalid");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
		try (Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8)) {
			writer.write("{\"challenge_token\":\"");
			writer.write(challengeToken); // already validated against TOKEN, so written without escaping
			writer.write("\",\"password\":\"");
			writeJsonString(writer, password);
			writer.write("\"}");
		}
		return bytes.toByteArray();
	}

	private static void writeJsonString(final Writer writer, final char[] value)
		throws IOException {
		for (final char character : value) {
			switch (character) {
				case '"' -> writer.write("\\\"");
				case '\\' -> writer.write("\\\\");
				case '\b' -> writer.write("\\b");
				case '\f' -> writer.write("\\f");
				case '\n' -> writer.write("\\n");
				case '\r' -> writer.write("\\r");
				case '\t' -> writer.write("\\t");
				default -> {
					if (character < 0x20) {
						writer.write(String.format("\\u%04x", (int) character));
					} else {
						writer.write(character);
					}
				}
			}
		}
	}

	static ProofKey generateProofKey() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		final KeyPair keyPair = generator.generateKeyPair();
		final byte[] encoded = keyPair.getPublic().getEncoded();
		// Any other encoded length is rejected, so the challenge request always carries a key of
		// one fixed size.
		if (encoded.length != 91) throw new IllegalStateException(
			"The P-256 public key encoding is invalid.");
		return new ProofKey(Base64.getUrlEncoder().withoutPadding().encodeToString(encoded),
			keyPair.getPrivate(), keyPair.getPublic());
	}

	static String signProof(final PrivateKey privateKey, final String token,
		final String runtimeUuid, final String minecraftUsername)
		throws Exception {
		final byte[] payload = canonicalProofPayload(token, runtimeUuid, minecraftUsername);
		try {
			// The P1363 format produces a fixed-length r||s signature instead of DER, so the
			// 64-byte check holds. The 64 bytes encode to 86 unpadded base64url characters, which
			// matches the Credential check.
			final Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
			signer.initSign(privateKey);
			signer.update(payload);
			final byte[] signature = signer.sign();
			if (signature.length != 64) throw new IllegalStateException(
				"The P-256 proof signature is invalid.");
			return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
		} finally {
			Arrays.fill(payload, (byte) 0);
		}
	}

	static byte[] canonicalProofPayload(final String token, final String runtimeUuid,
		final String minecraftUsername) {
		if (!TOKEN.matcher(token).matches() || !CANONICAL_UUID.matcher(runtimeUuid).matches()
			|| !USERNAME.matcher(minecraftUsername).matches()) {
			throw new IllegalArgumentException("The admission proof binding is invalid.");
		}
		// The fields are joined by newlines after a fixed tag. None of the validated patterns
		// admits a newline, so a value cannot spill into another line of the signed payload.
		return ("WVLAUNCH1\n" + token + "\n" + runtimeUuid + "\n" + minecraftUsername)
			.getBytes(StandardCharsets.UTF_8);
	}

	static JsonObject parseObject(final byte[] bytes) throws SecureAuthenticationException {
		// Bodies shorter than 2 bytes or longer than 16 KiB are rejected before parsing.
		if (bytes == null || bytes.length < 2 || bytes.length > 16 * 1024) throw invalidResponse();
		try {
			final JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			if (!parsed.isJsonObject()) throw invalidResponse();
			return parsed.getAsJsonObject();
		} catch (final RuntimeException exception) {
			throw invalidResponse();
		}
	}

	private static SecureAuthenticationException responseError(final byte[] body, final int status) {
		try {
			final JsonObject json = parseObject(body);
			final String message = requiredString(json, "message");
			// The server's message is shown only if it has at most 240 chars and no control
			// characters. Otherwise a generic text is used, with a separate one for status 429.
			if (message.length() <= 240 && message.codePoints().allMatch(value -> value >= 0x20)) {
				return new SecureAuthenticationException(message);
			}
		} catch (final SecureAuthenticationException ignored) {
			// Fall back to a generic message below.
		}
		return new SecureAuthenticationException(status == 429
			? "Too many login attempts. Wait a moment and try again."
			: "Secure login was rejected. Check your website account and try again.");
	}

	private static void requireExactFields(final JsonObject object, final Set<String> fields)
		throws SecureAuthenticationException {
		// Exact set equality rejects both missing fields and unexpected extra fields.
		if (!object.keySet().equals(fields)) throw invalidResponse();
	}

	private static String requiredString(final JsonObject object, final String field)
		throws SecureAuthenticationException {
		final JsonElement value = object.get(field);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
			throw invalidResponse();
		}
		final String result = value.getAsString();
		// Values with leading or trailing whitespace are rejected rather than trimmed.
		if (result.isEmpty() || !result.equals(result.trim())) throw invalidResponse();
		return result;
	}

	private static Instant requiredInstant(final JsonObject object, final String field)
		throws SecureAuthenticationException {
		try {
			// Only strings that Instant.parse accepts are allowed, and any parse failure becomes
			// the generic invalid-response error.
			return Instant.parse(requiredString(object, field));
		} catch (final DateTimeParseException exception) {
			throw invalidResponse();
		}
	}

	private static String requireUsername(final String value) throws SecureAuthenticationException {
		if (value == null || !USERNAME.matcher(value).matches()) {
			throw new SecureAuthenticationException("The Minecraft username is invalid.");
		}
		return value;
	}

	private static URI configuredBaseUri() {
		// The system property can override the base URL, but the value must still pass the HTTPS
		// checks in requireHttpsBaseUri.
		final String configured = System.getProperty("wibs.sso.gameAuthBaseUrl",
			DEFAULT_BASE_URI.toString());
		// Drop any password passed as a system property.
		System.clearProperty("wibs.sso.gameAuthPassword");
		return requireHttpsBaseUri(URI.create(configured));
	}

	private static URI requireHttpsBaseUri(final URI value) {
		final URI uri = Objects.requireNonNull(value, "baseUri").normalize();
		if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
			|| uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
			throw new IllegalArgumentException("The game authentication endpoint must use HTTPS.");
		}
		final String raw = uri.toString();
		return URI.create(raw.endsWith("/") ? raw : raw + "/");
	}

	private static SecureAuthenticationException invalidResponse() {
		return new SecureAuthenticationException("The secure login service returned an invalid response.");
	}

	record Credential(String token, String runtimeUuid, String minecraftUsername,
		String proofSignature, long expiresAtEpochSeconds) {
		Credential {
			// The compact constructor re-checks every field, so a Credential cannot hold
			// unvalidated values. The expiry must be strictly later than the current second when
			// the record is built.
			if (!TOKEN.matcher(token).matches() || !CANONICAL_UUID.matcher(runtimeUuid).matches()
				|| !USERNAME.matcher(minecraftUsername).matches() || proofSignature == null
				|| !proofSignature.matches("[A-Za-z0-9_-]{86}")
				|| expiresAtEpochSeconds <= Instant.now().getEpochSecond()) {
				throw new IllegalArgumentException("The secure admission credential is invalid.");
			}
		}

		@Override
		public String toString() {
			// The redacted toString keeps the token and signature out of logs and string
			// concatenation.
			return "Credential[redacted]";
		}
	}

	record ProofKey(String encodedPublicKey, PrivateKey privateKey,
		PublicKey publicKey) {
	}

	static final class SecureAuthenticationException extends Exception {
		SecureAuthenticationException(final String message) {
			super(message);
		}
	}
}
