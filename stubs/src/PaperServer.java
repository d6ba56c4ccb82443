// Stands in for the Paper server jar (served by Paper.java): prints Paper-like start lines and
// 'Done (1.234s)! For help, type "help"', reads console commands from stdin and keeps ops.json and
// banned-players.json the way Paper does. "join <name>" / "leave <name>" are stand-in extras that print
// the join/leave lines a connecting player would cause. Add commands to COMMANDS.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PaperServer {
    static final Map<String, Consumer<String[]>> COMMANDS = new LinkedHashMap<>();
    static final Set<String> online = new LinkedHashSet<>();
    static String version = "unknown";

    public static void main(String[] args) throws Exception {
        long t0 = System.nanoTime();
        try (var in = PaperServer.class.getResourceAsStream("/paper-version.txt")) { if (in != null) version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
        String mc = version.replaceFirst("-\\d+$", "");
        String port = "25565";
        Path props = Path.of("server.properties");
        if (Files.exists(props)) for (String l : Files.readAllLines(props)) if (l.startsWith("server-port=")) port = l.substring(12).trim();
        log("Starting minecraft server version " + mc);
        log("Loading properties");
        log("This server is running Paper version " + version + " (MC: " + mc + ") (Implementing API version " + mc + "-R0.1-SNAPSHOT)");
        log("Server Ping Player Sample Count: 12");
        log("Using 4 threads for Netty based IO");
        log("Default game type: SURVIVAL");
        log("Generating keypair");
        log("Starting Minecraft server on *:" + port);
        List<String[]> plugins = plugins();
        log("[PluginInitializerManager] Initializing plugins...");
        log("[PluginInitializerManager] Initialized " + plugins.size() + " plugins");
        for (String[] p : plugins) log("[" + p[0] + "] Loading server plugin " + p[0] + " v" + p[1]);
        log("Preparing level \"world\"");
        Files.createDirectories(Path.of("world"));
        log("Preparing start region for dimension minecraft:overworld");
        for (String[] p : plugins) log("[" + p[0] + "] Enabling " + p[0] + " v" + p[1]);
        log(String.format("Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - t0) / 1e9));

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty()) continue;
            Consumer<String[]> c = COMMANDS.get(a[0].replaceFirst("^/", "").toLowerCase());
            if (c == null) log("Unknown or incomplete command, see below for error");
            else c.accept(a);
        }
        // A real server keeps running without a console; so does this one.
        Thread.sleep(Long.MAX_VALUE);
    }

    static {
        COMMANDS.put("help", a -> log("Commands: " + String.join(", ", COMMANDS.keySet())));
        COMMANDS.put("list", a -> log("There are " + online.size() + " of a max of 20 players online: " + String.join(", ", online)));
        COMMANDS.put("op", a -> need(a, 2, () -> edit("ops.json", a[1], true, ordered("level", 4L, "bypassesPlayerLimit", false),
            "Made " + a[1] + " a server operator", "Nothing changed. The player already is an operator")));
        COMMANDS.put("deop", a -> need(a, 2, () -> edit("ops.json", a[1], false, null,
            "Made " + a[1] + " no longer a server operator", "Nothing changed. The player is not an operator")));
        COMMANDS.put("ban", a -> need(a, 2, () -> {
            String reason = a.length > 2 ? String.join(" ", List.of(a).subList(2, a.length)) : "Banned by an operator.";
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("created", ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")));
            extra.put("source", "Server");
            extra.put("expires", "forever");
            extra.put("reason", reason);
            if (edit("banned-players.json", a[1], true, extra, "Banned " + a[1] + ": " + reason, "Nothing changed. The player is already banned")
                && online.remove(a[1])) log(a[1] + " left the game");
        }));
        COMMANDS.put("pardon", a -> need(a, 2, () -> edit("banned-players.json", a[1], false, null, "Unbanned " + a[1], "Nothing changed. The player isn't banned")));
        COMMANDS.put("kick", a -> need(a, 2, () -> {
            if (!online.remove(a[1])) { log("No player was found"); return; }
            log("Kicked " + a[1] + ": " + (a.length > 2 ? String.join(" ", List.of(a).subList(2, a.length)) : "Kicked by an operator"));
            log(a[1] + " left the game");
        }));
        COMMANDS.put("gamemode", a -> need(a, 3, () -> {
            if (!online.contains(a[2])) { log("No player was found"); return; }
            log("Set " + a[2] + "'s game mode to " + a[1].substring(0, 1).toUpperCase() + a[1].substring(1).toLowerCase() + " Mode");
        }));
        COMMANDS.put("join", a -> need(a, 2, () -> { if (online.add(a[1])) log(a[1] + " joined the game"); }));
        COMMANDS.put("leave", a -> need(a, 2, () -> { if (online.remove(a[1])) log(a[1] + " left the game"); }));
        COMMANDS.put("stop", a -> {
            log("Stopping the server");
            log("Stopping server");
            for (String p : new ArrayList<>(online)) log(p + " left the game");
            log("Saving players");
            log("Saving worlds");
            log("Saving chunks for level 'ServerLevel[world]'/minecraft:overworld");
            log("ThreadedAnvilChunkStorage (world): All chunks are saved");
            log("All dimensions are saved");
            System.exit(0);
        });
    }

    interface Action { void run() throws Exception; }

    static Map<String, Object> ordered(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static boolean need(String[] a, int n, Action action) {
        if (a.length < n) { log("Unknown or incomplete command, see below for error"); return false; }
        try { action.run(); } catch (Exception e) { log("An unexpected error occurred trying to execute that command: " + e); }
        return true;
    }

    static void log(String line) {
        System.out.println("[" + java.time.LocalTime.now().withNano(0) + " INFO]: " + line);
        System.out.flush();
    }

    /** Name and version of each plugin jar's plugin.yml, read with plain zip access. */
    static List<String[]> plugins() throws Exception {
        List<String[]> out = new ArrayList<>();
        Path dir = Path.of("plugins");
        if (!Files.isDirectory(dir)) return out;
        try (var files = Files.list(dir)) {
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (var zip = new java.util.zip.ZipFile(jar.toFile())) {
                    var e = zip.getEntry("plugin.yml");
                    if (e == null) continue;
                    String yml = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    out.add(new String[] {field(yml, "name"), field(yml, "version")});
                }
            }
        }
        return out;
    }

    static String field(String yml, String key) {
        Matcher m = Pattern.compile("(?m)^" + key + ":\\s*['\"]?([^'\"\\r\\n]*)").matcher(yml);
        return m.find() ? m.group(1).trim() : "?";
    }

    /** Adds or removes a player in a Paper list file ([{uuid, name, ...}]). Returns whether it changed. */
    static boolean edit(String file, String name, boolean add, Map<String, Object> extra, String done, String unchanged) throws Exception {
        Path p = Path.of(file);
        String text = Files.exists(p) ? Files.readString(p) : "[]";
        // One entry per player: the objects are split and rebuilt, the shape written is Paper's.
        List<String> entries = new ArrayList<>();
        Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(text);
        while (m.find()) entries.add(m.group());
        boolean present = entries.stream().anyMatch(e -> e.matches("(?si).*\"name\"\\s*:\\s*\"" + Pattern.quote(name) + "\".*"));
        if (present == add) { log(unchanged); return false; }
        if (add) {
            StringBuilder b = new StringBuilder("{\n    \"uuid\": \"" + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) + "\",\n    \"name\": \"" + name + "\"");
            for (var e : extra.entrySet())
                b.append(",\n    \"").append(e.getKey()).append("\": ").append(e.getValue() instanceof String s ? "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : e.getValue());
            entries.add(b.append("\n  }").toString());
        } else entries.removeIf(e -> e.matches("(?si).*\"name\"\\s*:\\s*\"" + Pattern.quote(name) + "\".*"));
        Files.writeString(p, entries.isEmpty() ? "[]" : "[\n  " + String.join(",\n  ", entries) + "\n]");
        log(done);
        return true;
    }
}
