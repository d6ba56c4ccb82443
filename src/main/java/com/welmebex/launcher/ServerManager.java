/*
 * Manages local Paper Minecraft server instances, each kept in its own directory under
 * home/servers, with their configs stored as one JSON array in servers.json. start() moves an
 * instance to STARTING while holding the manager lock. launch() then fetches and caches the Paper
 * jar, copies it into the server directory, builds the command through ServerSandbox and spawns
 * the process. A daemon log thread reads the output to keep logs, RUNNING state and online players
 * up to date. The state string on each ActiveServer (STOPPED, STARTING, RUNNING, STOPPING)
 * coordinates start, stop, restart and delete across request, log, killer and restart threads.
 * Player, ban and plugin helpers send console commands, read the server's JSON files or call the
 * Modrinth API.
 */
package com.welmebex.launcher;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

final class ServerManager {
    /**
     * Persisted settings of one server; list() rebuilds these from servers.json, filling defaults
     * for missing fields.
     */
    record ServerConfig(String id, String name, String version, int port, int ram, String sandbox, long created) {
        /**
         * A LinkedHashMap keeps insertion order, so save() writes the fields in this fixed order
         * and listState() returns them the same way.
         */
        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("version", version);
            m.put("port", port);
            m.put("ram", ram);
            m.put("sandbox", sandbox);
            m.put("created", created);
            return m;
        }
    }

    /**
     * Runtime state for one server id. It lives in the active map and is reused across runs, and
     * start() clears its logs and players for each new run.
     */
    static class ActiveServer {
        final ServerConfig config;
        /**
         * The log and killer threads compare this by identity with the process they watch, so a
         * thread from an earlier run leaves a newer run alone.
         */
        Process process;
        BufferedWriter stdin;
        /**
         * Volatile because the log, killer and restart threads write it while request threads read
         * it.
         */
        volatile String state = "STOPPED";
        volatile long startedAt;
        /**
         * Copy-on-write so getLogs() can copy the list while the log thread appends; the log
         * thread keeps at most 2500 lines.
         */
        final List<String> logs = new CopyOnWriteArrayList<>();
        /**
         * A concurrent set because the log thread adds and removes names while getPlayers() and
         * listState() read it.
         */
        final Set<String> onlinePlayers = ConcurrentHashMap.newKeySet();
        ActiveServer(ServerConfig config) { this.config = config; }
    }

    /**
     * create() replaces any version outside this list with "26.3"; list() takes stored versions as
     * they are.
     */
    static final List<String> SUPPORTED_VERSIONS = List.of("26.3", "26.2", "1.21.11");
    /**
     * downloadPaper() appends "versions/<version>/builds" to this base.
     */
    static final String PAPER_API = "https://fill.papermc.io/v3/projects/paper/";

    final Path home;
    final Path data;
    final Path serversDir;
    final Path configFile;
    /**
     * Entries are created by start() through computeIfAbsent and removed only by delete(); a
     * missing entry is reported as STOPPED everywhere.
     */
    private final Map<String, ActiveServer> active = new ConcurrentHashMap<>();
    /**
     * Optional hook, skipped when null. Each use copies it into a local first, so a concurrent
     * change between the null check and the call cannot cause a NullPointerException.
     */
    volatile HomeRootHosting homeRoot;

    ServerManager(Path home, Path data) {
        this.home = home;
        this.data = data;
        this.serversDir = home.resolve("servers");
        this.configFile = serversDir.resolve("servers.json");
        // A failure here is ignored; save() and create() create the directories again before
        // writing.
        try { Files.createDirectories(serversDir); } catch (Exception ignored) {}
    }

    /**
     * Accepts exactly "server-" plus eight lowercase hex digits, which is what create() generates.
     * Such an id has no path separator, so serverDir() always resolves to a direct child of
     * serversDir.
     */
    static boolean validId(String id) {
        return id != null && id.matches("server-[0-9a-f]{8}");
    }

    /**
     * Every per-server file operation goes through here, so an invalid id throws before any path
     * is built.
     */
    Path serverDir(String id) {
        if (!validId(id)) throw new IllegalArgumentException("Unknown server");
        return serversDir.resolve(id);
    }

    private static String cleanName(String value) {
        // Control characters become spaces before trimming, for example "a\tb " becomes "a b".
        // This also keeps line breaks out of the motd line that create() writes.
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").trim();
        // Cut to 40 characters, then trimmed again so a cut that lands after a space leaves no
        // trailing space.
        if (clean.length() > 40) clean = clean.substring(0, 40).trim();
        // Null, blank or control-only input falls back to the default name.
        return clean.isEmpty() ? "My Paper Server" : clean;
    }

    private static boolean validPlayer(String value) {
        // Allows 1 to 16 letters, digits, underscores or dots. Any other name, including one with
        // spaces, makes ban, pardon and playerAction return without sending a command.
        return value != null && value.matches("[A-Za-z0-9_.]{1,16}");
    }

    /**
     * A read or parse error is thrown, so no save can overwrite the file with a partial list.
     */
    synchronized List<ServerConfig> list() {
        List<ServerConfig> out = new ArrayList<>();
        // A missing file means no servers yet; the first create() writes it.
        if (!Files.exists(configFile)) return out;
        try {
            // The file must be a JSON array of objects; any other shape ends in the exception
            // below.
            for (Object raw : Json.arr(Json.parse(Files.readString(configFile)))) {
                Map<String, Object> m = Json.obj(raw);
                // Defaults for absent fields are name "Paper Server", version "26.3", port 25565,
                // ram 3072 and sandbox "auto". The id has no default.
                out.add(new ServerConfig(
                        Json.str(m.get("id")),
                        Json.str(m.get("name"), "Paper Server"),
                        Json.str(m.get("version"), "26.3"),
                        m.get("port") == null ? 25565 : (int) Json.num(m.get("port")),
                        m.get("ram") == null ? 3072 : (int) Json.num(m.get("ram")),
                        Json.str(m.get("sandbox"), "auto"),
                        Json.num(m.get("created"))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read servers.json: " + e.getMessage());
        }
        return out;
    }

    /**
     * Rewrites the whole file from the given list. Errors are printed and swallowed, so callers
     * such as create() and delete() continue as if the write succeeded.
     */
    synchronized void save(List<ServerConfig> servers) {
        try {
            Files.createDirectories(serversDir);
            Files.writeString(configFile, Json.write(servers.stream().map(ServerConfig::toMap).toList()));
        } catch (Exception e) {
            System.err.println("Failed to save servers.json: " + e.getMessage());
        }
    }

    /**
     * Synchronized together with list() and save(), so two concurrent creates cannot read the same
     * list and each save only its own entry.
     */
    synchronized ServerConfig create(Map<String, Object> request) throws Exception {
        String name = cleanName(Json.str(request.get("name"), "My Paper Server"));
        String version = Json.str(request.get("version"), "26.3");
        // An unsupported version is silently replaced, not rejected.
        if (!SUPPORTED_VERSIONS.contains(version)) version = "26.3";

        int port = request.get("port") == null ? 25565 : (int) Json.num(request.get("port"));
        // A port outside 1024 to 65535 falls back to the default, for example 80 becomes 25565.
        if (port < 1024 || port > 65535) port = 25565;

        int ram = request.get("ram") == null ? 3072 : (int) Json.num(request.get("ram"));
        // Only a lower bound applies: 512 becomes 1024, while any larger value is kept.
        if (ram < 1024) ram = 1024;

        String sandbox = Json.str(request.get("sandbox"), "auto");
        // The first eight characters of a UUID string are lowercase hex digits, so the id always
        // passes validId().
        String id = "server-" + UUID.randomUUID().toString().substring(0, 8);
        ServerConfig config = new ServerConfig(id, name, version, port, ram, sandbox, System.currentTimeMillis());

        // The directory layout is built before the config is saved. server.properties is written
        // only here; launch() does not rewrite it.
        Path dir = serverDir(id);
        Files.createDirectories(dir.resolve("plugins"));
        Files.createDirectories(dir.resolve("logs"));
        Files.writeString(dir.resolve("eula.txt"), "eula=true\n");
        Files.writeString(dir.resolve("server.properties"),
                "# WelmeBex Minecraft server properties\n" +
                        "server-port=" + port + "\n" +
                        "motd=" + name + " (WelmeBex)\n" +
                        "online-mode=true\n" +
                        "white-list=false\n" +
                        "max-players=20\n" +
                        "view-distance=10\n" +
                        "simulation-distance=10\n" +
                        "level-name=world\n");

        // Reads the current list again under the same lock, then appends and saves.
        List<ServerConfig> servers = new ArrayList<>(list());
        servers.add(config);
        save(servers);
        return config;
    }

    /**
     * Synchronized with create() and list(), so the config list cannot change between the check
     * and the save.
     */
    synchronized void delete(String id) throws Exception {
        ActiveServer running = active.get(id);
        // Any state other than STOPPED blocks deletion, including STARTING and STOPPING.
        if (running != null && !"STOPPED".equals(running.state))
            throw new IllegalStateException("Cannot delete a running server. Stop it first.");
        // An unknown id fails before anything on disk is touched.
        if (list().stream().noneMatch(s -> s.id().equals(id)))
            throw new IllegalArgumentException("Unknown server");

        List<ServerConfig> servers = new ArrayList<>(list());
        servers.removeIf(s -> s.id().equals(id));
        save(servers);
        // Dropping the runtime entry discards old logs, so a later server cannot see them.
        active.remove(id);

        HomeRootHosting hr = homeRoot;
        if (hr != null) hr.forget(id);

        // Delete deepest entries first so directories are empty when removed
        Path dir = serverDir(id);
        if (Files.exists(dir))
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    // Each failed delete is ignored, so locked files can stay on disk without an
                    // error reaching the caller.
                    try { Files.deleteIfExists(p); } catch (Exception ignored) {}
                });
            }
    }

    /**
     * Merges the saved configs with the runtime state; a server never started in this session
     * reports STOPPED, 0 and 0.
     */
    List<Map<String, Object>> listState() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (ServerConfig config : list()) {
            Map<String, Object> m = config.toMap();
            ActiveServer running = active.get(config.id());
            if (running != null) {
                m.put("state", running.state);
                m.put("startedAt", running.startedAt);
                m.put("onlineCount", running.onlinePlayers.size());
            } else {
                m.put("state", "STOPPED");
                m.put("startedAt", 0L);
                m.put("onlineCount", 0);
            }
            m.put("sandboxActive", ServerSandbox.getActiveSandboxType(config.sandbox()));
            HomeRootHosting hr = homeRoot;
            // HomeRoot receives the same state value that was just put into the map, so both parts
            // of the returned entry agree.
            if (hr != null) m.put("homeroot", hr.state(config.id(), serverDir(config.id()), config.version(),
                    (String) m.get("state"), running != null ? running.startedAt : 0L));
            out.add(m);
        }
        return out;
    }

    /**
     * Each call fetches the build list over the network, even when the jar is already cached.
     */
    Path downloadPaper(String version) throws Exception {
        String buildsJson = Net.get(PAPER_API + "versions/" + version + "/builds");
        List<Object> builds = Json.arr(Json.parse(buildsJson));
        if (builds.isEmpty()) throw new IOException("No builds found for Paper version " + version);

        Map<String, Object> latest = null;
        int maxId = -1;
        // Picks the highest numeric build id instead of trusting list order; ids 40, 42 and 41
        // select build 42.
        for (Object raw : builds) {
            Map<String, Object> b = Json.obj(raw);
            int id = (int) Json.num(b.get("id"));
            if (id > maxId) { maxId = id; latest = b; }
        }
        if (latest == null) throw new IOException("Could not determine latest build for Paper " + version);

        Map<String, Object> downloads = Json.obj(latest.get("downloads"));
        Map<String, Object> serverDefault = Json.obj(downloads.get("server:default"));
        String url = Json.str(serverDefault.get("url"));
        // Without a name from the API, the file is named from the version and build, for example
        // "paper-26.3-42.jar".
        String name = Json.str(serverDefault.get("name"), "paper-" + version + "-" + maxId + ".jar");
        String checksum = Json.str(Json.obj(serverDefault.get("checksums")).get("sha256"));

        // The cache lives under data, not under any one server, so servers on the same build share
        // one download.
        Path cacheDir = data.resolve("servers");
        Files.createDirectories(cacheDir);
        Path jar = cacheDir.resolve(name);
        // Downloads only when no file of that name is cached, passing the algorithm name and the
        // expected sha256 value to Net.file.
        if (!Files.exists(jar)) Net.file(url, jar, "SHA-256", checksum);
        return jar;
    }

    /**
     * The lock covers only the lookup, state check and reset. The slow download and spawn in
     * launch() run outside it, so other synchronized calls are not blocked meanwhile.
     */
    void start(String id, Task task) throws Exception {
        ServerConfig config;
        ActiveServer running;
        synchronized (this) {
            // An id missing from servers.json throws IllegalArgumentException before any state
            // changes.
            config = list().stream().filter(s -> s.id().equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown server " + id));
            running = active.computeIfAbsent(id, k -> new ActiveServer(config));
            // Only a STOPPED server may start, so a second start during STARTING, RUNNING or
            // STOPPING throws.
            if (!"STOPPED".equals(running.state))
                throw new IllegalStateException("Server is already " + running.state);
            // STARTING is set before the lock is released, so a concurrent start() sees it and
            // fails.
            running.state = "STARTING";
            // The process of an earlier run is forgotten, so its log and killer threads leave this
            // run alone.
            running.process = null;
            running.logs.clear();
            running.onlinePlayers.clear();
            running.startedAt = System.currentTimeMillis();
        }
        try {
            launch(config, running);
        } catch (Exception e) {
            // A failed launch is logged for the UI and reset to STOPPED so start() can be tried
            // again. The exception still reaches the caller.
            running.logs.add("[WelmeBex Launcher] The server could not start: " + e.getMessage());
            running.state = "STOPPED";
            throw e;
        }
    }

    private void launch(ServerConfig config, ActiveServer running) throws Exception {
        String id = config.id();
        Path dir = serverDir(id);
        Files.createDirectories(dir);
        // The EULA file is written on every launch, so a deleted or edited file cannot block
        // startup.
        Files.writeString(dir.resolve("eula.txt"), "eula=true\n");

        Path jarSrc = downloadPaper(config.version());
        Path jar = dir.resolve("paper.jar");
        // Replacing the copy each launch means a changed version or newer cached build takes
        // effect on the next start.
        Files.copy(jarSrc, jar, StandardCopyOption.REPLACE_EXISTING);

        // Uses the java binary of the JVM running this launcher.
        Path java = Path.of(System.getProperty("java.home"), "bin",
                ServerSandbox.osName().equals("windows") ? "java.exe" : "java");
        List<String> command = ServerSandbox.buildCommand(dir, java, config.ram(), jar, config.sandbox());

        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(dir.toFile())
                .redirectErrorStream(true);

        running.logs.add("[WelmeBex Launcher] Starting Paper " + config.version() + " on port " + config.port() + "...");
        running.logs.add("[WelmeBex Launcher] Sandbox mode: " + ServerSandbox.getActiveSandboxType(config.sandbox()));

        HomeRootHosting hr = homeRoot;
        if (hr != null) hr.beforeStart(config, dir, running.logs::add);

        Process process;
        // Shares this lock with stop(). Either stop() runs first and sets STOPPING, which this
        // block honours, or it runs after and sees the live process.
        synchronized (running) {
            // A stop that came while the jar downloaded or HomeRoot prepared starts no process.
            if ("STOPPING".equals(running.state)) {
                running.state = "STOPPED";
                if (hr != null) hr.onExit(id, dir);
                return;
            }
            process = builder.start();
            running.process = process;
            // Console commands are written as UTF-8 through this writer by stop() and
            // sendCommand().
            running.stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        }

        // Reads server output, keeps a bounded log and tracks state and online players from it
        Thread logThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    running.logs.add(line);
                    // Once past 2500 lines, the oldest line is dropped on each add, so the list
                    // never grows beyond that size.
                    if (running.logs.size() > 2500) running.logs.remove(0);

                    if (hr != null) hr.onLine(id, line, dir);

                    if (line.contains("Done (") && line.contains(")! For help, type \"help\""))
                        running.state = "RUNNING";

                    // The name is the text between the last ": " before the phrase and the phrase
                    // itself. For example "[12:00:00 INFO]: Steve joined the game" yields "Steve",
                    // since the timestamp colons are not followed by a space.
                    if (line.contains(" joined the game")) {
                        int idx = line.indexOf(" joined the game");
                        int colon = line.lastIndexOf(": ", idx);
                        if (colon >= 0) {
                            String player = line.substring(colon + 2, idx).trim();
                            if (!player.isEmpty()) running.onlinePlayers.add(player);
                        }
                    } else if (line.contains(" left the game")) {
                        int idx = line.indexOf(" left the game");
                        int colon = line.lastIndexOf(": ", idx);
                        if (colon >= 0) {
                            String player = line.substring(colon + 2, idx).trim();
                            if (!player.isEmpty()) running.onlinePlayers.remove(player);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // This runs when output reaches EOF or the read fails, which normally means the
                // process ended. It resets the state so start() and delete() are allowed again,
                // unless a later start already owns the server.
                if (running.process == process) {
                    running.state = "STOPPED";
                    running.onlinePlayers.clear();
                    running.stdin = null;
                    running.logs.add("[WelmeBex Launcher] Server process exited.");
                    if (hr != null) hr.onExit(id, dir);
                }
            }
        }, "server-log-" + id);
        // Daemon threads do not keep the JVM alive when the launcher exits.
        logThread.setDaemon(true);
        logThread.start();
    }

    void stop(String id) {
        ActiveServer running = active.get(id);
        // A start that is still downloading or launching is told to stop: launch() starts no process.
        if (running != null) synchronized (running) {
            // STARTING with no live process means launch() has not spawned yet. STOPPING tells it
            // to return without starting one, and no killer thread is needed.
            if ("STARTING".equals(running.state) && (running.process == null || !running.process.isAlive())) {
                running.state = "STOPPING";
                return;
            }
        }
        // With no live process there is nothing to stop, so the state is set straight to STOPPED,
        // which also clears a stale STARTING or RUNNING.
        if (running == null || running.process == null || !running.process.isAlive()) {
            if (running != null) running.state = "STOPPED";
            return;
        }
        running.state = "STOPPING";
        running.logs.add("> stop");
        try {
            // Asks the server to shut down gracefully; a write failure is ignored because the
            // killer thread below still ends the process.
            running.stdin.write("stop\n");
            running.stdin.flush();
        } catch (Exception ignored) {}

        Process process = running.process;
        Thread killer = new Thread(() -> {
            try {
                // Gives the server 15 seconds to save and exit before killing it.
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    running.logs.add("[WelmeBex Launcher] Server did not stop in time, terminating forcibly.");
                    process.destroyForcibly();
                }
            } catch (Exception ignored) {}
            // Set even when waitFor was interrupted, unless a later start owns the server. The log
            // thread also sets STOPPED when the output ends.
            if (running.process == process) running.state = "STOPPED";
        }, "server-killer-" + id);
        killer.setDaemon(true);
        killer.start();
    }

    /**
     * Returns at once while a daemon thread waits up to 20 seconds for the process and one more
     * second, then calls start(). If the state is not STOPPED by then, start() throws and the
     * restart only prints the message.
     */
    void restart(String id) {
        stop(id);
        ActiveServer running = active.get(id);
        Thread waiter = new Thread(() -> {
            try {
                if (running != null && running.process != null)
                    running.process.waitFor(20, TimeUnit.SECONDS);
                Thread.sleep(1000);
                start(id, null);
            } catch (Exception e) {
                System.err.println("Restart failed: " + e.getMessage());
            }
        }, "server-restart-" + id);
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Only sends the stop to each known server, each with its own killer thread, and returns
     * without waiting for any process to exit.
     */
    void stopAll() {
        for (String id : active.keySet())
            try { stop(id); } catch (Exception ignored) {}
    }

    String stateOf(String id) {
        ActiveServer running = active.get(id);
        return running == null ? "STOPPED" : running.state;
    }

    /**
     * STOPPING servers are not counted as running.
     */
    boolean anyRunning() {
        return active.values().stream().anyMatch(a -> "RUNNING".equals(a.state) || "STARTING".equals(a.state));
    }

    /**
     * Silently drops the command when there is no live process. Otherwise the command is echoed
     * into the log with a "> " prefix and sent with a trailing newline.
     */
    void sendCommand(String id, String command) {
        ActiveServer running = active.get(id);
        if (running == null || running.stdin == null || running.process == null || !running.process.isAlive()) return;
        try {
            running.logs.add("> " + command);
            running.stdin.write(command + "\n");
            running.stdin.flush();
        } catch (Exception ignored) {}
    }

    /**
     * The try covers the whole loop, so a malformed entry ends the read and returns the entries
     * parsed before it. Missing fields get display defaults.
     */
    Map<String, Object> getBannedPlayers(String id) {
        Path banFile = serverDir(id).resolve("banned-players.json");
        List<Map<String, Object>> list = new ArrayList<>();
        if (Files.exists(banFile)) {
            try {
                for (Object raw : Json.arr(Json.parse(Files.readString(banFile)))) {
                    Map<String, Object> b = Json.obj(raw);
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", Json.str(b.get("name"), "Unknown"));
                    entry.put("uuid", Json.str(b.get("uuid"), ""));
                    entry.put("created", Json.str(b.get("created"), ""));
                    entry.put("source", Json.str(b.get("source"), "Server"));
                    entry.put("expires", Json.str(b.get("expires"), "forever"));
                    entry.put("reason", Json.str(b.get("reason"), "Banned by operator"));
                    list.add(entry);
                }
            } catch (Exception ignored) {}
        }
        return Map.of("bans", list);
    }

    void banPlayer(String id, String name, String reason) {
        if (!validPlayer(name)) return;
        // Control characters become spaces so the reason cannot add a second console line; it is
        // then cut to 100 characters.
        String cleanReason = reason == null ? "" : reason.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (cleanReason.length() > 100) cleanReason = cleanReason.substring(0, 100).trim();
        sendCommand(id, "ban " + name.trim() + (cleanReason.isEmpty() ? "" : " " + cleanReason));
    }

    /**
     * The pardon command is always sent, though sendCommand() drops it when no process is alive.
     */
    void pardonPlayer(String id, String name) {
        if (!validPlayer(name)) return;
        sendCommand(id, "pardon " + name.trim());
        ActiveServer running = active.get(id);
        // When the server isn't running the command can't be applied, so edit the ban file directly
        if (running == null || !"RUNNING".equals(running.state)) {
            Path banFile = serverDir(id).resolve("banned-players.json");
            if (Files.exists(banFile)) {
                try {
                    List<Map<String, Object>> updated = new ArrayList<>();
                    for (Object raw : Json.arr(Json.parse(Files.readString(banFile)))) {
                        Map<String, Object> b = Json.obj(raw);
                        // Names are matched ignoring case, and every matching entry is removed.
                        if (!name.trim().equalsIgnoreCase(Json.str(b.get("name")))) updated.add(b);
                    }
                    Files.writeString(banFile, Json.write(updated));
                } catch (Exception ignored) {}
            }
        }
    }

    Map<String, Object> getLogs(String id, int since) {
        ActiveServer running = active.get(id);
        if (running == null) return Map.of("logs", List.of(), "total", 0, "state", "STOPPED");
        // The copy gives a stable snapshot, so the slice and total agree even while the log thread
        // appends.
        List<String> copy = new ArrayList<>(running.logs);
        int total = copy.size();
        int start = Math.max(0, since);
        List<String> slice = start < total ? copy.subList(start, total) : List.of();
        return Map.of("logs", slice, "total", total, "state", running.state);
    }

    /**
     * Lists operators from ops.json together with players currently seen online.
     */
    Map<String, Object> getPlayers(String id) {
        Path opsFile = serverDir(id).resolve("ops.json");
        Set<String> ops = new HashSet<>();
        if (Files.exists(opsFile)) {
            try {
                for (Object raw : Json.arr(Json.parse(Files.readString(opsFile)))) {
                    String n = Json.str(Json.obj(raw).get("name"));
                    if (n != null) ops.add(n);
                }
            } catch (Exception ignored) {}
        }
        ActiveServer running = active.get(id);
        Set<String> online = running != null ? running.onlinePlayers : Set.of();
        // Sorted without regard to case, so names that differ only in case appear once, with the
        // operator's spelling kept because ops are added first.
        Set<String> all = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        all.addAll(ops); all.addAll(online);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String name : all)
            list.add(Map.of("name", name, "online", online.contains(name), "op", ops.contains(name)));
        return Map.of("players", list, "onlineCount", online.size());
    }

    /**
     * Every action is sent as a console command, so none of them takes effect unless the server
     * process is alive.
     */
    void playerAction(String id, String action, String name, String value) {
        if (!validPlayer(name)) return;
        String extra = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").trim();
        // The value is cut to 100 characters without a second trim.
        if (extra.length() > 100) extra = extra.substring(0, 100);
        switch (action) {
            case "op" -> sendCommand(id, "op " + name);
            case "deop" -> sendCommand(id, "deop " + name);
            case "gamemode" -> {
                // Only the four listed game modes are sent; any other value makes this action do
                // nothing.
                if (List.of("survival", "creative", "adventure", "spectator").contains(extra))
                    sendCommand(id, "gamemode " + extra + " " + name);
            }
            case "kick" -> sendCommand(id, "kick " + name + (extra.isBlank() ? "" : " " + extra));
            case "ban" -> sendCommand(id, "ban " + name + (extra.isBlank() ? "" : " " + extra));
            // Unknown actions are ignored.
            default -> {}
        }
    }

    /**
     * Creates the directory first so the file manager always has something to open.
     */
    void openFolder(String id) {
        Path dir = serverDir(id);
        try {
            Files.createDirectories(dir);
            String os = ServerSandbox.osName();
            // Picks the platform's file manager from osName(). Only a failure to start that
            // command triggers the Desktop fallback below.
            if (os.equals("windows")) new ProcessBuilder("explorer.exe", dir.toAbsolutePath().toString()).start();
            else if (os.equals("osx")) new ProcessBuilder("open", dir.toAbsolutePath().toString()).start();
            else new ProcessBuilder("xdg-open", dir.toAbsolutePath().toString()).start();
        } catch (Exception e) {
            try { Desktop.getDesktop().open(dir.toFile()); } catch (Exception ignored) {}
        }
    }

    Map<String, Object> listPlugins(String id) {
        Path pluginsDir = serverDir(id).resolve("plugins");
        List<Map<String, Object>> list = new ArrayList<>();
        if (Files.isDirectory(pluginsDir)) {
            // Only top-level files ending in .jar are listed; an I/O error returns whatever was
            // collected before it.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginsDir, "*.jar")) {
                for (Path jar : stream)
                    list.add(Map.of("file", jar.getFileName().toString(),
                            "size", Files.size(jar),
                            "modified", Files.getLastModifiedTime(jar).toMillis()));
            } catch (Exception ignored) {}
        }
        return Map.of("plugins", list);
    }

    String searchPlugins(String query) throws Exception {
        // A null or blank query leaves out the query parameter, so the search returns the first 20
        // plugins for the fixed facets.
        String safe = query == null ? "" : query.trim();
        String facets = "%5B%5B%22project_type%3Aplugin%22%5D%2C%5B%22categories%3Apaper%22%5D%5D";
        String u = "https://api.modrinth.com/v2/search?facets=" + facets + "&limit=20"
                + (safe.isEmpty() ? "" : "&query=" + URLEncoder.encode(safe, StandardCharsets.UTF_8));
        // Returns the raw JSON text of the response without parsing it.
        return Net.get(u);
    }

    Map<String, Object> installPlugin(String id, String project, String versionId) throws Exception {
        Path pluginsDir = serverDir(id).resolve("plugins");
        Files.createDirectories(pluginsDir);
        // The project slug or id is checked before any network request is made.
        if (project == null || !project.matches("[A-Za-z0-9_-]{1,64}"))
            throw new IllegalArgumentException("Unknown plugin");

        Map<String, Object> projectData = Json.obj(Json.parse(Net.get(
                "https://api.modrinth.com/v2/project/" + URLEncoder.encode(project, StandardCharsets.UTF_8))));
        // The id from the API is used in the version URLs below, with the given value as fallback.
        String realProjectId = Json.str(projectData.get("id"), project);
        String title = Json.str(projectData.get("title"), project);

        // Without an explicit version, prefer Paper builds, then Spigot/Bukkit, then any build
        Map<String, Object> version;
        if (versionId != null && !versionId.isBlank()) {
            version = Json.obj(Json.parse(Net.get(
                    "https://api.modrinth.com/v2/version/" + URLEncoder.encode(versionId, StandardCharsets.UTF_8))));
        } else {
            List<Object> versions = Json.arr(Json.parse(Net.get(
                    "https://api.modrinth.com/v2/project/" + realProjectId + "/version?loaders=%5B%22paper%22%5D")));
            if (versions.isEmpty()) versions = Json.arr(Json.parse(Net.get(
                    "https://api.modrinth.com/v2/project/" + realProjectId + "/version?loaders=%5B%22spigot%22%2C%22bukkit%22%5D")));
            if (versions.isEmpty()) versions = Json.arr(Json.parse(Net.get(
                    "https://api.modrinth.com/v2/project/" + realProjectId + "/version")));
            if (versions.isEmpty()) throw new IOException("No compatible builds found for plugin " + title);
            // The first version in the returned list is the one installed.
            version = Json.obj(versions.get(0));
        }

        List<Object> files = Json.arr(version.get("files"));
        if (files.isEmpty()) throw new IOException("Version has no downloadable files");

        Map<String, Object> file = null;
        for (Object f : files) {
            Map<String, Object> candidate = Json.obj(f);
            // Takes the first file that is marked primary or whose name ends in .jar.
            if (Boolean.TRUE.equals(candidate.get("primary")) ||
                    Json.str(candidate.get("filename"), "").endsWith(".jar")) { file = candidate; break; }
        }
        if (file == null) file = Json.obj(files.get(0));

        String url = Json.str(file.get("url"));
        String filename = Json.str(file.get("filename"), project + ".jar");
        String sha512 = Json.str(Json.obj(file.get("hashes")).get("sha512"));
        // The name comes from the remote API, so the pattern keeps path separators out and the
        // file always lands directly inside the plugins folder.
        if (filename == null || !filename.matches("[A-Za-z0-9._+()\\-]{1,100}\\.jar"))
            throw new IOException("Unsafe plugin file name from Modrinth: " + filename);

        Net.file(url, pluginsDir.resolve(filename), "SHA-512", sha512);
        return Map.of("success", true, "file", filename, "title", title);
    }

    void deletePlugin(String id, String filename) {
        // Names containing a path separator or not ending in .jar are ignored, so only a jar
        // directly inside plugins can be removed.
        if (filename == null || filename.contains("/") || filename.contains("\\") || !filename.endsWith(".jar")) return;
        // An invalid server id throws inside the try and is ignored like any other failure.
        try { Files.deleteIfExists(serverDir(id).resolve("plugins").resolve(filename)); } catch (Exception ignored) {}
    }
}
