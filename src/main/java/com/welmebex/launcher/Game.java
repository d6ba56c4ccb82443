/*
 * Turns a Minecraft version and loader choice into a ready-to-run java command line, and downloads
 * everything that command needs first. prepare reads the version JSON from the manifest and, for
 * Fabric or Legacy Fabric, a loader profile. It then downloads and checks libraries, extracts
 * natives, fetches the client jar and every asset object, and builds JVM flags, classpath and game
 * arguments whose ${...} placeholders are filled by subst. The fields data and instance set where
 * files go; task, if set before prepare, gets progress updates. run starts the returned list, and
 * forLog and exitHint format the command and its exit code for display.
 */
package com.welmebex.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Builds and starts Mojang-compatible Minecraft commands. */
final class Game {
    /**
     * Index of all versions; versionJson downloads it again on every call.
     */
    static final String MANIFEST =
        "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    /**
     * Download root: libraries, natives/<version>, versions/<version> and assets are all resolved
     * beneath it.
     */
    final Path data;
    /**
     * Game directory: it becomes ${game_directory}, gets a mods folder, and is handed to MacDock
     * and Aot.
     */
    final Path instance;
    /**
     * Optional progress sink; when it is null every progress call is skipped. The asset loop calls
     * it from parallel-stream threads.
     */
    Task task;
    /**
     * Set by prepare once a Fabric profile has been fetched; vanilla runs never write it, so it
     * keeps any earlier value.
     */
    volatile String loaderVersion;

    Game(Path data, Path instance) {
        this.data = data;
        this.instance = instance;
    }

