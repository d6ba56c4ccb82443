// Stands in for the HomeRoot service as HomeRoot.java and McLink.java speak it: homeroot.welmebex.top
// (GET /v1/builds/latest, the homeroot-link-paper plugin jars built here under /v1/plugins/<file>,
// POST /v1/token {code} -> {access_token}, POST /v1/token/rotate {access_token} -> {access_token}) and
// HomeRoot's login listener, a raw Minecraft login socket on 127.0.0.1:$HOMEROOT_LOGIN_PORT (default
// 18565): handshake + login start, encryption request, encryption response, then - once the session
// stand-in recorded the player's join with this login's server hash - a disconnect carrying
// "homeroot-login-code:hr_...". The plugin's behaviour inside the stand-in Paper server is
// PaperServerHomeRoot.java.

import com.sun.net.httpserver.HttpExchange;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class HomeRootService {
    static final String BASE = "https://homeroot.welmebex.top/v1/";
    /** Plugin builds: Paper versions served, plugin version. An old build stays listed, as a catalog does. */
    static final String[][] BUILDS = {{"26.3", "0.2.9"}, {"26.3", "0.3.1"}, {"26.2", "0.3.1"}};
    static final List<Object> CATALOG = new ArrayList<>();
    /** Login codes handed out by the listener -> player; access tokens -> player. */
    static final Map<String, String> CODES = new ConcurrentHashMap<>(), TOKENS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    static void build() throws Exception {
        for (String[] b : BUILDS) {
            String file = "homeroot-link-paper-" + b[0] + "-" + b[1] + ".jar";
            byte[] jar = Stubs.zip(Map.of("plugin.yml", Stubs.utf8("name: HomeRoot\nversion: " + b[1]
                + "\nmain: top.homeroot.link.Paper\ndescription: Shares this server online through HomeRoot.\n")));
            Stubs.publish(BASE + "plugins/" + file, jar);
            CATALOG.add(Stubs.map("platform", "paper", "minecraft", List.of(b[0]), "version", b[1], "file", file,
                "sha256", Stubs.hex("SHA-256", jar)));
        }
        // The login listener runs beside the proxy from the start.
        ServerSocket listener = new ServerSocket(Integer.parseInt(System.getenv().getOrDefault("HOMEROOT_LOGIN_PORT", "18565")),
            16, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = listener.accept();
                    Thread c = new Thread(() -> login(s), "homeroot-login");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "homeroot-listener");
        t.setDaemon(true);
        t.start();
    }

    static String secret() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return "hr_" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/v1/builds/latest")) { Stubs.json(ex, 200, Stubs.map("builds", CATALOG)); return; }
        if (path.startsWith("/v1/plugins/")) { Stubs.file(ex); return; }
        if (!ex.getRequestMethod().equals("POST")) { Stubs.json(ex, 404, Stubs.map("error", "Not found")); return; }
        Map<String, Object> body = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
        // A code is good once, a token until it is rotated.
        String player = path.equals("/v1/token") ? CODES.remove(Stubs.Json.str(body.get("code"), ""))
            : path.equals("/v1/token/rotate") ? TOKENS.remove(Stubs.Json.str(body.get("access_token"), "")) : null;
        if (player == null) { Stubs.json(ex, 401, Stubs.map("error", "invalid_grant")); return; }
        String token = secret();
        TOKENS.put(token, player);
        Stubs.json(ex, 200, Stubs.map("access_token", token, "player", player));
    }

    // ---- the login listener ----

    static void login(Socket socket) {
        try (socket) {
            socket.setSoTimeout(15_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            DataInputStream handshake = packet(in);
            if (varInt(handshake) != 0) return;
            DataInputStream start = packet(in);
            if (varInt(start) != 0) return;
            String name = string(start);
            byte[] uuid = start.readNBytes(16);

            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            byte[] publicKey = keys.getPublic().getEncoded(), verify = new byte[4];
            RANDOM.nextBytes(verify);
            String serverId = "";
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            writeBytes(request, serverId.getBytes(StandardCharsets.UTF_8));
            writeBytes(request, publicKey);
            writeBytes(request, verify);
            send(out, null, 1, request.toByteArray());

            DataInputStream response = packet(in);
            if (varInt(response) != 1) return;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] shared = rsa.doFinal(response.readNBytes(varInt(response)));
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] token = rsa.doFinal(response.readNBytes(varInt(response)));

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(serverId.getBytes(StandardCharsets.ISO_8859_1));
            sha1.update(shared);
            sha1.update(publicKey);
            String hash = new BigInteger(sha1.digest()).toString(16);
            // hasJoined, asked of the session stand-in in-process: the player's last join carries this hash.
            Sessions.Player p = Sessions.player(name);
            boolean joined = p != null && Arrays.equals(verify, token) && hash.equals(Sessions.JOINS.get(p.name().toLowerCase()))
                && p.uuid().equals(HexFormat.of().formatHex(uuid));
            String reason;
            if (joined) {
                String code = secret();
                CODES.put(code, p.name());
                reason = "Signed in to HomeRoot. homeroot-login-code:" + code;
            } else reason = "Failed to verify username!";
            Cipher enc = Cipher.getInstance("AES/CFB8/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(shared, "AES"), new IvParameterSpec(shared));
            ByteArrayOutputStream disconnect = new ByteArrayOutputStream();
            writeBytes(disconnect, Stubs.Json.write(Stubs.map("text", reason)).getBytes(StandardCharsets.UTF_8));
            send(out, enc, 0, disconnect.toByteArray());
        } catch (Exception ignored) {
        }
    }

    static DataInputStream packet(InputStream in) throws Exception {
        DataInputStream d = new DataInputStream(in);
        int length = varInt(d);
        // Frames over 65536 bytes are refused here, whereas the Minecraft protocol allows packet
        // lengths up to 2097151, the most a three-byte VarInt holds.
        if (length <= 0 || length > 65536) throw new IOException("bad length");
        return new DataInputStream(new java.io.ByteArrayInputStream(d.readNBytes(length)));
    }

    static void send(OutputStream out, Cipher enc, int id, byte[] data) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVarInt(body, id);
        body.write(data);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        writeVarInt(frame, body.size());
        body.writeTo(frame);
        byte[] wire = frame.toByteArray();
        out.write(enc == null ? wire : enc.update(wire));
        out.flush();
    }

    static int varInt(InputStream in) throws IOException {
        int value = 0;
        for (int n = 0; n < 5; n++) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            value |= (b & 127) << (7 * n);
            if ((b & 128) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    static String string(InputStream in) throws IOException {
        return new String(in.readNBytes(varInt(in)), StandardCharsets.UTF_8);
    }

    static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & -128) != 0) { out.write(value & 127 | 128); value >>>= 7; }
        out.write(value);
    }

    static void writeBytes(OutputStream out, byte[] b) throws IOException {
        writeVarInt(out, b.length);
        out.write(b);
    }
}
