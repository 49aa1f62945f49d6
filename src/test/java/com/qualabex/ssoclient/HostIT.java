package com.qualabex.ssoclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import host.Main;
import host.Website;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the stand-in host loads it: from its jar, with its mixins applied. */
class HostIT {
    static final String CORE_MOD = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    static final String SKYFORGE = "[play.skyforge.example] ";

    @TempDir Path gameDir;

    static {
        // The website stand-in's certificate, made as start.sh makes it, is the client's trust store too.
        String keystore = System.getProperty("wibssso.jar") + ".p12";
        try {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-groupname",
                    "secp256r1", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storepass", "changeit",
                    "-keystore", keystore).start().waitFor();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        for (String store : List.of("keyStore", "trustStore")) {
            System.setProperty("javax.net.ssl." + store, keystore);
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
    }

    /** One client run by the host on console lines, its output kept. */
    static final class Run implements AutoCloseable {
        final PipedWriter input = new PipedWriter();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final Thread thread;

        Run(Path gameDir, String... options) throws Exception {
            List<String> args = new ArrayList<>(List.of("--gameDir", gameDir.toString(), "--mod", System.getProperty("wibssso.jar")));
            args.addAll(List.of(options));
            BufferedReader in = new BufferedReader(new PipedReader(input));
            PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
            thread = new Thread(() -> {
                try {
                    Main.run(args.toArray(String[]::new), in, out);
                } catch (Exception exception) {
                    exception.printStackTrace(out);
                }
            });
            thread.start();
            send("--- Title Screen ---");
        }

        /** Sends each line, then waits for the text and lets the client tick a few more times. */
        String send(String text, String... lines) throws Exception {
            for (String line : lines) input.write(line + "\n");
            input.flush();
            for (long end = System.currentTimeMillis() + 10_000; !output().contains(text); Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) fail("no \"" + text + "\" in:\n" + output());
            }
            Thread.sleep(300);
            return output();
        }

        String output() {
            return output.toString(StandardCharsets.UTF_8);
        }

        long count(String text) {
            return output().lines().filter(line -> line.contains(text)).count();
        }

        @Override
        public void close() throws Exception {
            input.write("!quit\n");
            input.flush();
            thread.join(10_000);
        }
    }

    @Test
    void joiningSkyforgeAnswersTheLoginQueriesTheProbeAndReportsPresenceOncePerConnection() throws Exception {
        try (Run run = new Run(gameDir, "--mod", CORE_MOD)) {
            String output = run.send(SKYFORGE + "modpack READY: Modpack verified. Select Demon Slayer to play.",
                    "!connect play.skyforge.example");
            for (String line : List.of("handshake host: play.skyforge.example",
                    "fml:loginwrapper query answered with no payload", "admission reply: empty")) {
                assertEquals(1, run.count(SKYFORGE + line), output);
            }
            assertEquals(1, run.count("wibs:auth_client payload: [1]"), output);
            run.send(SKYFORGE + "disconnected: Disconnected", "!connect play.skyforge.example");
            assertEquals(2, run.count("wibs:auth_client payload: [1]"), run.output());
        }
    }

    @Test
    void withoutTheCoreModTheModpackIsNotDetected() throws Exception {
        try (Run run = new Run(gameDir)) {
            run.send(SKYFORGE + "modpack NOT_DETECTED: The ExampleRealm modpack is incomplete.", "!connect play.skyforge.example");
        }
    }

    @Test
    void onADedicatedServerTheModStartsNothing() throws Exception {
        try (Run run = new Run(gameDir, "--mod", CORE_MOD, "--dist", "DEDICATED_SERVER")) {
            run.send(SKYFORGE + "Steve joined", "!connect play.skyforge.example");
            String output = run.send("--- Saved servers: 0 ---", "!servers");
            assertFalse(output.contains("modpack") || output.contains("wibs:auth_client"), output);
        }
    }

    @Test
    void skyforgeEntryIsAddedOnceAndAnExistingOneNormalised() throws Exception {
        for (int start = 0; start < 2; start++) {
            try (Run run = new Run(gameDir)) {
                run.send("--- Saved servers: 1 ---\n  Skyforge\tplay.skyforge.example\n", "!servers");
            }
        }
        Path seeded = Files.createDirectory(gameDir.resolve("seeded"));
        Files.writeString(seeded.resolve("servers.txt"), "Other\tother.example\nold\tPLAY.skyforge.example:25565\n");
        try (Run run = new Run(seeded)) {
            run.send("--- Saved servers: 2 ---\n  Other\tother.example\n  Skyforge\tplay.skyforge.example\n", "!servers");
        }
    }

