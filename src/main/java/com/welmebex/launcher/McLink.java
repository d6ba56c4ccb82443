/*
 * Obtains a HomeRoot sign-in code by acting as a Minecraft client: fetchCode sends a handshake and
 * login start, answers the encryption request, then reads the code out of the server's disconnect
 * reason. Before answering, it hands the server hash to the caller's Join callback. Conn frames
 * packets and, once encrypt is called, runs every later byte in both directions through AES/CFB8.
 * Reader decodes VarInts and length-prefixed fields from a packet body. reason and collect flatten
 * a text component into a short message with any code masked.
 */
package com.welmebex.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mints a HomeRoot link code from a Minecraft profile by running a Minecraft
 * login against HomeRoot and reading the code from its disconnect reason.
 */
final class McLink {

    /**
     * Protocol version written first in the handshake.
     */
    static final int PROTOCOL = 767;
    /**
     * Group 1 is the code itself, for example "hr_abc" taken from "homeroot-login-code:hr_abc".
     */
    static final Pattern CODE = Pattern.compile("homeroot-login-code:(hr_[A-Za-z0-9_-]+)");
    /**
     * Upper bound on a frame's length in Conn.read; Packet.text also passes it as its character
     * limit.
     */
    static final int MAX_PACKET = 1_048_576;

    private McLink() {
    }

    /**
     * Runs the server-side Minecraft login against HomeRoot.
     *
     * {@code join} receives the server hash once the encryption request arrives.
     */
    static String fetchCode(String host, int port, String authName, String name, String uuid, Join join) throws Exception {
        // Names must be 1 to 16 letters, digits or underscores; a null name is rejected here as
        // well.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}"))
            throw new IllegalArgumentException("This Minecraft name cannot sign in to HomeRoot");
        // Dashes are removed and the result is lowercased, so "0A1B…-…" becomes 32 hex digits; a
        // null uuid becomes "" and fails the next check.
        String stripped = uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
        if (!stripped.matches("[0-9a-f]{32}"))
            throw new IllegalArgumentException("This Minecraft profile has no valid UUID");

        try (Socket socket = new Socket()) {
            // The connect attempt waits 10 seconds at most. After it, each blocking read waits 15
            // seconds before throwing.
            socket.connect(new InetSocketAddress(host, port), 10_000);
            socket.setSoTimeout(15_000);
            Conn conn = new Conn(new BufferedInputStream(socket.getInputStream()),
                    new BufferedOutputStream(socket.getOutputStream()));
            // The host field carries authName rather than host, together with the real port; the
            // trailing 2 in handshake moves the connection into the login state.
            conn.send(0, handshake(authName, port));
            conn.send(0, loginStart(name, stripped));

            // Packet 0 is a disconnect, packet 1 the encryption request.
            Packet reply = conn.read();
            if (reply.id() == 0)
                throw new IOException("HomeRoot refused the sign-in: " + reason(reply.text()));
            if (reply.id() != 1)
                throw new IOException("HomeRoot sent an unexpected answer (packet " + reply.id() + ")");

            // Field order and limits: a server id of at most 20 chars, a public key of at most
            // 2048 bytes, and a verify token of at most 64 bytes.
            Reader body = new Reader(reply.data());
            String serverId = body.string(20);
            byte[] publicKey = body.bytes(2048);
            byte[] verifyToken = body.bytes(64);

            // 16 random bytes serve as both the AES-128 key and the IV in Conn.encrypt.
            byte[] sharedSecret = new byte[16];
            new SecureRandom().nextBytes(sharedSecret);

            // The callback runs before the encryption response goes out; if it throws, fetchCode
            // stops and the socket is closed.
            join.join(serverHash(serverId, sharedSecret, publicKey));

            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            byte[] encSecret = rsa.doFinal(sharedSecret);
            rsa.init(Cipher.ENCRYPT_MODE, key);
            byte[] encToken = rsa.doFinal(verifyToken);

            // Each encrypted value is written as a VarInt length followed by its bytes.
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            varInt(response, encSecret.length);
            response.write(encSecret);
            varInt(response, encToken.length);
            response.write(encToken);
            conn.send(1, response.toByteArray());

            // The response above still goes out in plaintext; from here on, every byte sent and
            // read goes through the ciphers.
            conn.encrypt(sharedSecret);
            // Reads at most four packets. Id 0 yields the code, and id 2 is refused because it
            // carries none.
            for (int i = 0; i < 4; i++) {
                Packet packet = conn.read();
                if (packet.id() == 0)
                    return code(packet.text());
                if (packet.id() == 2)
                    throw new IOException("HomeRoot accepted the login without a code");
                // Other packets are skipped.
            }
            throw new IOException("HomeRoot did not send a sign-in code");
        }
    }

