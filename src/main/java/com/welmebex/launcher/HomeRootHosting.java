/*
 * Prepares each server for online sharing through the HomeRoot plugin and tracks the outcome of
 * every launch. Per-server share choices live in one JSON settings file that is read and rewritten
 * under this object's lock. beforeStart installs the verified plugin jar, merges options (and,
 * while unlinked, an account token) into the plugin's config.yml, and creates a fresh Run for the
 * launch. onLine then turns plugin console lines into that Run's address, link outcome, problem
 * text and voice-chat restart, while finishToken strips the token once linking settles or the
 * process exits. state combines saved settings, the plugin's status.json and the Run into a map
 * for the view.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Per-server HomeRoot online sharing: installs the homeroot-link plugin for the
 * supported Paper versions (26.3 and 26.2, plugin 0.3.0 or newer), writes the
 * account token into config.yml until the server links, and turns the plugin's
 * status and console lines into a public address (*.homeroot.top / *.welmebex.top).
 *
 * The token is stripped again once the server linked, failed to link or stopped.
 */
final class HomeRootHosting {
    /**
     * Server versions a plugin is installed for; beforeStart and state check membership, and any
     * other version is reported as unavailable.
     */
    static final List<String> VERSIONS = List.of("26.3", "26.2");
    /**
     * Lowest plugin build accepted; installPlugin rejects a picked build when Ui.newer reports
     * this minimum as newer than it.
     */
    static final String MIN_PLUGIN = "0.3.0";
    /**
     * One label of 1 to 32 lowercase letters, digits or inner hyphens, then one of the two fixed
     * parent domains; "a-b" passes as a label, "-ab" and "ab-" do not.
     */
    static final Pattern ADDRESS = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?\\.(?:homeroot|welmebex)\\.top");
    /**
     * Group 1 is the address, group 2 a 4 or 5 digit port; a port text of 0999 matches here but
     * parses to 999 and validTunnel rejects it.
     */
    static final Pattern TUNNEL = Pattern.compile("(" + ADDRESS.pattern() + "):([0-9]{4,5})");
    /**
     * The lookahead fixes the whole length at 3 to 32; the rest allows letter and digit runs
     * joined by single hyphens, so "my-srv" passes while "my--srv", "-abc" and "ab" fail.
     */
    static final Pattern NAME = Pattern.compile("(?=.{3,32}$)[a-z0-9]+(?:-[a-z0-9]+)*");
    /**
     * The negative lookahead refuses a match followed by another name character or dot, so a
     * longer host that merely starts with a valid address yields nothing rather than a truncated
     * address.
     */
    static final Pattern PUBLIC = Pattern.compile("Public address: (" + ADDRESS.pattern() + ")(?![a-z0-9.-])");
    /**
     * States passed through from status.json; parseStatus maps any other value to "unknown".
     */
    static final Set<String> STATES = Set.of("starting", "connecting", "online", "reconnecting",
            "waiting for HomeRoot", "disabled");
    /**
     * Whole-name pattern for the plugin jars this class manages; pluginJars uses it to pick jars
     * to delete, so other files in the plugins folder are left alone by those deletions.
     */
    static final String PLUGIN_RE = "homeroot-link-paper-[0-9.]{1,12}-[0-9.]{1,20}\\.jar";

    /**
     * Saved sharing choices for one server; linked records that the plugin joined the account,
     * voiceRestarted that the one-time voice-chat restart was already used.
     */
    record Share(boolean share, String name, boolean voicechat, boolean geyser, boolean linked,
                 boolean voiceRestarted) {
        /**
         * Key names here are the ones share() reads back, so renaming one here loses that setting
         * on the next read.
         */
        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("share", share);
            m.put("name", name);
            m.put("voicechat", voicechat);
            m.put("geyser", geyser);
            m.put("linked", linked);
            m.put("voiceRestarted", voiceRestarted);
            return m;
        }

