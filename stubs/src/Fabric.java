// Stands in for meta.fabricmc.net and meta.legacyfabric.net (/v2/versions/loader/<mc> and
// /v2/versions/loader/<mc>/<loader>/profile/json) and the maven hosts their profiles name
// (maven.fabricmc.net, maven.legacyfabric.net), which serve the stand-in loader (StandInLoader.java).

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Fabric {
    /** Loader versions, newest first; the newest is a beta so the "first stable" choice matters. */
    static final List<String> LOADERS = List.of("0.17.0-beta.1", "0.16.14", "0.16.10");
    static final String MAIN = "net.fabricmc.loader.impl.launch.knot.KnotClient";
    static final Map<String, String> MAVEN = Map.of("meta.fabricmc.net", "https://maven.fabricmc.net/",
        "meta.legacyfabric.net", "https://maven.legacyfabric.net/");

    static void build() throws Exception {
        byte[] loader = Stubs.jar(null, Map.of(), "net/fabricmc/loader/");
        for (String maven : MAVEN.values()) {
            for (String v : LOADERS) Stubs.publish(maven + Mojang.path("net.fabricmc:fabric-loader:" + v), loader);
            Stubs.publish(maven + Mojang.path("net.fabricmc:sponge-mixin:0.15.5+mixin.0.8.7"), Stubs.zip(Map.of("org/spongepowered/Stub.txt", Stubs.utf8("stand-in mixin"))));
            for (String mc : Mojang.VERSIONS)
                Stubs.publish(maven + Mojang.path("net.fabricmc:intermediary:" + mc), Stubs.zip(Map.of("mappings/mappings.tiny", Stubs.utf8("stand-in intermediary " + mc))));
        }
    }

    /** Fabric serves every current-style version; Legacy Fabric only 1.8.9. Others get an empty list. */
    static boolean serves(String host, String mc) {
        return Mojang.VERSIONS.contains(mc) && mc.equals("1.8.9") == host.equals("meta.legacyfabric.net");
    }

    static void meta(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String[] p = ex.getRequestURI().getPath().split("/");
        // /v2/versions/loader/<mc>[/<loader>/profile/json]
        if (p.length < 5 || !p[1].equals("v2") || !p[2].equals("versions") || !p[3].equals("loader")) { Stubs.json(ex, 404, Stubs.map("error", "Not found")); return; }
        String mc = p[4];
        if (p.length == 5) {
            List<Object> out = new ArrayList<>();
            if (serves(host, mc)) for (String v : LOADERS)
                out.add(Stubs.map("loader", Stubs.map("separator", "+", "build", 0L, "maven", "net.fabricmc:fabric-loader:" + v, "version", v, "stable", !v.contains("beta")),
                    "intermediary", Stubs.map("maven", "net.fabricmc:intermediary:" + mc, "version", mc, "stable", true)));
            Stubs.json(ex, 200, out);
            return;
        }
        if (p.length == 8 && p[6].equals("profile") && p[7].equals("json") && serves(host, mc) && LOADERS.contains(p[5])) {
            String maven = MAVEN.get(host);
            List<Object> libs = new ArrayList<>();
            // The profile lists only the mixin, intermediary and loader jars, whereas the real
            // Fabric meta profile also lists the ASM libraries the loader runs on.
            for (String c : List.of("net.fabricmc:sponge-mixin:0.15.5+mixin.0.8.7", "net.fabricmc:intermediary:" + mc, "net.fabricmc:fabric-loader:" + p[5])) {
                byte[] jar = Stubs.FILES.get(maven + Mojang.path(c));
                libs.add(Stubs.map("name", c, "url", maven, "sha1", Stubs.hex("SHA-1", jar), "size", (long) jar.length));
            }
            Stubs.json(ex, 200, Stubs.map("id", "fabric-loader-" + p[5] + "-" + mc, "inheritsFrom", mc,
                "releaseTime", "2025-01-01T00:00:00+0000", "time", "2025-01-01T00:00:00+0000", "type", "release", "mainClass", MAIN,
                "arguments", Stubs.map("game", List.of(), "jvm", List.of("-DFabricMcEmu= net.minecraft.client.main.Main ")), "libraries", libs));
            return;
        }
        Stubs.json(ex, 400, Stubs.map("error", "no loader " + (p.length > 5 ? p[5] : "") + " for " + mc));
    }
}
