// Stand-in for the network's website sign-in service: HTTPS on localhost with the certificate in
// javax.net.ssl.keyStore. It checks passwords against its accounts and remembers each issued
// ticket with its challenge's public key, for the servers to verify.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public final class Website {
    record Ticket(String username, String runtimeUuid, Instant expiresAt, PublicKey key) { }

    static final Map<String, Ticket> TICKETS = new ConcurrentHashMap<>();
    static final Set<String> USED = ConcurrentHashMap.newKeySet();
    private static final int ATTEMPTS = 3;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Ticket> challenges = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Accounts are "NAME=PASSWORD,..."; a name is matched whatever its case. */
    public Website(String accounts) throws Exception {
        for (String account : accounts.split(",")) {
            String name = account.substring(0, Math.max(0, account.indexOf('=')));
            if (!name.isEmpty()) this.accounts.put(name.toLowerCase(Locale.ROOT), new String[] {name, account.substring(name.length() + 1)});
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/game-auth/v1/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/api/game-auth/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        JsonObject answer = new JsonObject();
        int status;
        try {
            JsonObject request = request(exchange);
            if (exchange.getRequestURI().getPath().endsWith("/challenges")) {
                String token = token(32);
                PublicKey key = key(request);
                Instant expiry = Instant.now().plusSeconds(60);
                challenges.put(token, new Ticket(request.get("minecraft_username").getAsString(), null, expiry, key));
                answer.addProperty("challenge_token", token);
                answer.addProperty("expires_at", expiry.toString());
                status = 201;
            } else {
                status = password(challenges.remove(request.get("challenge_token").getAsString()),
                        request.get("password").getAsString(), answer);
            }
        } catch (RuntimeException | java.security.GeneralSecurityException malformed) {
            answer.addProperty("message", "The request was malformed.");
            status = 400;
        }
        reply(exchange, status, answer);
    }

    static JsonObject request(HttpExchange exchange) throws java.io.IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    static void reply(HttpExchange exchange, int status, JsonObject answer) throws java.io.IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** After ATTEMPTS wrong passwords the account answers 429. */
    private int password(Ticket challenge, String password, JsonObject answer) {
        if (challenge == null || challenge.expiresAt().isBefore(Instant.now())) {
            answer.addProperty("message", "The secure login challenge is unknown or expired.");
            return 400;
        }
        String name = challenge.username().toLowerCase(Locale.ROOT);
        if (failures.getOrDefault(name, 0) >= ATTEMPTS) return 429;
        String[] account = accounts.get(name);
        if (account == null || !account[1].equals(password)) {
            failures.merge(name, 1, Integer::sum);
            answer.addProperty("message", "Wrong username or password.");
            return 401;
        }
        failures.remove(name);
        record(token(32), new Ticket(account[0], UUID.randomUUID().toString(), Instant.now().plusSeconds(300),
                challenge.key()), answer);
        return 200;
    }

    static void record(String token, Ticket ticket, JsonObject answer) {
        TICKETS.put(token, ticket);
        answer.addProperty("admission_token", token);
        answer.addProperty("runtime_uuid", ticket.runtimeUuid());
        answer.addProperty("minecraft_username", ticket.username());
        answer.addProperty("expires_at", ticket.expiresAt().toString());
    }

    static PublicKey key(JsonObject request) throws java.security.GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.getUrlDecoder().decode(request.get("ephemeral_public_key").getAsString())));
    }

    static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
