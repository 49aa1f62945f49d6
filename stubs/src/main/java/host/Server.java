// Stand-in for the network's game servers (Skyforge and the Example Realm hub), in process and
// reached by name: the login with Forge's and the launcher admission's queries, then play with
// the modpack probe. It verifies a returned admission ticket against the website's records and
// prints what it sees.
package host;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.qualabex.modpack.Compatibility;
import com.qualabex.modpack.GatewayWire;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.resources.ResourceLocation;

final class Server implements Consumer<Connection> {
    /** What the network requires of the modpack; this mod's own version is not pinned. */
    private static final Map<String, String> REQUIRED = Map.of("minecraft", "1.20.1", "forge", "47.2.0",
            "wibsdscore", "2.4.0", "wibsdscore_protocol", "3", "wibssso", "*");
    private static final int FORGE_QUERY = 1;
    private static final int ADMISSION_QUERY = 2;
    private final String name;
    private final PrintStream out;

    Server(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    @Override
    public void accept(Connection connection) {
        new Session(connection);
    }

    private final class Session {
        private final Connection connection;
        private String user;
        private UUID nonce;

        Session(Connection connection) {
            this.connection = connection;
            connection.setListener(this::handle, reason -> print("disconnected: " + reason.getString()));
        }

        private void print(String line) {
            out.println("[" + name + "] " + line);
        }

        private void handle(Packet packet) {
            if (packet instanceof ClientIntentionPacket intention) {
                print("handshake host: " + intention.host);
            } else if (packet instanceof ServerboundHelloPacket hello) {
                user = hello.name();
                String challenge = Website.token(24);
                connection.m_129512_(new ClientboundCustomQueryPacket(FORGE_QUERY,
                        new ResourceLocation("fml:loginwrapper"), buffer(new byte[0])));
                connection.m_129512_(new ClientboundCustomQueryPacket(ADMISSION_QUERY,
                        new ResourceLocation("wibs:launcher_admission"), buffer(challenge.getBytes())));
            } else if (packet instanceof ServerboundCustomQueryPacket reply) {
                if (reply.transactionId() == FORGE_QUERY) {
                    print("fml:loginwrapper query answered" + (reply.data() == null ? " with no payload" : ""));
                    return;
                }
                String refused = reply.data() == null ? null : refusal(new String(bytes(reply.data()), StandardCharsets.US_ASCII));
                print(reply.data() == null ? "admission reply: empty"
                        : refused == null ? user + " admitted with a verified ticket" : "admission refused: " + refused);
                if (refused != null) {
                    connection.m_129507_(Component.m_237113_("Admission refused: " + refused));
                    return;
                }
                connection.m_129512_(new ClientboundGameProfilePacket());
                print(user + " joined");
                nonce = UUID.randomUUID();
                connection.m_129512_(new ClientboundCustomPayloadPacket(new ResourceLocation(GatewayWire.PROBE_CHANNEL),
                        buffer(GatewayWire.encode(new GatewayWire.Message(GatewayWire.Kind.PROBE, nonce, REQUIRED)))));
            } else if (packet instanceof ServerboundCustomPayloadPacket payload) {
                byte[] data = bytes(payload.data());
                if (!payload.identifier().toString().equals(GatewayWire.PROBE_CHANNEL)) {
                    print(payload.identifier() + " payload: " + Arrays.toString(data));
                    return;
                }
                try {
                    GatewayWire.Message report = GatewayWire.decode(data);
                    Compatibility.Result verdict = Compatibility.evaluate(REQUIRED, report.values());
                    print(report.kind() != GatewayWire.Kind.REPORT || !report.nonce().equals(nonce)
                            ? "modpack: not a report for this probe" : "modpack " + verdict.state() + ": " + verdict.message());
                } catch (IOException malformed) {
                    print("modpack: " + malformed.getMessage());
                }
            } else if (packet instanceof ServerboundChatPacket chat) {
                print("chat <" + user + "> " + chat.message());
            }
        }

        /** Why a ticket "token-compactUuid-signature.host" is refused, or null when it is verified. */
        private String refusal(String reply) {
            if (reply.length() < 165 || reply.charAt(43) != '-' || reply.charAt(76) != '-' || reply.charAt(163) != '.') {
                return "malformed ticket";
            }
            String token = reply.substring(0, 43);
            Website.Ticket ticket = Website.TICKETS.get(token);
            if (ticket == null) return "unknown token";
            if (!Website.USED.add(token)) return "token already used";
            if (ticket.expiresAt().isBefore(Instant.now())) return "ticket expired";
            if (!ticket.runtimeUuid().replace("-", "").equals(reply.substring(44, 76)) || !ticket.username().equals(user)) {
                return "uuid or name does not match";
            }
            if (!reply.substring(164).equals(name)) return "ticket is for " + reply.substring(164);
            try {
                Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
                verifier.initVerify(ticket.key());
                verifier.update(("WVLAUNCH1\n" + token + "\n" + ticket.runtimeUuid() + "\n" + user).getBytes(StandardCharsets.UTF_8));
                return verifier.verify(Base64.getUrlDecoder().decode(reply.substring(77, 163))) ? null : "bad signature";
            } catch (GeneralSecurityException | IllegalArgumentException badSignature) {
                return "bad signature";
            }
        }
    }

    private static FriendlyByteBuf buffer(byte[] data) {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
    }

    private static byte[] bytes(FriendlyByteBuf buffer) {
        byte[] data = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), data);
        return data;
    }
}