    @Test
    void loginOnSkyforgeOpensThePasswordScreenAndElsewhereIsSentAsChat() throws Exception {
        try (Run run = new Run(gameDir)) {
            run.send("--- Playing on play.skyforge.example ---", "!connect play.skyforge.example");
            run.send("--- Skyforge Secure Login ---", "/login");
            run.send("--- Playing on hub.realm.example:25566 ---", "!key escape", "!connect hub.realm.example:25566");
            String output = run.send("[hub.realm.example] chat <Steve> /login", "/login");
            assertEquals(0, run.count(SKYFORGE + "chat"), output);
        }
    }

    @Test
    void emptyAndWrongPasswordsAreRefusedThenTheRightOneReconnectsOnceWithATicketTheServerVerifies() throws Exception {
        try (Run run = new Run(gameDir, "--accounts", "Steve=hunter2")) {
            run.send("--- Skyforge Secure Login ---", "!connect play.skyforge.example", "/login");
            String output = run.send("Password: [**]", "!key enter", "no");
            assertEquals(0, run.count("Verifying securely..."), output);
            run.send("  Wrong username or password.\n  Password: [Website password]\n  [Sign in securely]\n", "!key enter");
            output = run.send(SKYFORGE + "Steve admitted with a verified ticket", "hunter2", "!click Sign in securely");
            assertEquals(1, run.count("  Secure authentication complete. Reconnecting..."), output);
            assertEquals(2, run.count(SKYFORGE + "handshake host: play.skyforge.example"), output);
        }
    }

    @Test
    void authClientSendsEscapedPasswordsAndReportsTheWebsitesErrors() throws Exception {
        String password = "q\"b\\s\b\f\n\r\t\u0001";
        Website website = new Website("Alex=pw,Quote=" + password);
        SecureGameAuthClient client = new SecureGameAuthClient(HttpClient.newHttpClient(), URI.create(website.baseUrl()));
        try {
            assertEquals("Quote", client.authenticate("Quote", password.toCharArray()).minecraftUsername());
            for (String[] attempt : new String[][] {{"alex", "pw", "The secure login service returned an invalid response."},
                    {"Alex", "x", "Wrong username or password."}, {"Alex", "x", "Wrong username or password."},
                    {"Alex", "x", "Wrong username or password."}, {"Alex", "pw", "Too many login attempts. Wait a moment and try again."}}) {
                assertEquals(attempt[2], assertThrows(SecureGameAuthClient.SecureAuthenticationException.class,
                        () -> client.authenticate(attempt[0], attempt[1].toCharArray())).getMessage());
            }
        } finally {
            website.stop();
        }
    }

    @Test
    void launcherHandoffJoinsTheHubWithATicketTheHubVerifies() throws Exception {
        try (Run run = new Run(gameDir, "--mod", CORE_MOD, "--launcher", "ok")) {
            String output = run.send("[hub.realm.example] modpack READY");
            assertEquals(1, run.count("[hub.realm.example] Steve admitted with a verified ticket"), output);
        }
    }

    @Test
    void refusedExpiredOrNonLoopbackHandoffsEndOnTheSsoScreenAndNoHandoffDoesNothing() throws Exception {
        for (String mode : List.of("unknown", "expired")) {
            try (Run run = new Run(gameDir, "--launcher", mode)) {
                run.send("--- Example Realm SSO ---\n  Example Realm SSO\n  The launcher game session is missing or expired.");
            }
        }
        System.setProperty("wibs.sso.launcherHandoff", "http://192.0.2.1/handoff");
        try (Run run = new Run(gameDir)) {
            run.send("  The launcher game session could not be verified.");
        }
        try (Run run = new Run(gameDir)) {
            String output = run.send("--- Saved servers: 1 ---", "!servers");
            assertFalse(output.contains("Example Realm") || output.contains("Connecting"), output);
        }
    }

    @Test
    void unknownHostEndsOnADisconnectedScreen() throws Exception {
        try (Run run = new Run(gameDir)) {
            run.send("--- Failed to connect to the server ---\n  Failed to connect to the server\n  Unknown host: nowhere.example",
                    "!connect nowhere.example");
        }
    }
}