    /** The sign-in code carried by a disconnect reason. */
    static String code(String text) throws IOException {
        // A null reason is matched as empty, so it ends in the refusal error.
        Matcher match = CODE.matcher(text == null ? "" : text);
        if (!match.find())
            throw new IOException("HomeRoot refused the sign-in: " + reason(text));
        return match.group(1);
    }

    /** A server-provided disconnect reason flattened to plain text. */
    static String reason(String json) {
        // If parsing throws, the raw JSON string is used as is.
        String text;
        try {
            StringBuilder out = new StringBuilder();
            collect(Json.parse(json), out, 0);
            text = out.toString();
        } catch (RuntimeException e) {
            text = json == null ? "" : json;
        }
        // Mask any code so it never shows up in an error message.
        text = text.replaceAll("hr_[A-Za-z0-9_-]+", "hr_…")
                .replaceAll("[\\p{Cntrl}]+", " ").trim();
        // A 250-char message keeps its first 200 chars plus "…".
        if (text.length() > 200)
            text = text.substring(0, 200) + "…";
        return text.isEmpty() ? "no reason given" : text;
    }

    /** A Minecraft text component can nest: strings in it can hide anywhere. */
    private static void collect(Object node, StringBuilder out, int depth) {
        // Depth and length limits stop deep or huge components early; 400 leaves room above the
        // 200 chars kept by reason.
        if (depth > 8 || out.length() > 400)
            return;
        if (node instanceof String string) {
            out.append(string);
        } else if (node instanceof List<?> list) {
            for (Object item : list)
                collect(item, out, depth + 1);
        } else if (node instanceof Map<?, ?> map) {
            // "text" wins over "translate" in the same object; "extra" is then walked in either
            // case.
            if (map.get("text") instanceof String text)
                out.append(text);
            else if (map.get("translate") instanceof String translate)
                out.append(translate);
            if (map.get("extra") != null)
                collect(map.get("extra"), out, depth + 1);
        }
    }

