// Stand-in for the network's launcher: loopback http that answers the game's hand-off POST as
// the mode says. "ok" issues a ticket for the user against the posted public key and records it
// as the website records its tickets; "expired" issues one whose expiry has passed; "unknown"
// answers 404.
package host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.UUID;

final class Launcher {
    private Launcher() {
    }

    /** Starts the launcher and points wibs.sso.launcherHandoff at it. */
    static HttpServer start(String mode, String username) throws java.io.IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/handoff", exchange -> {
            JsonObject answer = new JsonObject();
            int status = 404;
            try {
                JsonObject request = Website.request(exchange);
                if (!mode.equals("unknown")) {
                    Website.record(Website.token(32), new Website.Ticket(username, UUID.randomUUID().toString(),
                            Instant.now().plusSeconds(mode.equals("ok") ? 300 : -60), Website.key(request)), answer);
                    status = 200;
                }
            } catch (RuntimeException | java.security.GeneralSecurityException malformed) {
                status = 400;
            }
            Website.reply(exchange, status, answer);
        });
        server.start();
        System.setProperty("wibs.sso.launcherHandoff", "http://localhost:" + server.getAddress().getPort() + "/handoff");
        return server;
    }
}
