package com.welmebex.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/// Keeps the settings the player chose to share in step between instances. Off by default.
///
/// Copies straight between the instances' own folders, read when the copy is made.
final class SettingsSync {
    final Path home;

    SettingsSync(Path home) {
        this.home = home;
    }

    Path file() {
        return home.resolve("settings-sync.json");
    }

    /// The five choices, with the defaults filled in. The whole feature switches off with the first.
    Map<String, Object> settings() {
        Map<String, Object> settings = new LinkedHashMap<>(Map.of(
                "enabled", false,
                "keys", true,
                "game", true,
                "mod", true,
                "servers", true));
        try {
            // Stored values override the defaults key by key. A missing or unreadable file leaves
            // all five defaults.
            settings.putAll(Json.obj(Json.parse(Files.readString(file()))));
        } catch (Exception ignored) {
            // No saved choice yet: defaults.
        }
        return settings;
    }

    void save(boolean enabled, boolean keys, boolean game, boolean mod, boolean servers) throws Exception {
        Bootstrap.atomic(file(), Json.write(Map.of(
                "enabled", enabled, "keys", keys, "game", game, "mod", mod, "servers", servers)));
    }

    /// The options.txt keys shared as game settings.
    static final Set<String> GAME = Set.of(
            "fov", "mouseSensitivity", "gamma", "guiScale", "renderDistance", "simulationDistance",
            "maxFps", "enableVsync", "invertYMouse", "rawMouseInput", "discrete_mouse_scroll",
            "mouseWheelSensitivity", "autoJump", "toggleCrouch", "toggleSprint", "chatScale",
            "chatOpacity", "chatWidth", "chatHeightFocused", "chatHeightUnfocused", "chatLineSpacing",
            "chatDelay", "showSubtitles", "bobView", "viewBobbing", "screenEffectScale", "fovEffectScale",
            "damageTiltStrength", "attackIndicator", "biomeBlendRadius", "entityDistanceScaling",
            "particles", "cloudStatus", "graphicsMode", "ao", "entityShadows", "fullscreen",
            "tutorialStep", "skipMultiplayerWarning", "onboardAccessibility", "narrator", "lang");
    static final String SOUND = "soundCategory_";

    /// True when this profile's instance takes part in sharing settings. The legacy 1.8.9
    /// profile does not.
    static boolean takesPart(Profiles.Profile seed) {
        // Both the profile id and the game version are checked. Either one marks the profile as
        // left out of settings sharing, and a null profile never takes part.
        return seed != null
                && !"welmebex-legacy-1.8.9".equals(seed.id())
                && !"1.8.9".equals(seed.mc());
    }

    /// Brings in the shared settings from the most recently played other instance, and syncs the
    /// server lists.
    void apply(Profiles.Profile seed, List<Profiles.Profile> seeds, Task task) {
        try {
            Map<String, Object> settings = settings();
            // Only a stored true turns the feature on, but each part stays on unless it is stored
            // as false. A missing or non-boolean value therefore means off for "enabled" and on
            // for the other four.
            if (!Boolean.TRUE.equals(settings.get("enabled")) || seed == null) {
                return;
            }
            Path mine = instance(seed);
            // Servers are synced for every profile, also those that do not share settings.
            if (!Boolean.FALSE.equals(settings.get("servers"))) {
                syncServers(seed, seeds);
            }
            if (!takesPart(seed)) {
                return;
            }
            long minePlayed = SpaceSaver.lastPlayed(mine);
            Profiles.Profile newest = null;
            // The search starts at this instance's own time, so another instance wins only if it
            // was played strictly later. On a tie, or when this instance is the newest, its own
            // settings are left alone.
            long newestPlayed = minePlayed;
            for (Profiles.Profile other : seeds) {
                if (other.id().equals(seed.id()) || !takesPart(other)) {
                    continue;
                }
                Path theirs = instance(other);
                // An instance without an options.txt has nothing to offer and can never be picked
                // as the source.
                if (!Files.isRegularFile(theirs.resolve("options.txt"))) {
                    continue;
                }
                long theirPlayed = SpaceSaver.lastPlayed(theirs);
                if (theirPlayed > newestPlayed) {
                    newest = other;
                    newestPlayed = theirPlayed;
                }
            }
            if (newest == null) {
                return;
            }
            if (task != null) {
                task.step("Syncing settings from " + newest.name(), -1);
            }
            Path from = instance(newest);
            boolean keys = !Boolean.FALSE.equals(settings.get("keys"));
            boolean game = !Boolean.FALSE.equals(settings.get("game"));
            // With both flags off, options.txt is not touched at all.
            if (keys || game) {
                mergeOptions(from.resolve("options.txt"), mine.resolve("options.txt"), keys, game);
            }
            if (!Boolean.FALSE.equals(settings.get("mod"))) {
                copyIfNewer(from.resolve("config").resolve("welmebex.json"), mine.resolve("config").resolve("welmebex.json"));
                copyIfNewer(from.resolve("config").resolve("welmebex").resolve("qol.json"),
                        mine.resolve("config").resolve("welmebex").resolve("qol.json"));
            }
        } catch (Exception ex) {
            // Failures are only logged.
            System.err.println("Settings not synced: " + ex);
        }
    }

