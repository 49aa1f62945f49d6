package com.qualabex.ssoclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LauncherCredentialHandoffTest {
    private static final String PROPERTY = "wibs.sso.launcherHandoff";
    private static final String PROFILE_ID = "0b3e2a4c-5d6f-4a1b-8c9d-0e1f2a3b4c5d";
    private static final String TOKEN = "k".repeat(43);
    private static final String RUNTIME_UUID = "123e4567-e89b-12d3-a456-426614174000";

    private HttpServer launcher;
    private volatile JsonObject received;

    @AfterEach
    void stop() {
        System.clearProperty(PROPERTY);
        if (launcher != null) {
            launcher.stop(0);
        }
    }

    /** Starts a loopback launcher that answers once the latch opens, and points the property at it. */
    private void launcher(int status, String body, CountDownLatch answer) throws Exception {
        launcher = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        launcher.createContext("/handoff", exchange -> {
            received = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        launcher.start();
        System.setProperty(PROPERTY, "http://localhost:" + launcher.getAddress().getPort() + "/handoff");
    }

    private static String ticket(String username) {
        return "{\"admission_token\":\"" + TOKEN + "\",\"runtime_uuid\":\"" + RUNTIME_UUID
                + "\",\"minecraft_username\":\"" + username + "\",\"expires_at\":\""
                + Instant.now().plusSeconds(300) + "\"}";
    }

    private static LauncherCredentialHandoff.Credential await(LauncherCredentialHandoff.Pending pending)
            throws Exception {
        for (int attempt = 0; attempt < 1000; attempt++) {
            LauncherCredentialHandoff.Credential credential = pending.poll();
            if (credential != null) {
                return credential;
            }
            Thread.sleep(10);
        }
        return fail("the launcher never answered");
    }

    @Test
    void withoutHandoffThereIsNothingToJoin() {
        assertNull(LauncherCredentialHandoff.begin(PROFILE_ID, "Steve"));
    }

    @Test
    void handoffOffLoopbackHttpFailsAndIsCleared() {
        for (String url : new String[] {"https://localhost:1/handoff", "http://192.0.2.1/handoff", "not a url"}) {
            System.setProperty(PROPERTY, url);
            assertTrue(LauncherCredentialHandoff.begin(PROFILE_ID, "Steve").failed(), url);
            assertNull(System.getProperty(PROPERTY));
        }
    }

    @Test
    void launcherTicketBecomesSignedCredential() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        launcher(200, ticket("Steve"), answer);
        LauncherCredentialHandoff.Pending pending = LauncherCredentialHandoff.begin(PROFILE_ID, "Steve");
        assertNull(System.getProperty(PROPERTY));
        assertNull(pending.poll(), "answered before the launcher did");
        answer.countDown();
        LauncherCredentialHandoff.Credential credential = await(pending);

        assertEquals(PROFILE_ID, received.get("minecraft_uuid").getAsString());
        assertEquals("Steve", received.get("minecraft_username").getAsString());
        assertEquals(TOKEN, credential.token());
        assertEquals("123e4567e89b12d3a456426614174000", credential.compactRuntimeUuid());
        assertEquals("hub.realm.example:25566", pending.targetHost() + ":" + pending.targetPort());
    }

    @Test
    void refusedOrInvalidAnswerThrows() throws Exception {
        String[][] answers = {{"404", "{}"}, {"200", "[]"},
            {"200", ticket("Steve").replace("{", "{\"extra\":\"1\",")}};
        for (String[] answer : answers) {
            launcher(Integer.parseInt(answer[0]), answer[1], new CountDownLatch(0));
            LauncherCredentialHandoff.Pending pending = LauncherCredentialHandoff.begin(PROFILE_ID, "Steve");
            assertNotNull(pending);
            assertThrows(Exception.class, () -> await(pending), answer[1]);
            launcher.stop(0);
        }
    }
}