    /**
     * Layout: VarInt protocol, length-prefixed host, port as two big-endian bytes (25565 becomes
     * 0x63 0xDD), and VarInt next state 2.
     */
    static byte[] handshake(String host, int port) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        varInt(body, PROTOCOL);
        string(body, host);
        body.write((port >> 8) & 0xff);
        body.write(port & 0xff);
        varInt(body, 2);
        return body.toByteArray();
    }

    /**
     * The name is length-prefixed, followed by the 16 raw bytes parsed from the 32 hex digits.
     */
    static byte[] loginStart(String name, String uuidWithoutDashes) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        string(body, name);
        body.write(HexFormat.of().parseHex(uuidWithoutDashes));
        return body.toByteArray();
    }

    /**
     * Receives the server hash before the client answers the encryption request.
     */
    @FunctionalInterface
    interface Join {
        void join(String serverHash) throws Exception;
    }

    /** Minecraft's server hash: a SHA-1 digest printed as a signed BigInteger in hex. */
    static String serverHash(String serverId, byte[] sharedSecret, byte[] publicKey) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(serverId.getBytes(StandardCharsets.ISO_8859_1));
        digest.update(sharedSecret);
        digest.update(publicKey);
        // The digest is read as a signed two's-complement number, so a first byte of 0x80 or above
        // gives a leading "-", and leading zero digits are dropped.
        return new BigInteger(digest.digest()).toString(16);
    }

    static void varInt(OutputStream out, int value) throws IOException {
        // -128 masks every bit above the low seven. The unsigned shift lets negative values end
        // after five bytes. For example, 300 is written as 0xAC then 0x02.
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * The prefix counts UTF-8 bytes, not chars.
     */
    static void string(OutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        varInt(out, bytes.length);
        out.write(bytes);
    }

    record Packet(int id, byte[] data) {
        /**
         * Reads one length-prefixed string from the body; any decode failure yields "", which
         * reason reports as "no reason given".
         */
        String text() {
            try {
                return new Reader(data).string(MAX_PACKET);
            } catch (IOException | RuntimeException e) {
                return "";
            }
        }
    }

    static final class Reader {
        private final byte[] buf;
        int pos;

        Reader(byte[] buf) {
            this.buf = buf;
        }

        /**
         * Seven-bit groups come least significant first; more than five bytes, or the buffer
         * running out, throws.
         */
        int varInt() throws IOException {
            int value = 0;
            for (int len = 0; ; len++) {
                if (pos >= buf.length)
                    throw new IOException("truncated packet");
                if (len >= 5)
                    throw new IOException("VarInt too long");
                int b = buf[pos++];
                value |= (b & 127) << (7 * len);
                if ((b & 128) == 0)
                    return value;
            }
        }

        String string(int maxChars) throws IOException {
            // UTF-8 uses up to 4 bytes per char, so the byte limit is four times maxChars; for
            // example, 20 chars allow 80 bytes.
            return new String(bytes(maxChars * 4), StandardCharsets.UTF_8);
        }

        byte[] bytes(int max) throws IOException {
            int length = varInt();
            // Rejects negative lengths (a VarInt with the top bit set), lengths over max, and
            // lengths running past the buffer.
            if (length < 0 || length > max || length > buf.length - pos)
                throw new IOException("bad field length " + length);
            byte[] out = Arrays.copyOfRange(buf, pos, pos + length);
            pos += length;
            return out;
        }
    }

    static final class Conn {
        final InputStream in;
        final OutputStream out;
        /**
         * Both ciphers stay null until encrypt; send and readByte test for null to decide whether
         * to transform bytes.
         */
        Cipher encryptor, decryptor;

        Conn(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        /** Switches both directions to AES/CFB8 keyed with the shared secret. */
        void encrypt(byte[] sharedSecret) throws Exception {
            // CFB8 with no padding works as a stream, so update can process any number of bytes,
            // even one.
            encryptor = Cipher.getInstance("AES/CFB8/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sharedSecret, "AES"),
                    new IvParameterSpec(sharedSecret));
            decryptor = Cipher.getInstance("AES/CFB8/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sharedSecret, "AES"),
                    new IvParameterSpec(sharedSecret));
        }

        /**
         * The frame is a VarInt of the id-plus-data size followed by them; once encryption is on,
         * the length prefix is encrypted too.
         */
        void send(int id, byte[] data) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            varInt(body, id);
            body.write(data);
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            varInt(framed, body.size());
            body.writeTo(framed);
            byte[] wire = framed.toByteArray();
            out.write(encryptor == null ? wire : encryptor.update(wire));
            out.flush();
        }

        private int readByte() throws IOException {
            int b = in.read();
            if (b < 0)
                throw new EOFException("HomeRoot closed the connection");
            // The decryptor carries state from byte to byte, so each received byte must pass
            // through it exactly once and in order.
            return decryptor == null ? b : decryptor.update(new byte[]{(byte) b})[0] & 0xff;
        }

        Packet read() throws IOException {
            int length = 0;
            for (int n = 0; ; n++) {
                if (n >= 5)
                    throw new IOException("VarInt too long");
                int b = readByte();
                length |= (b & 127) << (7 * n);
                if ((b & 128) == 0)
                    break;
            }
            // A length of zero is rejected because every packet needs at least its id VarInt.
            if (length <= 0 || length > MAX_PACKET)
                throw new IOException("bad packet length " + length);
            byte[] raw = new byte[length];
            for (int i = 0; i < length; i++)
                raw[i] = (byte) readByte();
            Reader reader = new Reader(raw);
            // The id VarInt is read first; everything after it becomes the packet data.
            return new Packet(reader.varInt(), Arrays.copyOfRange(raw, reader.pos, raw.length));
        }
    }
}
