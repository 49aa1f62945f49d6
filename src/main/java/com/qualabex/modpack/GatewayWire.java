/*
 * Encodes and decodes gateway messages as a magic number, a one-byte kind, a 16-byte nonce and a
 * one-byte field count, followed by each key and value in length-prefixed modified UTF-8. Both
 * directions share the field rules, the 32-field limit and the 8,192-byte limit, so whatever
 * encode emits, decode accepts. Every malformed payload surfaces from decode as an IOException.
 */
package com.qualabex.modpack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/** Versioned binary gateway protocol. */
public final class GatewayWire {
    public static final String PROBE_CHANNEL = "wibs:modpack_probe";
    public static final String UI_CHANNEL = "wibs:modpack_ui";
    public static final int MAX_BYTES = 8_192;
    private static final int MAGIC = 0x57564731; // "WVG1"
    public enum Kind { PROBE, REPORT, QUERY, RETRY, STATUS }
    public record Message(Kind kind, UUID nonce, Map<String,String> values) {
        public Message { Objects.requireNonNull(kind); Objects.requireNonNull(nonce); values = Map.copyOf(values); }
    }
    private GatewayWire() {}

    public static byte[] encode(Message message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This is checked before writing because the count goes out as a single byte.
            if (message.values().size() > 32) throw new IllegalArgumentException("Too many fields");
            out.writeInt(MAGIC);
            // The kind is sent as its enum ordinal, so reordering Kind constants changes what
            // peers decode.
            out.writeByte(message.kind().ordinal());
            out.writeLong(message.nonce().getMostSignificantBits());
            out.writeLong(message.nonce().getLeastSignificantBits());
            out.writeByte(message.values().size());
            // Sorting by key makes equal maps encode to identical bytes regardless of insertion
            // order.
            for (var field : new TreeMap<>(message.values()).entrySet()) {
                validate(field.getKey(), field.getValue());
                out.writeUTF(field.getKey());
                out.writeUTF(field.getValue());
            }
            // This check is needed beyond the field limits. Thirty-two fields with 64-character
            // keys and 512-character ASCII values already take 22 + 32 × (2 + 64 + 2 + 512) =
            // 18,582 bytes.
            if (bytes.size() > MAX_BYTES) throw new IllegalArgumentException("Oversized message");
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static Message decode(byte[] payload) throws IOException {
        if (payload == null || payload.length > MAX_BYTES) throw new IOException("Invalid message size");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // On a truncated payload these reads throw EOFException, which is itself an IOException.
        if (in.readInt() != MAGIC) throw new IOException("Unsupported wire version");
        int ordinal = in.readUnsignedByte();
        if (ordinal >= Kind.values().length) throw new IOException("Unknown message kind");
        UUID nonce = new UUID(in.readLong(), in.readLong());
        int count = in.readUnsignedByte();
        if (count > 32) throw new IOException("Too many fields");
        Map<String,String> values = new LinkedHashMap<>();
        try {
            for (int index = 0; index < count; index++) {
                String key = in.readUTF();
                String value = in.readUTF();
                validate(key, value);
                // A repeated key is rejected rather than overwriting the earlier value.
                if (values.putIfAbsent(key, value) != null) throw new IOException("Duplicate field");
            }
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid field", invalid);
        }
        // For a byte-array stream, available() is the exact count of unread bytes.
        if (in.available() != 0) throw new IOException("Trailing bytes");
        return new Message(Kind.values()[ordinal], nonce, values);
    }

    private static void validate(String key, String value) {
        // Keys must be 1 to 64 characters from lowercase letters, digits, underscore, dot or
        // hyphen. Values may be empty but hold at most 512 chars and no control characters below
        // 0x20.
        if (!key.matches("[a-z0-9_.-]{1,64}") || value.length() > 512
                || value.chars().anyMatch(c -> c < 0x20)) {
            throw new IllegalArgumentException("Invalid message field");
        }
    }
}
