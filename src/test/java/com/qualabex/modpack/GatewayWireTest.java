/*
 * Tests GatewayWire's binary frame codec. Encoding must not depend on map order, must round-trip
 * through decode, and must equal a frame built by hand with DataOutputStream, so the byte layout
 * is fixed apart from the codec itself. Decode must throw IOException for each malformed frame
 * listed, and encode must refuse an invalid key with IllegalArgumentException.
 */
package com.qualabex.modpack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class GatewayWireTest {
    private static final UUID NONCE = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

    /** A frame written by hand: magic, kind, nonce, count, then the given key and value strings. */
    private static byte[] frame(int magic, int kind, int count, String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic);
        out.writeByte(kind);
        // The nonce is two big-endian longs, most significant half first.
        out.writeLong(NONCE.getMostSignificantBits());
        out.writeLong(NONCE.getLeastSignificantBits());
        out.writeByte(count);
        for (String field : fields) {
            // writeUTF puts a two-byte length before each string's modified UTF-8 bytes.
            out.writeUTF(field);
        }
        return bytes.toByteArray();
    }

    @Test
    void messageSurvivesRoundTripAndEncodesTheSameWhateverTheFieldOrder() throws IOException {
        Map<String, String> first = new LinkedHashMap<>();
        first.put("minecraft", "1.20.1");
        first.put("forge", "47.1.3");
        Map<String, String> second = new LinkedHashMap<>();
        second.put("forge", "47.1.3");
        second.put("minecraft", "1.20.1");
        byte[] encoded = GatewayWire.encode(new GatewayWire.Message(GatewayWire.Kind.REPORT, NONCE, first));
        assertArrayEquals(encoded, GatewayWire.encode(new GatewayWire.Message(GatewayWire.Kind.REPORT, NONCE, second)));
        // Both insertion orders must give this frame, which lists forge before minecraft, so
        // encode orders the keys; REPORT is kind byte 1.
        assertArrayEquals(frame(0x57564731, 1, 2, "forge", "47.1.3", "minecraft", "1.20.1"), encoded);
        assertEquals(new GatewayWire.Message(GatewayWire.Kind.REPORT, NONCE, first), GatewayWire.decode(encoded));
    }

    @Test
    void malformedInputIsRejected() throws IOException {
        // A valid one-field frame of kind 0. Its copies one byte shorter and one byte longer must
        // both fail, so decode wants the exact length.
        byte[] valid = frame(0x57564731, 0, 1, "forge", "");
        // In order the cases are: null, one byte over MAX_BYTES, a magic differing in its last
        // byte, kind 5, a count of 33 with no fields after it, an upper-case key, a newline value,
        // a duplicated key, a truncated frame and a trailing byte.
        byte[][] malformed = {
            null,
            new byte[GatewayWire.MAX_BYTES + 1],
            frame(0x57564732, 0, 1, "forge", ""),
            frame(0x57564731, 5, 1, "forge", ""),
            frame(0x57564731, 0, 33),
            frame(0x57564731, 0, 1, "Forge", ""),
            frame(0x57564731, 0, 1, "forge", "\n"),
            frame(0x57564731, 0, 2, "forge", "", "forge", "1"),
            Arrays.copyOf(valid, valid.length - 1),
            Arrays.copyOf(valid, valid.length + 1),
        };
        for (byte[] payload : malformed) {
            assertThrows(IOException.class, () -> GatewayWire.decode(payload));
        }
        // The key check also runs when encoding: a key with a space is refused before any bytes
        // are written.
        assertThrows(IllegalArgumentException.class, () -> GatewayWire.encode(
                new GatewayWire.Message(GatewayWire.Kind.PROBE, NONCE, Map.of("bad key", ""))));
    }
}
