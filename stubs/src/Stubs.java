// Stand-ins for the launcher's outside hosts: the entry point. An HTTP CONNECT proxy on 127.0.0.1 hands
// each tunnel to one in-process HTTPS server (the stand-ins' own certificate) that answers by Host header.
// Shared helpers (JSON, zips, hashes, published files) live here; each host group has its own file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    /** Host name -> its stand-in. One line per host; stubs/run's SAN list must name the same hosts. */
    static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();

    /** A stand-in host: answers one request (status, headers, body). */
    interface Host { void handle(HttpExchange ex) throws Exception; }
    /** Files built at start, by full https URL (jars, zips, JSONs, PNGs). */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    static Path dir, files;

    public static void main(String[] args) throws Exception {
        dir = Path.of(System.getProperty("stubs.dir", "stubs")).toAbsolutePath();
        files = dir.resolve("target/files");
        int port = Integer.parseInt(System.getenv().getOrDefault("STUBS_PORT", "18443"));
        Map<String, Object> catalog = Json.obj(Json.parse(Files.readString(dir.resolve("catalog.json"))));

        // Build every file first, so hosts only answer once their data exists.
        Mojang.build();
        Fabric.build();
        Sessions.build();
        Modrinth.build(catalog);
        Paper.build();

        HOSTS.put("piston-meta.mojang.com", Stubs::file);
        HOSTS.put("piston-data.mojang.com", Stubs::file);
        HOSTS.put("libraries.minecraft.net", Stubs::file);
        HOSTS.put("resources.download.minecraft.net", Stubs::file);
        HOSTS.put("meta.fabricmc.net", Fabric::meta);
        HOSTS.put("meta.legacyfabric.net", Fabric::meta);
        HOSTS.put("maven.fabricmc.net", Stubs::file);
        HOSTS.put("maven.legacyfabric.net", Stubs::file);
        HOSTS.put("login.microsoftonline.com", Microsoft::login);
        HOSTS.put("user.auth.xboxlive.com", Microsoft::xbl);
        HOSTS.put("xsts.auth.xboxlive.com", Microsoft::xsts);
        HOSTS.put("api.minecraftservices.com", Microsoft::services);
        HOSTS.put("api.mojang.com", Sessions::api);
        HOSTS.put("sessionserver.mojang.com", Sessions::session);
        HOSTS.put("textures.minecraft.net", Stubs::file);
        HOSTS.put("api.modrinth.com", Modrinth::api);
        HOSTS.put("cdn.modrinth.com", Stubs::file);
        HOSTS.put("fill.papermc.io", Paper::fill);
        HOSTS.put("fill-data.papermc.io", Stubs::file);
        HOSTS.put("download.geysermc.org", Paper::geyser);
        HOSTS.put("launcher.example", Service::handle);
        HOSTS.put("crash-share.example", CrashShare::handle);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", Stubs::dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        int tlsPort = https.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(port, 64, InetAddress.getLoopbackAddress());
        System.out.println("stubs ready: proxy 127.0.0.1:" + port);
        System.out.flush();
        while (true) {
            Socket client = proxy.accept();
            Thread t = new Thread(() -> tunnel(client, tlsPort), "tunnel");
            t.setDaemon(true);
            t.start();
        }
    }

    static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("target/stubs-key.p12"))) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Answers "CONNECT host:443" with 200, then pipes the socket to the HTTPS server. Anything else is refused. */
    static void tunnel(Socket client, int tlsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
                if (n > 16384) return;
            }
            String line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            OutputStream out = client.getOutputStream();
            String[] parts = line.split(" ");
            if (parts.length < 2 || !parts[0].equals("CONNECT") || !parts[1].endsWith(":443")) {
                out.write("HTTP/1.1 405 Only CONNECT host:443 is served\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), tlsPort)) {
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread up = new Thread(() -> pipe(client, server), "pipe");
                up.setDaemon(true);
                up.start();
                pipe(server, client);
                up.join();
            }
        } catch (Exception ignored) {
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    static void dispatch(HttpExchange ex) {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            Host h = HOSTS.get(host);
            if (h == null) send(ex, 502, "text/plain", ("No stand-in for " + host).getBytes(StandardCharsets.UTF_8));
            else h.handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
    }

    // ---- answering ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || status == 204 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, int status, Object value) throws Exception {
        send(ex, status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static String body(HttpExchange ex) throws Exception {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Query parameters, decoded. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Form body (application/x-www-form-urlencoded), decoded. */
    static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Serves a published file by its URL; 404 otherwise. */
    static void file(HttpExchange ex) throws Exception {
        String url = "https://" + ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ex.getRequestURI().getRawPath();
        byte[] b = FILES.get(url);
        if (b == null) { send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
        String type = url.endsWith(".json") ? "application/json" : url.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, b);
    }

    // ---- building files ----

    /** Registers bytes under an https URL and writes them to target/files/<host>/<path>. Returns the URL. */
    static String publish(String url, byte[] bytes) throws Exception {
        FILES.put(url, bytes);
        Path p = files.resolve(url.substring("https://".length()));
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
        return url;
    }

    static String hex(String algorithm, byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** An ordered map from key, value pairs (keeps JSON output in the order written). */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** A zip (or jar) of the given entries, in order. */
    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (var e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0);
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A runnable jar holding the compiled stand-in classes whose names start with one of the prefixes. */
    static byte[] jar(String mainClass, Map<String, byte[]> extra, String... classPrefixes) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/MANIFEST.MF", utf8("Manifest-Version: 1.0\r\n" + (mainClass == null ? "" : "Main-Class: " + mainClass + "\r\n") + "\r\n"));
        Path classes = Path.of(Stubs.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Path> all;
        try (var walk = Files.walk(classes)) { all = walk.filter(Files::isRegularFile).sorted().toList(); }
        for (Path p : all) {
            String name = classes.relativize(p).toString().replace('\\', '/');
            for (String prefix : classPrefixes) if (name.startsWith(prefix)) entries.put(name, Files.readAllBytes(p));
        }
        entries.putAll(extra);
        return zip(entries);
    }

    // ---- a small JSON reader/writer (maps, lists, strings, numbers as Long/Double, booleans, null) ----

    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        @SuppressWarnings("unchecked") static Map<String, Object> obj(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>(); }
        @SuppressWarnings("unchecked") static List<Object> arr(Object o) { return o instanceof List<?> l ? (List<Object>) l : new ArrayList<>(); }
        static String str(Object o, String fallback) { return o instanceof String s ? s : fallback; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("Trailing JSON at " + p.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws(); i++; // ':'
                    m.put(k, value());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (var e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(b, l.get(k)); }
                b.append(']');
            } else b.append(v);
        }
    }
}
