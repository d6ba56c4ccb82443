// Stands in for PaperMC's download API (fill.papermc.io/v3/projects/paper/versions/<v>/builds, jars on
// fill-data.papermc.io) and GeyserMC's (download.geysermc.org/v2/projects/{geyser,floodgate}/versions/latest/
// builds/latest and the spigot download). The Paper jar is the stand-in server (PaperServer.java).

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Paper {
    /** Paper versions and their builds (the launcher picks the highest id). */
    static final List<String> VERSIONS = List.of("26.3", "26.2", "1.21.11");
    static final List<Long> BUILDS = List.of(12L, 15L);
    static final Map<String, List<Object>> BUILD_LISTS = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> GEYSER = new LinkedHashMap<>();

    static void build() throws Exception {
        for (String v : VERSIONS) {
            List<Object> builds = new ArrayList<>();
            for (long b : BUILDS) {
                byte[] jar = Stubs.jar("PaperServer", Map.of("paper-version.txt", Stubs.utf8(v + "-" + b)), "PaperServer");
                String sha256 = Stubs.hex("SHA-256", jar), name = "paper-" + v + "-" + b + ".jar";
                builds.add(Stubs.map("id", b, "time", "2025-0" + (b % 9 + 1) + "-01T12:00:00Z", "channel", "STABLE",
                    "commits", List.of(Stubs.map("sha", sha256.substring(0, 40), "time", "2025-01-01T12:00:00Z", "message", "Stand-in build " + b)),
                    "downloads", Stubs.map("server:default", Stubs.map("name", name, "checksums", Stubs.map("sha256", sha256), "size", (long) jar.length,
                        "url", Stubs.publish("https://fill-data.papermc.io/v1/objects/" + sha256 + "/" + name, jar)))));
            }
            BUILD_LISTS.put(v, builds);
        }
        for (String[] g : new String[][] {{"geyser", "Geyser", "Geyser-Spigot"}, {"floodgate", "Floodgate", "floodgate"}}) {
            String version = "2.7.0", yml = "name: " + g[2] + "\nversion: " + version + "-SNAPSHOT\nmain: org.geysermc.stub." + g[1] + "\napi-version: '1.13'\ndescription: " + g[1] + " stand-in\n";
            byte[] jar = Stubs.zip(Map.of("plugin.yml", Stubs.utf8(yml)));
            long build = g[0].equals("geyser") ? 850L : 112L;
            Stubs.publish("https://download.geysermc.org/v2/projects/" + g[0] + "/versions/" + version + "/builds/" + build + "/downloads/spigot", jar);
            GEYSER.put(g[0], Stubs.map("project_id", g[0], "project_name", g[1], "version", version, "build", build, "time", "2025-01-01T12:00:00Z",
                "channel", "default", "promoted", false, "changes", List.of(),
                "downloads", Stubs.map("spigot", Stubs.map("name", g[2] + ".jar", "sha256", Stubs.hex("SHA-256", jar)))));
        }
    }

    static void fill(HttpExchange ex) throws Exception {
        String[] p = ex.getRequestURI().getPath().split("/");
        // /v3/projects/paper/versions/<v>/builds
        if (p.length == 7 && p[1].equals("v3") && p[3].equals("paper") && p[4].equals("versions") && p[6].equals("builds")) {
            List<Object> builds = BUILD_LISTS.get(p[5]);
            if (builds != null) { Stubs.json(ex, 200, builds); return; }
            Stubs.json(ex, 404, Stubs.map("ok", false, "error", "version_not_found", "message", "Version not found: " + p[5]));
            return;
        }
        // Only build lists are answered; the project and version info paths and single-build paths
        // that the real Fill v3 API serves all get this 404 here.
        Stubs.json(ex, 404, Stubs.map("ok", false, "error", "not_found", "message", "Not found"));
    }

    static void geyser(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        // /v2/projects/<project>/versions/latest/builds/latest
        if (p.length == 8 && p[5].equals("latest") && p[7].equals("latest") && GEYSER.containsKey(p[3])) Stubs.json(ex, 200, GEYSER.get(p[3]));
        else Stubs.file(ex);
    }
}