    /**
     * Maps os.name to the names that version rules use: anything containing "win" gives "windows",
     * "mac" gives "osx", and everything else gives "linux".
     */
    static String osName() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";
    }

    static boolean arm() {
        String a = System.getProperty("os.arch").toLowerCase();
        return a.contains("aarch64") || a.contains("arm64");
    }

    /**
     * An empty os object matches every system. A differing name fails, an arch of "x86" never
     * matches, and "arm64" matches only on ARM. Any other arch value matches only on machines that
     * are not ARM.
     */
    static boolean ruleOs(Map<String, Object> os) {
        if (os.isEmpty()) return true;
        if (os.get("name") != null && !osName().equals(os.get("name"))) return false;
        Object arch = os.get("arch");
        if (arch != null) {
            if ("x86".equals(arch)) return false;
            if ("arm64".equals(arch) != arm()) return false;
        }
        return true;
    }

    /**
     * Rules are applied in order and the last matching one decides, starting from "disallowed". A
     * missing or empty list allows the item, and rules with a features key are ignored. Example:
     * [{action allow, os {}}, {action disallow, os {name osx}}] gives false on macOS and true
     * elsewhere.
     */
    static boolean allowed(Object rulesValue) {
        List<Object> rules = Json.arr(rulesValue);
        if (rules.isEmpty()) return true;
        boolean allowed = false;
        for (Object item : rules) {
            Map<String, Object> rule = Json.obj(item);
            if (rule.containsKey("features")) continue;
            if (ruleOs(Json.obj(rule.get("os")))) allowed = "allow".equals(rule.get("action"));
        }
        return allowed;
    }

    static String mavenPath(String coordinates) {
        String[] p = coordinates.split(":");
        String artifact = p[2], ext = "jar";
        String classifier = p.length > 3 ? "-" + p[3] : "";
        if (artifact.contains("@")) {
            ext = artifact.substring(artifact.indexOf('@') + 1);
            artifact = artifact.substring(0, artifact.indexOf('@'));
        }
        return p[0].replace('.', '/') + "/" + p[1] + "/" + artifact + "/" +
            p[1] + "-" + artifact + classifier + "." + ext;
    }

    /**
     * Downloads this OS's native classifier jar for a library and unzips it into
     * natives/<version>, replacing existing files. It returns at once when the natives map has no
     * entry for the current OS.
     */
    void extractNative(Map<String, Object> lib, String version) throws Exception {
        String key = Json.str(Json.obj(lib.get("natives")).get(osName()));
        if (key == null || key.isBlank()) return;
        // Example: "natives-windows-${arch}" on amd64 becomes "natives-windows-64"; any os.arch
        // without "64" gives "32".
        key = key.replace("${arch}", System.getProperty("os.arch").toLowerCase()
            .contains("64") ? "64" : "32");
        Map<String, Object> artifact = Json.obj(Json.obj(Json.obj(lib.get("downloads"))
            .get("classifiers")).get(key));
        final String path; final String url; final String sha1;
        if (!artifact.isEmpty()) {
            path = Json.str(artifact.get("path"));
            url = Json.str(artifact.get("url"));
            sha1 = Json.str(artifact.get("sha1"));
        } else {
            path = mavenPath(Json.str(lib.get("name")) + ":" + key);
            url = Json.str(lib.get("url"), "https://libraries.minecraft.net/") + path;
            sha1 = null;
        }
        Path archive = data.resolve("libraries").resolve(path);
        Net.file(url, archive, "SHA-1", sha1);
        // Absolute and normalized so the startsWith check below compares paths in the same form.
        Path natives = data.resolve("natives").resolve(version).toAbsolutePath().normalize();
        Files.createDirectories(natives);
        List<String> excludes = new ArrayList<>();
        for (Object item : Json.arr(Json.obj(lib.get("extract")).get("exclude")))
            if (item instanceof String s) excludes.add(s);
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                // Backslashes are turned into slashes so entry names written with either separator
                // pass through the same checks.
                String name = e.getName().replace('\\', '/');
                // Entries with absolute names or ".." segments are skipped, and so are entries
                // matching an exclude prefix such as a metadata folder. Anything that still
                // resolves outside the natives folder is dropped.
                if (name.startsWith("/") || Arrays.asList(name.split("/")).contains("..")) continue;
                if (excludes.stream().anyMatch(name::startsWith)) continue;
                Path out = natives.resolve(name).normalize();
                if (!out.startsWith(natives)) continue;
                if (e.isDirectory()) Files.createDirectories(out);
                else {
                    Files.createDirectories(out.getParent());
                    // Files.copy reads z only to the end of the current entry, so the loop can go
                    // on to the next one.
                    Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Finds the version by exact id in the manifest and downloads its own JSON. An unknown id
     * throws IllegalArgumentException.
     */
    Map<String, Object> versionJson(String version) throws Exception {
        Map<String, Object> manifest = Json.obj(Json.parse(Net.get(MANIFEST)));
        for (Object item : Json.arr(manifest.get("versions"))) {
            Map<String, Object> v = Json.obj(item);
            if (version.equals(v.get("id")))
                return Json.obj(Json.parse(Net.get(Json.str(v.get("url")))));
        }
        throw new IllegalArgumentException("Unknown Minecraft version " + version);
    }

    /**
     * Maps the flag to "fabric" or "vanilla", with an empty loader request (choose automatically)
     * and no quick-play server.
     */
    List<String> prepare(String version, boolean fabric, Auth.Account account, int memoryMb)
        throws Exception {
        return prepare(version, fabric ? "fabric" : "vanilla", "", account, memoryMb, null);
    }

    /**
     * Here true always means regular Fabric; Legacy Fabric can only be chosen through the string
     * overload.
     */
    List<String> prepare(String version, boolean fabric, String requestedLoader,
        Auth.Account account, int memoryMb, String quickPlayServer) throws Exception {
        return prepare(version, fabric ? "fabric" : "vanilla", requestedLoader, account,
            memoryMb, quickPlayServer);
    }

    /**
     * Runs in this order: validate the loader, fetch metadata, libraries, client jar, assets,
     * placeholder values, then the command. It returns the command without starting it. It throws
     * for an unknown loader, for Legacy Fabric with any version other than 1.8.9, and for a
     * version the loader does not support.
     */
    List<String> prepare(String version, String loader, String requestedLoader,
        Auth.Account account, int memoryMb, String quickPlayServer) throws Exception {
        boolean legacyFabric = "legacy-fabric".equals(loader);
        boolean fabric = legacyFabric || "fabric".equals(loader);
        if (!fabric && !"vanilla".equals(loader))
            throw new IllegalArgumentException("Unknown mod loader " + loader);
        if (legacyFabric && !"1.8.9".equals(version))
            throw new IllegalArgumentException("Legacy Fabric is only available for Minecraft 1.8.9");
        Map<String, Object> versionJson = versionJson(version);
        Map<String, Object> fabricJson = null;
        if (fabric) {
            String loaderMeta = legacyFabric
                ? "https://meta.legacyfabric.net/v2/versions/loader/"
                : "https://meta.fabricmc.net/v2/versions/loader/";
            List<Object> loaders = Json.arr(Json.parse(Net.get(loaderMeta + version)));
            if (loaders.isEmpty())
                throw new IllegalStateException((legacyFabric ? "Legacy Fabric" : "Fabric") +
                    " does not support " + version);
            String loaderVersion = requestedLoader;
            // A blank request picks the first loader marked stable, or else the first loader
            // listed.
            if (loaderVersion == null || loaderVersion.isBlank()) {
                for (Object item : loaders) {
                    Map<String, Object> loaderInfo = Json.obj(Json.obj(item).get("loader"));
                    if (Boolean.TRUE.equals(loaderInfo.get("stable"))) {
                        loaderVersion = Json.str(loaderInfo.get("version"));
                        break;
                    }
                }
                if (loaderVersion == null || loaderVersion.isBlank())
                    loaderVersion = Json.str(Json.obj(Json.obj(loaders.get(0)).get("loader"))
                        .get("version"));
            }
            fabricJson = Json.obj(Json.parse(Net.get(loaderMeta + version + "/" +
                loaderVersion + "/profile/json")));
            this.loaderVersion = loaderVersion;
        }

        // Keys leave out the version, so the Fabric profile, read second, replaces a vanilla
        // library with the same group, name and classifier but keeps its first position. Example:
        // asm 9.3 from vanilla and asm 9.6 from Fabric leave only 9.6, at the place where 9.3 was.
        LinkedHashMap<String, Path> libs = new LinkedHashMap<>();
        for (Map<String, Object> source : fabricJson == null ? List.of(versionJson)
            : List.of(versionJson, fabricJson)) {
            for (Object rawLibrary : Json.arr(source.get("libraries"))) {
                Map<String, Object> lib = Json.obj(rawLibrary);
                if (!allowed(lib.get("rules"))) continue;
                String coordinates = Json.str(lib.get("name"));
                String[] pc = coordinates.split(":");
                // Example: "org.lwjgl:lwjgl:3.3.1:natives-linux" gives the key
                // "org.lwjgl:lwjgl:natives-linux".
                String artifactKey = pc[0] + ":" + pc[1] + (pc.length > 3 ? ":" + pc[3] : "");
                Map<String, Object> downloads = Json.obj(lib.get("downloads"));
                Map<String, Object> artifact = Json.obj(downloads.get("artifact"));
                // A native-only library without a main artifact (LWJGL 2 on Legacy Fabric and on
                // vanilla before 1.13) is extracted but never put on the classpath.
                if (artifact.isEmpty() &&
                    (!Json.obj(downloads.get("classifiers")).isEmpty() ||
                     !Json.obj(lib.get("natives")).isEmpty())) {
                    extractNative(lib, version);
                    continue;
                }

                final String path; final String url; final String sha1;
                if (!artifact.isEmpty()) {
                    path = Json.str(artifact.get("path"));
                    url = Json.str(artifact.get("url"));
                    sha1 = Json.str(artifact.get("sha1"));
                } else {
                    path = mavenPath(coordinates);
                    url = Json.str(lib.get("url"), "https://libraries.minecraft.net/") + path;
                    sha1 = Json.str(lib.get("sha1"));
                }
                Path file = data.resolve("libraries").resolve(path);
                // Each library reports the same fixed fraction, 0.1.
                if (task != null) task.step("Libraries", 0.1);
                Net.file(url, file, "SHA-1", sha1);
                // Every library goes through extraction. It returns early unless the library lists
                // natives for this OS.
                extractNative(lib, version);
                libs.put(artifactKey, file);
            }
        }

        // The client jar goes in last under the key "client", so it ends the classpath.
        Map<String, Object> client = Json.obj(Json.obj(versionJson.get("downloads")).get("client"));
        Path jar = data.resolve("versions").resolve(version).resolve(version + ".jar");
        Net.file(Json.str(client.get("url")), jar, "SHA-1", Json.str(client.get("sha1")));
        libs.put("client", jar);

        Map<String, Object> assetInfo = Json.obj(versionJson.get("assetIndex"));
        String assetId = Json.str(assetInfo.get("id"));
        Path assetIndexFile = data.resolve("assets/indexes").resolve(assetId + ".json");
        Net.file(Json.str(assetInfo.get("url")), assetIndexFile, "SHA-1",
            Json.str(assetInfo.get("sha1")));
        // The index is downloaded and checked against its SHA-1 first, then read back from disk.
        Map<String, Object> objects = Json.obj(Json.obj(Json.parse(
            Files.readString(assetIndexFile))).get("objects"));
        AtomicInteger done = new AtomicInteger();
        int total = objects.size();
        if (task != null) task.step("Checking game assets", 0.3);
        // The counter goes up before each download, so it counts started objects, not finished
        // ones. Every 50th object reports 0.3 plus up to 0.65: with 4000 objects, n=2000 gives
        // 0.625. A failure is wrapped so it can leave the lambda, and it ends prepare.
        objects.values().parallelStream().forEach(value -> {
            try {
                int n = done.incrementAndGet();
                if (task != null && n % 50 == 0)
                    task.step("Game assets " + n + "/" + total, 0.3 + 0.65 * n / total);
                String hash = Json.str(Json.obj(value).get("hash"));
                // Objects are stored under the first two characters of their hash, and the hash is
                // also the checksum.
                Net.file("https://resources.download.minecraft.net/" + hash.substring(0, 2) +
                    "/" + hash, data.resolve("assets/objects").resolve(hash.substring(0, 2))
                    .resolve(hash), "SHA-1", hash);
            } catch (Exception e) { throw new RuntimeException(e); }
        });

        // Placeholders missing from this map stay in the arguments as literal ${...} text.
        Map<String, String> vars = new HashMap<>();
        vars.put("auth_player_name", account.name());
        vars.put("auth_uuid", account.uuid());
        vars.put("auth_access_token", account.accessToken());
        // A missing or blank xuid becomes "0".
        vars.put("auth_xuid", account.xuid() == null || account.xuid().isBlank()
            ? "0" : account.xuid());
        vars.put("clientid", "0");
        vars.put("user_type", account.userType());
        vars.put("user_properties", "{}");
        vars.put("version_name", version);
        vars.put("version_type", "release");
        vars.put("game_directory", instance.toString());
        vars.put("assets_root", data.resolve("assets").toString());
        vars.put("assets_index_name", assetId);
        vars.put("natives_directory", data.resolve("natives").resolve(version).toString());
        vars.put("launcher_name", "WelmeBex");
        vars.put("launcher_version", "0.15.87");
        // Built from the libraries in insertion order, with the client jar last.
        vars.put("classpath", String.join(System.getProperty("path.separator"),
            libs.values().stream().map(Path::toString).toList()));
        vars.put("classpath_separator", System.getProperty("path.separator"));
        vars.put("library_directory", data.resolve("libraries").toString());

        List<Map<String, Object>> specs = fabricJson == null
            ? List.of(versionJson) : List.of(versionJson, fabricJson);
        // The old single-string argument format is used only when no spec has a non-empty
        // arguments.game list and minecraftArguments exists, taken from the version first and then
        // from the Fabric profile.
        String legacy = Json.str(versionJson.get("minecraftArguments"));
        if (legacy == null && fabricJson != null)
            legacy = Json.str(fabricJson.get("minecraftArguments"));
        boolean legacyCommand = specs.stream().noneMatch(s -> !Json.arr(Json.obj(
            s.get("arguments")).get("game")).isEmpty()) && legacy != null && !legacy.isBlank();

        List<String> command = new ArrayList<>();
        // Starts the game with the same Java runtime that runs the launcher.
        command.add(Path.of(System.getProperty("java.home"), "bin",
            osName().equals("windows") ? "java.exe" : "java").toString());
        command.add("-Xmx" + memoryMb + "m");
        // Only plain-string JVM arguments are gathered, so Gc can see collector or Base64 options
        // chosen by the version or loader.
        List<String> extraJvm = new ArrayList<>();
        for (Map<String, Object> source : fabricJson == null ? List.of(versionJson)
            : List.of(versionJson, fabricJson)) {
            for (Object item : Json.arr(Json.obj(source.get("arguments")).get("jvm"))) {
                if (item instanceof String s) extraJvm.add(s);
            }
        }
        List<String> gcFlags = Gc.flags(memoryMb, legacyFabric, extraJvm);
        command.addAll(gcFlags);
        command.addAll(Gc.base64Workaround(extraJvm));
        if (osName().equals("osx")) {
            command.add("-Dapple.awt.UIElement=false");
            command.add("-Xdock:name=Minecraft");
            Path dockIcon = MacDock.gameIcon(instance, libs.values());
            if (dockIcon != null)
                command.add("-Xdock:icon=" + dockIcon.toAbsolutePath());
        }
        command.addAll(Aot.flags(instance, version, legacyFabric,
            vars.get("classpath"), gcFlags));
        if (osName().equals("osx") && !legacyFabric)
            command.add("-XstartOnFirstThread");
        // The natives folder is always created. Only Legacy Fabric gets an explicit library path;
        // other launches get it only from a JVM argument that uses ${natives_directory}.
        Path nativesDir = data.resolve("natives").resolve(version);
        Files.createDirectories(nativesDir);
        if (legacyFabric)
            command.add("-Djava.library.path=" + nativesDir.toAbsolutePath());
        if (legacyCommand) {
            for (Map<String, Object> spec : specs) {
                for (Object item : Json.arr(Json.obj(spec.get("arguments")).get("jvm"))) {
                    if (item instanceof String s) command.add(subst(s, vars));
                    else {
                        Map<String, Object> rule = Json.obj(item);
                        if (!allowed(rule.get("rules"))) continue;
                        Object value = rule.get("value");
                        if (value instanceof String s) command.add(subst(s, vars));
                        else for (String s : (List<String>) (List) Json.arr(value))
                            command.add(subst(s, vars));
                    }
                }
            }
            // The classpath is added by hand only when the version JSON has no arguments.jvm list.
            if (Json.obj(versionJson.get("arguments")).get("jvm") == null) {
                command.add("-cp");
                command.add(vars.get("classpath"));
            }
            // The Fabric main class wins, falling back to the version's main class.
            command.add(Json.str((fabricJson == null ? versionJson : fabricJson).get("mainClass"),
                Json.str(versionJson.get("mainClass"))));
            // Each whitespace-separated token is substituted on its own, so a value with spaces
            // such as a path stays a single argument.
            for (String s : legacy.trim().split("\\s+")) command.add(subst(s, vars));
        } else {
            // The modern order is JVM arguments (version first, then Fabric), then the main class,
            // then game arguments. Placing the main class before the game section keeps every
            // later argument going to the game.
            for (String section : List.of("jvm", "game")) {
                if (section.equals("game"))
                    command.add(Json.str((fabricJson == null ? versionJson : fabricJson)
                        .get("mainClass"), Json.str(versionJson.get("mainClass"))));
                for (Map<String, Object> spec : specs) {
                    for (Object item : Json.arr(Json.obj(spec.get("arguments")).get(section))) {
                        if (item instanceof String s) command.add(subst(s, vars));
                        else {
                            Map<String, Object> rule = Json.obj(item);
                            if (!allowed(rule.get("rules"))) continue;
                            Object value = rule.get("value");
                            if (value instanceof String s) command.add(subst(s, vars));
                            else for (String s : (List<String>) (List) Json.arr(value))
                                command.add(subst(s, vars));
                        }
                    }
                }
                if (section.equals("jvm") &&
                    Json.obj(versionJson.get("arguments")).get("jvm") == null) {
                    command.add("-cp");
                    command.add(vars.get("classpath"));
                }
            }
        }
        // Quick play is only added to commands in the modern argument format.
        if (!legacyCommand && quickPlayServer != null && !quickPlayServer.isBlank()) {
            command.add("--quickPlayMultiplayer");
            command.add(quickPlayServer);
        }
        Files.createDirectories(instance.resolve("mods"));
        return command;
    }

    /**
     * Puts one argument per line, indented, and replaces the value after --accessToken. Example:
     * [java, --accessToken, abc] gives "java\n  --accessToken\n  <hidden>".
     */
    static String forLog(List<String> command) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < command.size(); i++) {
            String value = command.get(i);
            if (i > 0 && "--accessToken".equals(command.get(i - 1))) value = "<hidden>";
            sb.append(i == 0 ? "" : "\n  ").append(value);
        }
        return sb.toString();
    }

    /**
     * Negative cases are Windows status codes read as signed 32-bit ints; any other code becomes
     * "Exit code N.".
     */
    static String exitHint(int code) {
        return switch (code) {
            case 1 -> "Java stopped with an error before Minecraft started.";
            // 0xC0000135
            case -1073741515 -> "Windows could not find a DLL the game needs (0xC0000135).";
            // 0xC000007B
            case -1073741701 -> "Windows could not load the game (0xC000007B, 32/64-bit mix-up).";
            // 0xC0000005
            case -1073741819 -> "The game crashed while starting (access violation, 0xC0000005). " +
                "A graphics driver update often helps.";
            // 0xC000013A (Ctrl+C or closed window)
            case -1073741510 -> "The game was closed while starting (0xC000013A).";
            // 0xC0000409 (stack buffer overrun)
            case -1073740791 -> "The game stopped itself while starting (0xC0000409).";
            default -> "Exit code " + code + ".";
        };
    }

    /**
     * Replaces each ${key} literally and leaves unknown placeholders as they are. Example:
     * "${version_name}-x" with version_name 1.20.1 gives "1.20.1-x".
     */
    static String subst(String value, Map<String, String> vars) {
        for (var e : vars.entrySet())
            value = value.replace("${" + e.getKey() + "}", e.getValue());
        return value;
    }

    /**
     * The child inherits the launcher's standard streams, and dir becomes its working directory.
     */
    static Process run(List<String> command, Path dir) throws Exception {
        return new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
    }
}