        /**
         * Defaults for a server with no saved entry: not shared, no name, voice chat and geyser
         * on, matching how share() treats missing flags.
         */
        static Share off() {
            return new Share(false, "", true, true, false, false);
        }
    }

    /**
     * Parsed status.json; updated is compared in state() against seconds, and online is only true
     * when an address is present.
     */
    record Status(String state, boolean online, String address, boolean linked, String voice,
                  String geyser, long updated) {
    }

    /**
     * Per-launch state, replaced by beforeStart on every start; the console reader, helper threads
     * and view calls all touch it.
     */
    static final class Run {
        // Volatile: written and read from several threads.
        volatile boolean tokenWritten;
        /**
         * Set once the silent re-login after a 401 has been tried, so it happens at most once per
         * launch.
         */
        volatile boolean renewed;
        volatile boolean linkedNow;
        /**
         * Armed in beforeStart and cleared when the restart is triggered; state() exposes it as
         * voicePending.
         */
        volatile boolean voiceRestartWanted;
        /**
         * Latest readable problem for the view; empty means none, and a confirmed link clears it.
         */
        volatile String problem = "";
        /**
         * Address seen on the console; state() falls back to it when status.json gives none.
         */
        volatile String address = "";
        /**
         * Last six scrubbed plugin lines; ArrayDeque is not thread-safe, so every access
         * synchronizes on this deque.
         */
        final Deque<String> lines = new ArrayDeque<>();
    }

    /**
     * One Run per server id, concurrent because beforeStart, onLine, onExit and state can run on
     * different threads.
     */
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    final HomeRoot homeRoot;
    final Path settingsFile;
    // Wiring set by the owner; volatile so other threads see the assigned lambdas.
    volatile Consumer<String> restarter = id -> {
    };
    /**
     * Sends a console command to the server with the given id; until wired it does nothing, so
     * live renames and plugin reloads are silently skipped.
     */
    volatile BiConsumer<String, String> console = (id, text) -> {
    };

    HomeRootHosting(HomeRoot homeRoot, Path dataDir) {
        this.homeRoot = homeRoot;
        // Settings for all servers share one JSON object keyed by server id.
        settingsFile = dataDir.resolve("homeroot.json");
    }

    // === settings ===

    static boolean validAddress(String value) {
        // The 60-character cap applies to the whole host, on top of the pattern's label limit.
        return value != null && value.length() <= 60 && ADDRESS.matcher(value).matches();
    }

    static boolean validTunnel(String value) {
        if (value == null) return false;
        Matcher m = TUNNEL.matcher(value);
        if (!m.matches()) return false;
        // Cannot overflow: the pattern allows at most five digits, so the largest value is 99999,
        // which the range check rejects.
        int port = Integer.parseInt(m.group(2));
        return port >= 1024 && port <= 65535;
    }

    static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * Reads the file on each call instead of caching, so put and forget are seen at once; an
     * invalid saved name comes back empty, and voicechat and geyser count as on unless explicitly
     * false.
     */
    synchronized Share share(String id) {
        Map<String, Object> all = all();
        Map<String, Object> m = Json.obj(all.get(id));
        // An empty object yields Share.off().
        if (m.isEmpty()) return Share.off();
        String name = Json.str(m.get("name"), "");
        return new Share(
                Boolean.TRUE.equals(m.get("share")),
                validName(name) ? name : "",
                !Boolean.FALSE.equals(m.get("voicechat")),
                !Boolean.FALSE.equals(m.get("geyser")),
                Boolean.TRUE.equals(m.get("linked")),
                Boolean.TRUE.equals(m.get("voiceRestarted")));
    }

    /**
     * Any read or parse failure, including a missing file, gives an empty map, so a damaged
     * settings file is replaced by the next put; the copy is mutable so callers can change it
     * before writing.
     */
    private Map<String, Object> all() {
        try {
            return new LinkedHashMap<>(Json.obj(Json.parse(Files.readString(settingsFile))));
        } catch (Exception ignored) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Read-modify-write of the whole file; synchronized so saves for two servers cannot drop each
     * other's entry, and unknown ids are rejected before anything is written.
     */
    synchronized void put(String id, Share share) throws Exception {
        if (!ServerManager.validId(id)) throw new IllegalArgumentException("Unknown server");
        Map<String, Object> all = all();
        all.put(id, share.toMap());
        Bootstrap.atomic(settingsFile, Json.write(all));
    }

    /**
     * Writes only when an entry was removed; a failed write is swallowed and the old entry stays
     * in the file.
     */
    synchronized void forget(String id) {
        Map<String, Object> all = all();
        if (all.remove(id) != null) {
            try {
                Bootstrap.atomic(settingsFile, Json.write(all));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * UI save: validates the name, drops the account link when asked to and
     * renames live when the client says the server runs.
     */
    void save(String id, boolean share, String name, boolean voicechat, boolean geyser,
              boolean unlinkFirst, boolean running) throws Exception {
        // Normalising first means "  My-Srv " is stored as "my-srv"; an empty name is allowed and
        // means no chosen name.
        String cleanName = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (!cleanName.isEmpty() && !validName(cleanName)) {
            throw new IllegalArgumentException("Names are 3 to 32 characters: a-z, 0-9 and -, not starting or ending with -.");
        }
        Share before = share(id);
        // Keeps the existing link unless the caller asked to unlink, and keeps voiceRestarted so
        // the one-time voice restart is not granted again.
        boolean linked = before.linked() && !unlinkFirst;
        put(id, new Share(share, cleanName, voicechat, geyser, linked, before.voiceRestarted()));
        // A live rename is sent only while sharing stays on and the name really changed; clearing
        // the name sends nothing.
        if (running && share && !cleanName.isEmpty() && !cleanName.equals(before.name())) {
            console.accept(id, "homeroot name " + cleanName);
        }
    }

    // === config.yml plumbing ===

    /**
     * Merges the options the launcher owns into HomeRoot's config.yml,
     * preserving every other line; keys in remove are dropped.
     */
    static String mergeConfig(String existing, Map<String, String> set, Set<String> remove) {
        // Only top-level "key:" lines are recognised; indented and comment lines are copied as
        // they are. Example: "enabled: false\nfoo: 1\n" with set {enabled=true, geyser=true}
        // becomes "enabled: true\nfoo: 1\ngeyser: true\n".
        List<String> lines = new ArrayList<>();
        // Keys already emitted; a key repeated in the file is written once and its later
        // duplicates are dropped.
        Set<String> written = new HashSet<>();
        Pattern keyed = Pattern.compile("^([A-Za-z0-9_]+)\\s*:.*$");
        if (existing != null && !existing.isEmpty()) {
            // Limit -1 keeps trailing empty strings; those are trimmed before appending so new
            // keys follow the last real line.
            for (String line : existing.split("\r?\n", -1)) {
                Matcher m = keyed.matcher(line);
                if (m.matches()) {
                    String key = m.group(1);
                    // A key in remove is dropped here; if it is also in set, the loop below
                    // appends it again at the end.
                    if (remove.contains(key)) continue;
                    if (set.containsKey(key)) {
                        if (written.add(key)) lines.add(key + ": " + set.get(key));
                        continue;
                    }
                }
                lines.add(line);
            }
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        // Keys not found in the file are appended in the map's insertion order.
        for (Map.Entry<String, String> entry : set.entrySet()) {
            if (!written.contains(entry.getKey())) lines.add(entry.getKey() + ": " + entry.getValue());
        }
        // The result always uses \n and ends with exactly one newline, even when the input used
        // \r\n.
        return String.join("\n", lines) + "\n";
    }

    /**
     * Values go into YAML unescaped, so token and name are checked against strict patterns first
     * and then double-quoted; a null token leaves account_token out of the map.
     */
    static Map<String, String> configValues(String token, String name, boolean voicechat, boolean geyser) {
        Map<String, String> set = new LinkedHashMap<>();
        set.put("enabled", "true");
        if (token != null) {
            // Token must be hr_ plus 8 to 512 letters, digits, underscores or hyphens, none of
            // which needs escaping inside the quotes.
            if (!token.matches("hr_[A-Za-z0-9_-]{8,512}")) throw new IllegalArgumentException("bad token");
            set.put("account_token", "\"" + token + "\"");
        }
        // An empty name writes no name key.
        if (name != null && !name.isEmpty()) {
            if (!validName(name)) throw new IllegalArgumentException("bad name");
            set.put("name", "\"" + name + "\"");
        }
        set.put("voicechat", Boolean.toString(voicechat));
        set.put("geyser", Boolean.toString(geyser));
        return set;
    }

    /**
     * Location shared by writeConfig and stripToken.
     */
    static Path configFile(Path base) {
        return base.resolve("plugins").resolve("HomeRoot").resolve("config.yml");
    }

    static void writeConfig(Path base, Map<String, String> set, Set<String> remove) throws Exception {
        Path file = configFile(base);
        Files.createDirectories(file.getParent());
        // Files of 256 KiB or more are treated as empty, so they are replaced by only the
        // launcher's keys.
        String existing = Files.isRegularFile(file) && Files.size(file) < 256 * 1024
                ? Files.readString(file, StandardCharsets.UTF_8) : "";
        String merged = mergeConfig(existing, set, remove);
        // Skips the write when nothing changed, avoiding a rewrite on every start.
        if (!merged.equals(existing)) Bootstrap.atomic(file, merged);
        // HomeRoot.restrict is applied only when this write put a token into the file.
        if (set.containsKey("account_token")) HomeRoot.restrict(file, false);
    }

    /** Removes the account token line again, returns whether the file changed. */
    static boolean stripToken(Path base) {
        // Rewrites only when a top-level account_token line holding an hr_ value is present; any
        // error, a missing file or one over 256 KiB returns false without touching it.
        try {
            Path file = configFile(base);
            if (!Files.isRegularFile(file) || Files.size(file) > 256 * 1024) return false;
            String existing = Files.readString(file, StandardCharsets.UTF_8);
            // (?s) lets .* span lines and (^|\n) anchors the key at a line start, so the line
            // found here is one mergeConfig's key pattern also removes.
            if (!existing.matches("(?s).*(^|\\n)account_token\\s*:\\s*\"?hr_.*")) return false;
            Bootstrap.atomic(file, mergeConfig(existing, Map.of(), Set.of("account_token")));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null stands for no live status: the file is absent, over 64 KiB, unreadable or unparsable.
     */
    static Status readStatus(Path base) {
        try {
            Path file = base.resolve("plugins").resolve("HomeRoot").resolve("status.json");
            if (!Files.isRegularFile(file) || Files.size(file) > 64 * 1024) return null;
            return parseStatus(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each field is cleaned instead of used as read: unknown states become "unknown", invalid
     * addresses and tunnels become empty. Example: state "online", online true, address "" gives
     * online false because the address is empty.
     */
    static Status parseStatus(String json) {
        Map<String, Object> m = Json.obj(Json.parse(json));
        String state = Json.str(m.get("state"), "");
        if (!STATES.contains(state)) state = "unknown";
        String address = Json.str(m.get("address"), "");
        if (!validAddress(address)) address = "";
        Map<String, Object> tunnels = Json.obj(m.get("tunnels"));
        String voice = Json.str(Json.obj(tunnels.get("voicechat")).get("address"), "");
        String geyser = Json.str(Json.obj(tunnels.get("geyser")).get("address"), "");
        return new Status(
                state,
                Boolean.TRUE.equals(m.get("online")) && !address.isEmpty(),
                address,
                Boolean.TRUE.equals(m.get("linked")),
                validTunnel(voice) ? voice : "",
                validTunnel(geyser) ? geyser : "",
                Json.num(m.get("updated")));
    }

    // === jar sync ===

    static List<Path> pluginJars(Path base) {
        // Returns matching jars sorted by path; a missing folder or a listing error gives an empty
        // list.
        Path plugins = base.resolve("plugins");
        if (!Files.isDirectory(plugins)) return List.of();
        try (Stream<Path> stream = Files.list(plugins)) {
            return stream.filter(p -> p.getFileName().toString().matches(PLUGIN_RE)).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Puts the HomeRoot jar for this version onto disk, verified by SHA-256, and removes other HomeRoot jars. */
    Path installPlugin(Path base, String version) throws Exception {
        // Fails when no build exists for this version or the build is older than MIN_PLUGIN;
        // beforeStart records the message as the problem.
        HomeRoot.Build build = HomeRoot.pick(homeRoot.latest(), "paper", version);
        if (build == null) throw new IOException("HomeRoot has no plugin for Paper " + version);
        if (Ui.newer(MIN_PLUGIN, build.version())) {
            throw new IOException("HomeRoot plugin " + build.version() + " is too old (needs " + MIN_PLUGIN + ")");
        }
        Path target = base.resolve("plugins").resolve(build.file());
        // Downloads only when the jar is missing or its SHA-256 differs from the build's value; an
        // intact jar is reused.
        if (!Files.isRegularFile(target) || !Net.hex("SHA-256", target).equals(build.sha256())) {
            HomeRoot.place(homeRoot.download(build), target);
        }
        // Old jars are deleted only after the target is in place, so a failed download leaves the
        // previous jar on disk.
        for (Path other : pluginJars(base)) {
            if (!other.equals(target)) Files.deleteIfExists(other);
        }
        return target;
    }

    /**
     * Voice chat counts as installed when any jar's lowercase name contains voicechat; listing
     * errors count as absent.
     */
    static boolean hasVoiceChat(Path base) {
        Path plugins = base.resolve("plugins");
        if (!Files.isDirectory(plugins)) return false;
        try (Stream<Path> stream = Files.list(plugins)) {
            return stream.anyMatch(p -> {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                return n.endsWith(".jar") && n.contains("voicechat");
            });
        } catch (IOException e) {
            return false;
        }
    }

    // === launch lifecycle ===

    /** Before the server process starts: plugin jar, account token, tunnel options. */
    void beforeStart(ServerManager.ServerConfig server, Path base, Consumer<String> log) {
        // The new Run replaces the previous one before any early return, so address, problem and
        // log lines never carry into a new start.
        Run run = new Run();
        runs.put(server.id(), run);
        Share share = share(server.id());
        try {
            // With sharing off or the service disabled, this class's jars are removed so the
            // plugin does not load; the log line appears only when the user wanted sharing.
            if (!share.share() || !homeRoot.enabled()) {
                for (Path jar : pluginJars(base)) Files.deleteIfExists(jar);
                if (share.share())
                    log.accept("[WelmeBex Launcher] HomeRoot is switched off in Settings, the server is not shared online.");
                return;
            }
            // Unsupported versions leave existing jars alone and only record a problem for the
            // view.
            if (!VERSIONS.contains(server.version())) {
                log.accept("[WelmeBex Launcher] HomeRoot has no plugin for Paper " + server.version()
                        + ", the server is not shared online (26.3 and 26.2 are supported).");
                run.problem = "HomeRoot is not available for Paper " + server.version() + ".";
                return;
            }
            Path jar = installPlugin(base, server.version());
            log.accept("[WelmeBex Launcher] HomeRoot plugin ready: " + jar.getFileName());
            Status status = readStatus(base);
            // Linked holds if either the saved flag or status.json says so, so a link the plugin
            // recorded is honoured even when settings missed it.
            boolean linked = share.linked() || status != null && status.linked();
            if (linked && !share.linked()) {
                // The plugin reports a link the settings do not know yet: remember it.
                put(server.id(), new Share(true, share.name(), share.voicechat(),
                        share.geyser(), true, share.voiceRestarted()));
            }
            // A token is fetched only while unlinked; a sign-in failure leaves it null and the
            // server still starts, only without account linking.
            String token = null;
            if (!linked) {
                try {
                    token = homeRoot.accessToken(true);
                } catch (Exception e) {
                    String why = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept("[WelmeBex Launcher] HomeRoot sign-in failed (" + why + "). The server goes online as a HomeRoot guest.");
                    run.problem = why;
                }
            }
            // Without a token the account_token key is removed, so one left by an earlier run does
            // not stay in the file.
            writeConfig(base, configValues(token, share.name(), share.voicechat(), share.geyser()),
                    token == null ? Set.of("account_token") : Set.of());
            // tokenWritten gates finishToken and the 401 renewal; it is true only when this start
            // wrote a token.
            run.tokenWritten = token != null;
            if (token != null)
                log.accept("[WelmeBex Launcher] HomeRoot: this server links to your HomeRoot account on its first start.");
            // Voice chat without a config yet: allow one restart when the plugin asks for it.
            if (share.voicechat() && hasVoiceChat(base)
                    && !Files.exists(base.resolve("plugins/voicechat/voicechat-server.properties"))
                    && !share.voiceRestarted()) {
                // Requires voice chat chosen, a voice-chat jar, no voice-chat properties file yet
                // and no restart used before.
                run.voiceRestartWanted = true;
            }
        } catch (Exception e) {
            // Setup failures are logged and kept as the problem but not rethrown, so the server
            // still starts.
            String why = e.getMessage() == null ? e.toString() : e.getMessage();
            log.accept("[WelmeBex Launcher] HomeRoot could not be set up: " + why);
            run.problem = why;
        }
    }

    /** A console line while the server runs: feeds the address, link confirmation and voice retry. */
    void onLine(String id, String line, Path base) {
        // Lines for a server with no Run, one not started through beforeStart, are ignored.
        Run run = runs.get(id);
        if (run == null || line == null) return;
        // Only HomeRoot's own lines, not the launcher's messages.
        if (!line.contains("HomeRoot") || line.contains("[WelmeBex Launcher]")) return;
        // Tokens are masked before anything is stored or matched, so the kept log and the address
        // search never hold a full token.
        String scrubbed = line.replaceAll("hr_[A-Za-z0-9_-]+", "hr_\u2026");
        synchronized (run.lines) {
            // Each kept line is cut to 300 characters and the deque held to the last six.
            run.lines.addLast(scrubbed.length() > 300 ? scrubbed.substring(0, 300) : scrubbed);
            while (run.lines.size() > 6) run.lines.removeFirst();
        }
        Matcher address = PUBLIC.matcher(scrubbed);
        // The newest address on the console overwrites any earlier one.
        if (address.find()) run.address = address.group(1);
        String low = scrubbed.toLowerCase(Locale.ROOT);
        // Link confirmation saves linked in settings, clears the problem and strips the token at
        // once instead of waiting for exit.
        if (low.contains("linked to your homeroot account")) {
            run.linkedNow = true;
            run.problem = "";
            Share share = share(id);
            try {
                put(id, new Share(share.share(), share.name(), share.voicechat(), share.geyser(), true, share.voiceRestarted()));
            } catch (Exception ignored) {
            }
            finishToken(id, base);
        } else if (low.contains("link failed") || low.contains("automatic account link")) {
            // renewed is set on this thread before the helper starts, so a second 401 line falls
            // through to the plain 401 branch, which strips the token.
            if (low.contains("401") && run.tokenWritten && !run.renewed) {
                // One silent re-login with a fresh access token, then reload the plugin.
                run.renewed = true;
                Thread t = new Thread(() -> {
                    try {
                        homeRoot.invalidateAccess(currentUuid());
                        String fresh = homeRoot.accessToken(true);
                        Share share = share(id);
                        // An empty remove set keeps every line, and the fresh token replaces the
                        // old account_token line in place.
                        writeConfig(base, configValues(fresh, share.name(), share.voicechat(), share.geyser()), Set.of());
                        console.accept(id, "homeroot reload");
                    } catch (Exception e) {
                        // tokenWritten stays true, so finishToken or onExit still strips the
                        // earlier token later.
                        run.problem = "HomeRoot sign-in failed: " + e.getMessage();
                    }
                }, "homeroot-renew");
                t.setDaemon(true);
                t.start();
            } else if (low.contains("409")) {
                run.problem = (low.contains("name") || low.contains("taken"))
                        ? "This name is already taken on HomeRoot. Choose another one in Share online."
                        : "Your HomeRoot account already has 5 linked servers. Remove one in Settings > HomeRoot, then restart.";
                finishToken(id, base);
            } else if (low.contains("401")) {
                run.problem = "HomeRoot did not accept the account token; the server runs as a guest.";
                finishToken(id, base);
            }
        } else if (low.contains("409") && (low.contains("name") || low.contains("taken"))) {
            run.problem = "This name is already taken on HomeRoot. Choose another one in Share online.";
        }
        // Acts only if beforeStart armed the flag; clearing it first and saving voiceRestarted
        // make the restart happen once, across later launches too.
        if (low.contains("restart once") && run.voiceRestartWanted) {
            // Restart from a separate thread after a short delay.
            run.voiceRestartWanted = false;
            Share share = share(id);
            try {
                put(id, new Share(share.share(), share.name(), share.voicechat(), share.geyser(),
                        share.linked(), true));
            } catch (Exception ignored) {
            }
            Thread t = new Thread(() -> {
                try {
                    // The 4 second wait runs off the console-reading thread; an interrupt cancels
                    // the restart.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    return;
                }
                restarter.accept(id);
            }, "homeroot-voice-restart");
            t.setDaemon(true);
            t.start();
        }
    }

    /** The server process ended: remove the token from the config again. */
    void onExit(String id, Path base) {
        Run run = runs.get(id);
        if (run == null || !run.tokenWritten) return;
        // Lets a run that ended before any link outcome still strip its token.
        finishToken(id, base);
    }

    /**
     * Clears tokenWritten before stripping, so later calls from link, failure or exit return
     * early; homeRoot.rotate runs on a daemon thread so the caller does not wait for it.
     */
    private void finishToken(String id, Path base) {
        Run run = runs.get(id);
        if (run == null || !run.tokenWritten) return;
        run.tokenWritten = false;
        stripToken(base);
        Thread t = new Thread(homeRoot::rotate, "homeroot-rotate");
        t.setDaemon(true);
        t.start();
    }

    // UUID source for the silent re-login (set from the owner).
    volatile Supplier<String> uuid = () -> null;

    /**
     * Maps a null from the supplier to an empty string before invalidateAccess receives it.
     */
    private String currentUuid() {
        String value = uuid.get();
        return value == null ? "" : value;
    }

    // === view state ===

    Map<String, Object> state(String id, Path base, String version, String status, long now) {
        // Builds the view map from the saved Share fields; later puts overwrite linked with the
        // combined value.
        Share share = share(id);
        Map<String, Object> m = new LinkedHashMap<>(share.toMap());
        m.put("available", VERSIONS.contains(version));
        m.put("enabled", homeRoot.enabled());
        // status.json is read only for shared servers; unshared ones get no live data.
        Status live = share.share() ? readStatus(base) : null;
        Run run = runs.get(id);
        // Only the lifecycle texts RUNNING and STARTING count as running.
        boolean isRunning = "RUNNING".equals(status) || "STARTING".equals(status);
        // Ignore a status.json older than this run's start (left from a previous run).
        if (isRunning && live != null && now > 0 && live.updated() > 0
                && live.updated() < now / 1000 - 2) {
            // Example: now 1000000 ms is 1000 s, so a status updated at 997 or earlier counts as
            // stale: state shows starting, not online, tunnels are hidden, while address and
            // linked are kept.
            live = new Status("starting", false, live.address(), live.linked(), "", "", live.updated());
        }
        String address = live != null ? live.address() : "";
        // Without a status address, the address seen on the console during this run is used.
        if (address.isEmpty() && run != null) address = run.address;
        m.put("address", address);
        // Off when not shared, stopped when the process is not running, otherwise the plugin's
        // state, or starting while no status is readable.
        String tunnelState = !share.share() ? "off" : !isRunning ? "stopped"
                : (live != null ? live.state() : "starting");
        m.put("state", tunnelState);
        // Online needs both a running process and the plugin reporting online with an address.
        m.put("online", isRunning && live != null && live.online());
        m.put("linked", share.linked() || live != null && live.linked());
        m.put("voiceTunnel", live != null ? live.voice() : "");
        m.put("geyserTunnel", live != null ? live.geyser() : "");
        m.put("problem", run != null ? run.problem : "");
        m.put("voicePending", run != null && run.voiceRestartWanted);
        List<String> log;
        if (run != null) {
            // Copied under the deque's lock so the view gets a consistent snapshot.
            synchronized (run.lines) {
                log = new ArrayList<>(run.lines);
            }
        } else {
            log = List.of();
        }
        m.put("log", log);
        return m;
    }
}