    /// Shared state of the server lists between all instances, kept apart from settings-sync.json.
    ///
    /// `baseline` is each instance's list as of the last sync: a server that left the baseline
    /// somewhere counts as removed, and one that appeared again stops being removed. `removed`
    /// maps removed servers to the time they were removed; `order` and `orderAt` hold the last
    /// order the player set and when.
    Path serversState() {
        return home.resolve("servers-sync.json");
    }

    /// Brings the servers.dat of the given instance into line with the others: servers removed
    /// anywhere are removed from it, servers from the other instances are merged in, and the
    /// player's order is applied when the game has not changed the file since. Returns all
    /// servers currently recorded as removed.
    synchronized Set<String> syncServers(Profiles.Profile seed, List<Profiles.Profile> seeds) {
        Map<String, Object> state = new LinkedHashMap<>();
        try {
            state.putAll(Json.obj(Json.parse(Files.readString(serversState()))));
        } catch (Exception ignored) {
            // No sync yet.
        }
        Map<String, Object> baseline = new LinkedHashMap<>(Json.obj(state.get("baseline")));
        Map<String, Object> removed = new LinkedHashMap<>(Json.obj(state.get("removed")));
        long now = System.currentTimeMillis();
        Map<String, Set<String>> keyOf = new LinkedHashMap<>();
        for (Profiles.Profile other : seeds) {
            // Only instances whose servers.dat could be read take part. An unreadable one also
            // drops out of the new baseline, so its next sync starts fresh.
            Set<String> keys = ServersDat.keys(instance(other).resolve("servers.dat"));
            if (keys != null) {
                keyOf.put(other.id(), keys);
            }
        }
        for (Map.Entry<String, Set<String>> entry : keyOf.entrySet()) {
            // An instance with no baseline entry yet is being seen for the first time. Nothing is
            // counted as removed or restored from it; it only gets a baseline at the end.
            if (!(baseline.get(entry.getKey()) instanceof List<?> old)) {
                continue;
            }
            Set<String> was = new java.util.HashSet<>();
            for (Object key : old) {
                if (key instanceof String k) {
                    was.add(k);
                }
            }
            // Entries that left this instance's list since the last sync count as removed.
            for (String key : was) {
                if (!entry.getValue().contains(key)) {
                    removed.put(key, now);
                }
            }
            // A server that appeared again is no longer removed.
            for (String key : entry.getValue()) {
                if (!was.contains(key)) {
                    removed.remove(key);
                }
            }
        }
        // A copy taken before the cleaning and merging below, so those steps work from one fixed
        // set.
        Set<String> gone = new java.util.HashSet<>(removed.keySet());
        if (seed != null) {
            Path target = instance(seed).resolve("servers.dat");
            List<String> order = orderList(state);
            // The saved order is applied only if one was set and servers.dat has not been
            // modified since.
            boolean keepOrder = !order.isEmpty() && orderAt(state) > 0
                    && lastModified(target) <= orderAt(state);
            try {
                ServersDat.remove(target, gone);
            } catch (Exception ex) {
                System.err.println("Servers not cleaned in " + seed.id() + ": " + ex);
            }
            for (Profiles.Profile other : seeds) {
                if (other.id().equals(seed.id())) {
                    continue;
                }
                try {
                    ServersDat.merge(instance(other).resolve("servers.dat"), target, gone);
                } catch (Exception ex) {
                    System.err.println("Servers not synced from " + other.id() + ": " + ex);
                }
            }
            if (keepOrder) {
                try {
                    ServersDat.order(target, order);
                } catch (Exception ex) {
                    System.err.println("Server order not applied in " + seed.id() + ": " + ex);
                }
            }
            // The target is read again after the writes. The baseline must then hold the list as
            // it was left, so the next sync does not take this sync's own changes for the
            // player's.
            Set<String> afterKeys = ServersDat.keys(target);
            if (afterKeys != null) {
                keyOf.put(seed.id(), afterKeys);
            }
        }
        // A new baseline: the new list of each instance that was read.
        Map<String, Object> baselineNow = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : keyOf.entrySet()) {
            baselineNow.put(entry.getKey(), new java.util.ArrayList<>(entry.getValue()));
        }
        // Keep only the 500 most recent removals.
        if (removed.size() > 500) {
            java.util.List<Map.Entry<String, Object>> sorted = new java.util.ArrayList<>(removed.entrySet());
            sorted.sort(java.util.Comparator.comparingLong(
                    entry -> entry.getValue() instanceof Number n ? n.longValue() : 0L));
            for (int i = 0; i < sorted.size() - 500; i++) {
                removed.remove(sorted.get(i).getKey());
            }
        }
        Map<String, Object> newState = new LinkedHashMap<>();
        newState.put("baseline", baselineNow);
        newState.put("removed", removed);
        // Both values are copied together, taking the presence of "order" as the signal.
        if (state.get("order") != null) {
            // order and orderAt are written by server-list operations only; a sync keeps them as they are.
            newState.put("order", state.get("order"));
            newState.put("orderAt", state.get("orderAt"));
        }
        try {
            Bootstrap.atomic(serversState(), Json.write(newState));
        } catch (Exception ex) {
            // The list itself is written; only the memory of deletions is lost.
            System.err.println("Server sync state not saved: " + ex);
        }
        return new java.util.HashSet<>(removed.keySet());
    }

    /// Servers recorded as removed, when server sync is on; empty otherwise or on failure.
    Set<String> removedServers(List<Profiles.Profile> seeds) {
        Map<String, Object> settings = settings();
        if (!Boolean.TRUE.equals(settings.get("enabled")) || Boolean.FALSE.equals(settings.get("servers"))) {
            return Set.of();
        }
        try {
            return syncServers(null, seeds);
        } catch (Exception ex) {
            return Set.of();
        }
    }

    /// Host name or IP with an optional :port.
    static final Pattern ADDRESS = Pattern.compile("[A-Za-z0-9.:_-]{1,260}");

    static long lastModified(Path file) {
        try {
            return java.nio.file.Files.getLastModifiedTime(file).toMillis();
        } catch (Exception ex) {
            return 0;
        }
    }

    static List<String> orderList(Map<String, Object> state) {
        List<String> out = new java.util.ArrayList<>();
        if (state.get("order") instanceof List<?> order) {
            for (Object o : order) {
                if (o instanceof String s) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    static long orderAt(Map<String, Object> state) {
        return state.get("orderAt") instanceof Number n ? n.longValue() : 0;
    }

    /// Whether the settings synchronisation is on and the server list with it.
    boolean serversShared() {
        Map<String, Object> settings = settings();
        return Boolean.TRUE.equals(settings.get("enabled")) && !Boolean.FALSE.equals(settings.get("servers"));
    }

    /// The profiles sorted by when the game was last played in them, most recent first.
    List<Profiles.Profile> recentFirst(List<Profiles.Profile> seeds) {
        java.util.List<Profiles.Profile> sorted = new java.util.ArrayList<>(seeds);
        // b is compared with a so that the larger last-played time comes first.
        sorted.sort((a, b) -> Long.compare(
                SpaceSaver.lastPlayed(instance(b)),
                SpaceSaver.lastPlayed(instance(a))));
        return sorted;
    }

    /// The server keys of all instances, most recently played first, without duplicates and
    /// without servers recorded as removed.
    List<String> listKeys(List<Profiles.Profile> seeds) {
        Set<String> seen = new LinkedHashSet<>();
        Set<String> gone = removedServers(seeds);
        for (Profiles.Profile seed : recentFirst(seeds)) {
            for (var entry : ServersDat.read(instance(seed).resolve("servers.dat"))) {
                // Entries with an empty key are skipped, along with servers on the removal record.
                if (!entry.key().isEmpty() && !gone.contains(entry.key())) {
                    seen.add(entry.key());
                }
            }
        }
        return new java.util.ArrayList<>(seen);
    }

    /// The server address is written into the game's own file, so only its valid form is accepted.
    static String cleanAddress(String address) {
        String clean = address == null ? "" : address.trim();
        if (clean.isEmpty()) {
            throw new IllegalArgumentException("Enter a server address");
        }
        // Letters, digits, '.', ':', '_' and '-' only: no control characters or spaces.
        if (!ADDRESS.matcher(clean).matches()) {
            throw new IllegalArgumentException("Bad server address: use a host name or IP with an optional :port");
        }
        return clean;
    }

    static String cleanName(String name, String fallback) {
        // Control characters are stripped before trimming. A name that ends up empty takes the
        // fallback, which callers pass as the address.
        String clean = name == null ? "" : name.replaceAll("\\p{Cntrl}", "").trim();
        if (clean.isEmpty()) {
            clean = fallback;
        }
        // Names are capped at 64 characters.
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    /**
     * The removal record changes in a fixed sequence: "kept" keys are recorded as removed with the
     * current time, then "gone" keys are taken off. A key found in both ends up not removed.
     * Nothing happens while server sharing is off.
     */
    private void note(List<Profiles.Profile> seeds, Set<String> kept, Set<String> gone, List<String> order) {
        if (!serversShared()) {
            return;
        }
        Map<String, Object> state = new LinkedHashMap<>();
        try {
            state.putAll(Json.obj(Json.parse(Files.readString(serversState()))));
        } catch (Exception ignored) {
            // No state yet.
        }
        Map<String, Object> removed = new LinkedHashMap<>(Json.obj(state.get("removed")));
        for (String key : kept) {
            removed.put(key, System.currentTimeMillis());
        }
        for (String key : gone) {
            removed.remove(key);
        }
        state.put("removed", removed);
        // A null order leaves the saved order and its time as they were.
        if (order != null) {
            state.put("order", new java.util.ArrayList<>(order));
            // One second ahead, so the writes made just now still count as made before the order.
            state.put("orderAt", System.currentTimeMillis() + 1000);
        }
        try {
            Bootstrap.atomic(serversState(), Json.write(state));
        } catch (Exception ex) {
            System.err.println("Server list state not saved: " + ex);
        }
        // Refresh the baseline so the next sync does not undo the change.
        syncServers(null, seeds);
    }

    private void checkNew(List<Profiles.Profile> seeds, String key) {
        for (Profiles.Profile seed : seeds) {
            Set<String> keys = ServersDat.keys(instance(seed).resolve("servers.dat"));
            if (keys != null && keys.contains(key)) {
                throw new IllegalArgumentException("This server is already in your list");
            }
        }
    }

    /// Adds a server. With server sync on it goes into every existing instance; without it, into
    /// the most recently played profile that already has servers, or else the most recently played
    /// one. Returns the names of the profiles it was added to.
    synchronized List<String> listAdd(String name, String address, List<Profiles.Profile> seeds) throws IOException {
        String addr = cleanAddress(address);
        String title = cleanName(name, addr);
        // Keys are lower-cased with the root locale so address comparison ignores case and does
        // not depend on the default locale.
        String key = addr.toLowerCase(java.util.Locale.ROOT);
        if (seeds.isEmpty()) {
            throw new IllegalStateException("No profile to put the server into");
        }
        checkNew(seeds, key);
        boolean shared = serversShared();
        List<Profiles.Profile> targets = new java.util.ArrayList<>();
        if (shared) {
            for (Profiles.Profile seed : seeds) {
                if (Files.isDirectory(instance(seed))) {
                    targets.add(seed);
                }
            }
        } else {
            for (Profiles.Profile seed : recentFirst(seeds)) {
                // With sharing off, the server goes into exactly one profile: the first in recency
                // order whose list is not empty.
                if (!ServersDat.read(instance(seed).resolve("servers.dat")).isEmpty()) {
                    targets.add(seed);
                    break;
                }
            }
        }
        if (targets.isEmpty()) {
            // Safe, since seeds was checked to be non-empty above. This is reached with sharing on
            // when no instance folder exists yet, or with sharing off when no list has servers.
            targets.add(recentFirst(seeds).get(0));
        }
        java.util.List<String> added = new java.util.ArrayList<>();
        for (Profiles.Profile seed : targets) {
            if (ServersDat.add(instance(seed).resolve("servers.dat"), title, addr) > 0) {
                added.add(seed.name());
            }
        }
        if (added.isEmpty()) {
            throw new IOException("The server list of the game could not be written");
        }
        // Put the new server last in the order.
        java.util.List<String> order = listKeys(seeds);
        order.remove(key);
        order.add(key);
        // The new key is taken off the removal record, so a later sync does not delete it again
        // from the lists it was just added to.
        note(seeds, Set.of(), Set.of(key), order);
        return added;
    }

    /// Edits the name and address of a server, found by its old address, in every instance. A new
    /// address is first checked against all instances' lists. Returns the number of entries changed.
    synchronized int listEdit(String oldAddress, String name, String address, List<Profiles.Profile> seeds) throws IOException {
        // The old address is only trimmed and lower-cased, not validated, because it must match
        // the key as it already stands in the lists.
        String oldK = oldAddress == null ? "" : oldAddress.trim().toLowerCase(java.util.Locale.ROOT);
        String addr = cleanAddress(address);
        String title = cleanName(name, addr);
        String newK = addr.toLowerCase(java.util.Locale.ROOT);
        if (!newK.equals(oldK)) {
            checkNew(seeds, newK);
        }
        int total = 0;
        for (Profiles.Profile seed : seeds) {
            total += ServersDat.edit(instance(seed).resolve("servers.dat"), oldK, title, addr);
        }
        // A change of name only leaves the sync state alone. A new address takes the old one's
        // place in the order, the old key is recorded as removed, and the new key is taken off the
        // record.
        if (total > 0 && !newK.equals(oldK)) {
            java.util.List<String> order = listKeys(seeds);
            int at = order.indexOf(oldK);
            if (at >= 0) {
                order.set(at, newK);
            }
            note(seeds, Set.of(oldK), Set.of(newK), order);
        }
        return total;
    }

    /// Deletes the server from every instance. Returns the number of entries deleted.
    synchronized int listRemove(String address, List<Profiles.Profile> seeds) throws IOException {
        String key = address == null ? "" : address.trim().toLowerCase(java.util.Locale.ROOT);
        int total = 0;
        for (Profiles.Profile seed : seeds) {
            total += ServersDat.remove(instance(seed).resolve("servers.dat"), Set.of(key));
        }
        if (total > 0) {
            java.util.List<String> order = listKeys(seeds);
            order.remove(key);
            // Recording the key as removed makes later syncs drop it from any list that still
            // holds it.
            note(seeds, Set.of(key), Set.of(), order);
        }
        return total;
    }

    /// Applies a common order to every instance's list. Servers not in the given order are added
    /// after it, in their current order.
    synchronized int listOrder(List<String> order, List<Profiles.Profile> seeds) throws IOException {
        java.util.List<String> full = new java.util.ArrayList<>();
        for (String a : order) {
            // Blank and repeated keys are dropped; later repeats lose. For example, ["B", "a",
            // "b"] over lists holding a, b and c gives [b, a, c].
            String k = a == null ? "" : a.trim().toLowerCase(java.util.Locale.ROOT);
            if (!k.isEmpty() && !full.contains(k)) {
                full.add(k);
            }
        }
        // The rest follow in listKeys order: most recently played instance first, removed servers
        // left out.
        for (String k : listKeys(seeds)) {
            if (!full.contains(k)) {
                full.add(k);
            }
        }
        int total = 0;
        for (Profiles.Profile seed : seeds) {
            total += ServersDat.order(instance(seed).resolve("servers.dat"), full);
        }
        // Remember the order so later syncs apply it.
        note(seeds, Set.of(), Set.of(), full);
        return total;
    }

    /// A profile's instance folder.
    Path instance(Profiles.Profile seed) {
        return home.resolve("instances").resolve(seed.id());
    }

    static boolean wanted(String key, boolean keys, boolean game) {
        // Every key binding follows the keys flag and every sound volume follows the game flag.
        // Any other line is shared only if it is listed in GAME.
        if (key.startsWith("key_")) {
            return keys;
        }
        if (key.startsWith(SOUND)) {
            return game;
        }
        return game && GAME.contains(key);
    }

    /// Copies only the chosen lines of options.txt into the other instance's options, so each
    /// profile's values for the rest stay its own.
    static void mergeOptions(Path from, Path to, boolean keys, boolean game) throws IOException {
        Map<String, String> chosen = new LinkedHashMap<>();
        for (String line : Files.readAllLines(from, StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            // The key is the text before the first colon. A line with no colon, or one that starts
            // with a colon, is never shared. If the source repeats a key, its last line wins.
            if (colon > 0 && wanted(line.substring(0, colon), keys, game)) {
                chosen.put(line.substring(0, colon), line);
            }
        }
        if (chosen.isEmpty()) {
            return;
        }
        List<String> out = new java.util.ArrayList<>();
        Set<String> written = new java.util.HashSet<>();
        if (Files.isRegularFile(to)) {
            for (String line : Files.readAllLines(to, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                String key = colon > 0 ? line.substring(0, colon) : null;
                // Lines of the target keep their place, and a chosen key replaces each line that
                // has it. Chosen keys the target lacks are added at the end in the source's order.
                if (key != null && chosen.containsKey(key)) {
                    out.add(chosen.get(key));
                    written.add(key);
                } else {
                    out.add(line);
                }
            }
        }
        for (Map.Entry<String, String> entry : chosen.entrySet()) {
            if (!written.contains(entry.getKey())) {
                out.add(entry.getValue());
            }
        }
        Files.createDirectories(to.getParent());
        // Lines are rewritten joined by "\n" with a final newline, whatever line endings the file
        // had before.
        Files.writeString(to, String.join("\n", out) + "\n", StandardCharsets.UTF_8);
    }

    static void copyIfNewer(Path from, Path to) throws IOException {
        if (!Files.isRegularFile(from)) {
            return;
        }
        // A target that is as new as the source, or newer, is kept. Equal times do not copy.
        if (Files.isRegularFile(to)
                && Files.getLastModifiedTime(to).toMillis() >= Files.getLastModifiedTime(from).toMillis()) {
            return;
        }
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /// Merges the server entries of one servers.dat into another.
    static void mergeServers(Path from, Path to) throws IOException {
        ServersDat.merge(from, to);
    }
}
