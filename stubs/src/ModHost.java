// Stands in for modhost.example, the WelmeBex mod feed (ModFeed): /assets/launcher/mods/mods.json is a signed
// envelope {"payload": base64, "signature": base64 Ed25519 of the payload bytes}, signed at start with the feed's
// private key (stubs/feed-private-key.txt, the pair of Bootstrap.FEED_KEY), listing the jars built here:
// welmebex (Fabric) and welmebex_perf (Fabric and Legacy Fabric 1.8.9), one newer than the bundled 1.0.0 each.

import com.sun.net.httpserver.HttpHandler;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class ModHost {
    static final String BASE = "https://modhost.example/assets/launcher/mods/";
    static final String VERSION = "1.1.0";

    /** Builds the jars and the signed feed; the host then serves them as published files. */
    static HttpHandler build() throws Exception {
        List<Object> mods = new ArrayList<>();
        for (String mc : List.of("26.4", "26.3", "26.2", "26.1.2", "1.8.9")) {
            if (!mc.equals("1.8.9")) mods.add(mod("welmebex", "WelmeBex", "welmebex-" + mc, mc, "fabric"));
            mods.add(mod("welmebex_perf", "WelmeBex Perf", "welmebex-perf-" + mc, mc, mc.equals("1.8.9") ? "legacy-fabric" : "fabric"));
        }
        byte[] payload = Stubs.utf8(Stubs.Json.write(Stubs.map("format", 1L, "generation", 1L,
            "issued", System.currentTimeMillis(), "mods", mods)));
        Signature sign = Signature.getInstance("Ed25519");
        sign.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
            Base64.getDecoder().decode(Files.readString(Stubs.dir.resolve("feed-private-key.txt")).trim()))));
        sign.update(payload);
        Stubs.publish(BASE + "mods.json", Stubs.utf8(Stubs.Json.write(Stubs.map("payload",
            Base64.getEncoder().encodeToString(payload), "signature", Base64.getEncoder().encodeToString(sign.sign())))));
        return Stubs::file;
    }

    /** One feed entry for a jar built here: its fabric.mod.json names the entry's id and version. */
    static Map<String, Object> mod(String id, String name, String stem, String mc, String loader) throws Exception {
        byte[] jar = Stubs.zip(Map.of("fabric.mod.json", Stubs.utf8(Stubs.Json.write(Stubs.map(
            "schemaVersion", 1L, "id", id, "version", VERSION, "name", name, "environment", "client")))));
        return Stubs.map("id", id, "name", name, "version", VERSION, "file", stem + ".jar",
            "url", Stubs.publish(BASE + stem + "-" + VERSION + ".jar", jar), "sha256", Stubs.hex("SHA-256", jar),
            "size", (long) jar.length, "mc", List.of(mc), "loader", loader);
    }
}
