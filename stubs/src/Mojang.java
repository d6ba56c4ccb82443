// Stands in for Mojang's game downloads: piston-meta.mojang.com (version manifest, version JSONs, asset
// indexes), piston-data.mojang.com (client jars), libraries.minecraft.net and resources.download.minecraft.net.
// The "client jar" is the stand-in game (StandInGame.java): it prints the arguments it was started with.

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mojang {
    /** Versions served, newest first: the current-style ones use "arguments", 1.8.9 "minecraftArguments". */
    static final List<String> VERSIONS = List.of("26.4", "26.3", "26.2", "26.1.2", "1.21.11", "1.8.9");
    static final String META = "https://piston-meta.mojang.com/", LIBS = "https://libraries.minecraft.net/";

    static void build() throws Exception {
        byte[] client = Stubs.jar(null, Map.of(), "net/minecraft/client/main/");
        List<Object> listed = new ArrayList<>();
        for (String v : VERSIONS) {
            boolean legacy = v.equals("1.8.9");
            Map<String, Object> json = legacy ? legacyJson() : modernJson();
            json.put("id", v);
            json.put("type", "release");
            json.put("mainClass", "net.minecraft.client.main.Main");
            json.put("assetIndex", assetIndex(legacy ? "1.8" : "29"));
            json.put("assets", legacy ? "1.8" : "29");
            // The client jar differs per version only by the version file inside it.
            Map<String, byte[]> extra = new LinkedHashMap<>();
            extra.put("version.json", Stubs.utf8("{\"id\":\"" + v + "\",\"name\":\"" + v + "\"}"));
            byte[] jar = Stubs.zip(merge(client, extra));
            String sha1 = Stubs.hex("SHA-1", jar);
            // Only a client download is listed, while real version JSONs also list server and
            // mapping downloads.
            json.put("downloads", Stubs.map("client", Stubs.map("sha1", sha1, "size", (long) jar.length,
                "url", Stubs.publish("https://piston-data.mojang.com/v1/objects/" + sha1 + "/client.jar", jar))));
            json.put("javaVersion", Stubs.map("component", legacy ? "jre-legacy" : "java-runtime-delta", "majorVersion", legacy ? 8L : 21L));
            byte[] bytes = Stubs.utf8(Stubs.Json.write(json));
            String vsha = Stubs.hex("SHA-1", bytes);
            listed.add(Stubs.map("id", v, "type", "release",
                "url", Stubs.publish(META + "v1/packages/" + vsha + "/" + v + ".json", bytes),
                "time", "2025-01-01T00:00:00+00:00", "releaseTime", "2025-01-01T00:00:00+00:00", "sha1", vsha, "complianceLevel", 1L));
        }
        // Only release entries are listed, and latest.snapshot points at the newest release,
        // whereas the real manifest also lists snapshots and older version types.
        Stubs.publish(META + "mc/game/version_manifest_v2.json", Stubs.utf8(Stubs.Json.write(Stubs.map(
            "latest", Stubs.map("release", VERSIONS.get(0), "snapshot", VERSIONS.get(0)), "versions", listed))));
    }

    /** Re-zips the entries of a built jar plus extra ones. */
    static Map<String, byte[]> merge(byte[] jar, Map<String, byte[]> extra) throws Exception {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (var z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (var e = z.getNextEntry(); e != null; e = z.getNextEntry()) out.put(e.getName(), z.readAllBytes());
        }
        out.putAll(extra);
        return out;
    }

    static Map<String, Object> modernJson() throws Exception {
        List<Object> game = new ArrayList<>(List.of("--username", "${auth_player_name}", "--version", "${version_name}",
            "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}",
            "--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
            "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}"));
        game.add(Stubs.map("rules", List.of(Stubs.map("action", "allow", "features", Stubs.map("is_demo_user", true))), "value", "--demo"));
        game.add(Stubs.map("rules", List.of(Stubs.map("action", "allow", "features", Stubs.map("has_custom_resolution", true))),
            "value", List.of("--width", "${resolution_width}", "--height", "${resolution_height}")));
        List<Object> jvm = new ArrayList<>();
        jvm.add(Stubs.map("rules", List.of(Stubs.map("action", "allow", "os", Stubs.map("name", "osx"))), "value", List.of("-XstartOnFirstThread")));
        jvm.add(Stubs.map("rules", List.of(Stubs.map("action", "allow", "os", Stubs.map("name", "windows"))),
            "value", "-XX:HeapDumpPath=MojangTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump"));
        jvm.add(Stubs.map("rules", List.of(Stubs.map("action", "allow", "os", Stubs.map("arch", "x86"))), "value", "-Xss1M"));
        jvm.addAll(List.of("-Djava.library.path=${natives_directory}", "-Djna.tmpdir=${natives_directory}",
            "-Dminecraft.launcher.brand=${launcher_name}", "-Dminecraft.launcher.version=${launcher_version}", "-cp", "${classpath}"));
        List<Object> libs = new ArrayList<>();
        // Only two libraries are listed, far fewer than a real modern version JSON.
        libs.add(library("com.mojang:brigadier:1.3.10", null, Map.of("com/mojang/brigadier/Stub.txt", Stubs.utf8("stand-in library"))));
        libs.add(library("org.lwjgl:lwjgl:3.3.3", null, Map.of("org/lwjgl/Stub.txt", Stubs.utf8("stand-in library"))));
        // Natives as separate rule-gated libraries, one per OS, like current version JSONs.
        for (String[] os : new String[][] {{"linux", "natives-linux", "liblwjgl.so"}, {"windows", "natives-windows", "lwjgl.dll"}, {"osx", "natives-macos", "liblwjgl.dylib"}}) {
            Map<String, Object> lib = library("org.lwjgl:lwjgl:3.3.3:" + os[1], null, Map.of(os[2], Stubs.utf8("stand-in native")));
            lib.put("rules", List.of(Stubs.map("action", "allow", "os", Stubs.map("name", os[0]))));
            libs.add(lib);
        }
        return Stubs.map("arguments", Stubs.map("game", game, "jvm", jvm), "libraries", libs);
    }

    static Map<String, Object> legacyJson() throws Exception {
        List<Object> libs = new ArrayList<>();
        libs.add(library("org.lwjgl.lwjgl:lwjgl:2.9.4-nightly-20150209", null, Map.of("org/lwjgl/Stub.txt", Stubs.utf8("stand-in library"))));
        // LWJGL 2 natives: classifiers per OS plus a "natives" map, extracted without META-INF.
        String name = "org.lwjgl.lwjgl:lwjgl-platform:2.9.4-nightly-20150209";
        Map<String, Object> classifiers = new LinkedHashMap<>();
        for (String[] os : new String[][] {{"natives-linux", "liblwjgl64.so"}, {"natives-windows", "lwjgl64.dll"}, {"natives-osx", "liblwjgl.dylib"}}) {
            byte[] jar = Stubs.zip(Map.of("META-INF/MANIFEST.MF", Stubs.utf8("Manifest-Version: 1.0\r\n\r\n"), os[1], Stubs.utf8("stand-in native")));
            String path = path(name + ":" + os[0]);
            classifiers.put(os[0], Stubs.map("path", path, "sha1", Stubs.hex("SHA-1", jar), "size", (long) jar.length, "url", Stubs.publish(LIBS + path, jar)));
        }
        libs.add(Stubs.map("name", name, "downloads", Stubs.map("classifiers", classifiers),
            "natives", Stubs.map("linux", "natives-linux", "windows", "natives-windows", "osx", "natives-osx"),
            "extract", Stubs.map("exclude", List.of("META-INF/"))));
        return Stubs.map("minecraftArguments", "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} "
            + "--assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token} "
            + "--userProperties ${user_properties} --userType ${user_type}", "libraries", libs);
    }

    /** A library entry with a downloads.artifact; the jar is built from the given entries and published. */
    static Map<String, Object> library(String coordinates, String repo, Map<String, byte[]> entries) throws Exception {
        byte[] jar = Stubs.zip(entries);
        String path = path(coordinates);
        String url = Stubs.publish((repo == null ? LIBS : repo) + path, jar);
        return Stubs.map("name", coordinates, "downloads", Stubs.map("artifact",
            Stubs.map("path", path, "sha1", Stubs.hex("SHA-1", jar), "size", (long) jar.length, "url", url)));
    }

    /** Maven path of group:artifact:version[:classifier]. */
    static String path(String coordinates) {
        String[] p = coordinates.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    /** An asset index with a few objects, each published under its hash. */
    static Map<String, Object> assetIndex(String id) throws Exception {
        Map<String, Object> objects = new LinkedHashMap<>();
        for (String name : List.of("minecraft/lang/en_us.json", "minecraft/sounds/ambient/stub.ogg", "pack.mcmeta")) {
            byte[] b = Stubs.utf8("stand-in asset " + name + " for index " + id);
            String hash = Stubs.hex("SHA-1", b);
            Stubs.publish("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, b);
            objects.put(name, Stubs.map("hash", hash, "size", (long) b.length));
        }
        byte[] index = Stubs.utf8(Stubs.Json.write(Stubs.map("objects", objects)));
        String sha1 = Stubs.hex("SHA-1", index);
        // totalSize here is just the index's own size, while in real version JSONs it is the
        // summed size of all the objects the index lists.
        return Stubs.map("id", id, "sha1", sha1, "size", (long) index.length, "totalSize", (long) index.length,
            "url", Stubs.publish(META + "v1/packages/" + sha1 + "/" + id + ".json", index));
    }
}
