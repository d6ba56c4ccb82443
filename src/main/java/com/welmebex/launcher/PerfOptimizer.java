/*
 * Plans and applies performance changes to a game profile. scan reads every mod jar in the mods
 * folder, plan combines that with an online lookup and the fixed catalog into proposal items and
 * skip reasons, and apply carries out the items the caller picked by key. Managed profiles are
 * only offered their switched off jars again; custom profiles also get catalog mods resolved on
 * Modrinth in parallel. Every profile that is not managed also gets options.txt suggestions. apply
 * reads nothing but the item list of a plan result, and each change it makes is added to a state
 * file under the profile, which undo reverses and undoInfo summarises.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/// Performance optimizer : checks a profile against a catalog of performance mods, proposes
/// the missing ones, offers to turn switched off ones back on and suggests client options
/// that cost FPS.
/// Every change is recorded in `<profile>/.welmebex-optimize/state.json` (before state
/// included), which is what [#undo(Path)] rolls back.
final class PerfOptimizer {

    /**
     * Folder inside the profile that holds the state file and the copy of options.txt taken before
     * the first option edit; undo deletes both and then tries the folder itself.
     */
    static final String DIR = ".welmebex-optimize";
    /// One catalog entry : slugs per loader family, the mod ids that count as installed and
    /// rival mods that already do the same job.
    record Slot(String key, String title, String why,
                Map<String,List<String>> slugs,
                Set<String> ids,
                Map<String,String> rivals,
                boolean optional,
                String os) {
        /**
         * A loader family the slot lists no slugs for gets the empty list, which customPlan reads
         * as "this slot does not apply", e.g. the lithium slot for family forge.
         */
        List<String> slugsFor(String family) {
            return slugs.getOrDefault(family, List.of());
        }
    }

    /**
     * The Modrinth queries the planner needs, kept behind an interface so plan and resolve take
     * any implementation; every method may throw, and plan treats a throw from identify as being
     * offline.
     */
    interface Lookup {
        /// Identify the given mod hashes. Returns sha1 -> {id, slug}, unknown hashes are
        /// missing from the map.
        Map<String,Map<String,Object>> identify(List<String> sha1s) throws Exception;
        /// Modrinth project by slug, null when it does not exist.
        Map<String,Object> project(String slug) throws Exception;
        /// Versions of a project for a loader list and one game version.
        List<Map<String,Object>> versions(String projectId, List<String> loaders, String mc) throws Exception;
    }

    /**
     * Installs one project version into the profile; apply detects what was written by listing the
     * .jar names of the mods folder before and after the call.
     */
    interface Installer {
        void install(String project, String version, Profiles.Profile profile, Path dir) throws Exception;
    }

    /**
     * Renderer mod ids mapped to display names. It serves as the rival map of both the renderer
     * and iris slots, so any of these ids in the folder, even switched off, makes those slots
     * skip.
     */
    static final Map<String,String> RENDERERS = Map.of(
            "optifabric", "OptiFine",
            "optifine", "OptiFine",
            "vulkanmod", "VulkanMod",
            "canvas", "Canvas");

    /// The same slugs for Fabric, NeoForge and Forge.
    private static Map<String,List<String>> all(String... slugs) {
        // legacy-fabric is not among the keys, so a slot built with this helper never applies to
        // that family.
        return Map.of("fabric", List.of(slugs), "neoforge", List.of(slugs), "forge", List.of(slugs));
    }

    /**
     * Order matters: customPlan walks the list front to back and tracks the active renderer from
     * the first slot, so the iris slot, listed later, sees which renderer was found or proposed.
     * Only the windows slot lists slugs for legacy-fabric, and the last field (null for any) is
     * compared with the os string passed to plan.
     */
    static final List<Slot> CATALOG = List.of(
            new Slot("renderer", "Sodium", "Much faster chunk rendering, the biggest FPS gain",
                    Map.of("fabric", List.of("sodium"), "neoforge", List.of("sodium", "embeddium"),
                            "forge", List.of("embeddium")),
                    Set.of("sodium", "embeddium", "rubidium", "magnesium", "celeritas"),
                    RENDERERS, false, null),
            new Slot("lithium", "Lithium", "Faster game logic: ticking, mob AI, physics",
                    Map.of("fabric", List.of("lithium"), "neoforge", List.of("lithium")),
                    Set.of("lithium", "canary", "radium", "roadrunner"), Map.of(), false, null),
            new Slot("immediatelyfast", "ImmediatelyFast", "Faster HUD, text and item rendering",
                    all("immediatelyfast"), Set.of("immediatelyfast"), Map.of(), false, null),
            new Slot("entityculling", "Entity Culling", "Skips mobs and block entities you cannot see",
                    all("entityculling"), Set.of("entityculling"), Map.of(), false, null),
            new Slot("ferritecore", "FerriteCore", "Uses less memory",
                    all("ferrite-core"), Set.of("ferritecore"), Map.of(), false, null),
            new Slot("modernfix", "ModernFix", "Faster start and less memory",
                    Map.of("fabric", List.of("modernfix-mvus", "modernfix"), "neoforge", List.of("modernfix"),
                            "forge", List.of("modernfix")),
                    Set.of("modernfix"), Map.of(), false, null),
            new Slot("dynamic_fps", "Dynamic FPS", "Lower frame rate while the game is in the background",
                    all("dynamic-fps"), Set.of("dynamic_fps"), Map.of("fpsreducer", "FPS Reducer"), false, null),
            new Slot("particle_core", "Particle Core", "Faster particles",
                    all("particle-core"), Set.of("particle_core"), Map.of(), false, null),
            new Slot("ixeris", "Ixeris", "Window and input events off the render thread",
                    all("ixeris"), Set.of("ixeris"), Map.of(), false, null),
            new Slot("obe", "Optimized Block Entities", "Faster chests, signs and other block entities",
                    all("obe"), Set.of("obe"), Map.of("enhancedblockentities", "Enhanced Block Entities"), false, null),
            new Slot("scalablelux", "ScalableLux", "Faster light updates",
                    Map.of("fabric", List.of("scalablelux"), "neoforge", List.of("scalablelux")),
                    Set.of("scalablelux"), Map.of("starlight", "Starlight", "phosphor", "Phosphor"), false, null),
            new Slot("windows", "Windows Priority Boost", "Windows runs Minecraft as a game (MMCSS priority)",
                    Map.of("fabric", List.of("windows-priority-boost"),
                            "legacy-fabric", List.of("windows-priority-boost")),
                    Set.of("windows-priority-boost", "windows_priority_boost"), Map.of(), false, "windows"),
            new Slot("mac", "Slipstream", "Smoother frame presentation on macOS",
                    Map.of("fabric", List.of("slipstream")), Set.of("slipstream"), Map.of(), false, "osx"),
            new Slot("iris", "Iris", "Shader packs (only needed if you use shaders)",
                    Map.of("fabric", List.of("iris"), "neoforge", List.of("iris")),
                    Set.of("iris", "oculus"), RENDERERS, true, null),
            new Slot("modmenu", "Mod Menu", "A Mods button with the settings of your mods",
                    Map.of("fabric", List.of("modmenu")), Set.of("modmenu"), Map.of(), true, null)
    );

    /**
     * file is the name as found on disk. ids gathers the main id, any provides, every toml modId
     * and the bundled-class marker, and it is what the duplicate and rival checks compare. version
     * stays "0" when no metadata gives one.
     */
    record Jar(String file, boolean enabled, String id, String version,
               Set<String> ids, Map<String,List<String>> breaks, Map<String,List<String>> depends, String sha1) {
        /**
         * Strips the suffix of a disabled jar, e.g. "a.jar.disabled" minus its last 9 characters
         * gives "a.jar".
         */
        String base() { return enabled ? file : file.substring(0, file.length() - ".disabled".length()); }
    }

    /**
     * Multiline mode lets ^ match at every line start, so each modId = "..." line of a toml file
     * is captured, not just the first one; only quoted values match.
     */
    private static final Pattern TOML_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    /**
     * File name of the record inside DIR, always written to a .tmp file first and then moved into
     * place.
     */
    static final String STATE = "state.json";

    private PerfOptimizer() {}

    /// Parse every top level jar of `mods` into a [Jar] plus its sha1. A missing directory
    /// gives the empty list.
    static List<Jar> scan(Path mods) {
        List<Jar> out = new ArrayList<>();
        if (!Files.isDirectory(mods)) return out;
        List<Path> all;
        try (Stream<Path> s = Files.list(mods)) {
            // Hidden files are left out and only regular files ending in .jar or .jar.disabled are
            // kept. Sorting gives a stable order, so later first-match lookups such as firstById
            // pick the jar whose name sorts first.
            all = s.filter(p -> {
                String n = p.getFileName().toString();
                return Files.isRegularFile(p)
                        && !n.startsWith(".")
                        && (n.endsWith(".jar") || n.endsWith(".jar.disabled"));
            }).sorted().toList();
        } catch (Exception e) {
            // A listing failure gives the empty list, the same as a missing folder.
            return out;
        }
        for (Path p : all) {
            String fn = p.getFileName().toString();
            // enabled follows the suffix alone: any kept name that does not end in .jar is a
            // .jar.disabled.
            boolean enabled = fn.endsWith(".jar");
            String id = null;
            String version = "0";
            String sha = null;
            Set<String> ids = new LinkedHashSet<>();
            Map<String,List<String>> breaks = new LinkedHashMap<>();
            Map<String,List<String>> depends = new LinkedHashMap<>();
            // A hashing failure leaves sha null, and callers then leave this jar out of the online
            // identification.
            try { sha = Net.hex("SHA-1", p); } catch (Exception ignored) {}
            try (ZipFile zip = new ZipFile(p.toFile())) {
                ZipEntry fabric = zip.getEntry("fabric.mod.json");
                ZipEntry quilt = zip.getEntry("quilt.mod.json");
                // fabric.mod.json wins when a jar holds both metadata files. Only that branch
                // reads provides, breaks and depends, so quilt jars carry empty rule maps.
                if (fabric != null) {
                    String txt = new String(zip.getInputStream(fabric).readAllBytes(), StandardCharsets.UTF_8);
                    // A leading byte order mark is dropped before parsing.
                    if (txt.startsWith("\ufeff")) txt = txt.substring(1);
                    Map<String,Object> j = Json.obj(Json.parse(txt));
                    id = Json.str(j.get("id"));
                    version = Json.str(j.get("version"), "0");
                    for (Object ev : Json.arr(j.get("provides")))
                        if (ev instanceof String sv) ids.add(sv);
                    preds(j.get("breaks"), breaks);
                    preds(j.get("depends"), depends);
                } else if (quilt != null) {
                    String txt = new String(zip.getInputStream(quilt).readAllBytes(), StandardCharsets.UTF_8);
                    Map<String,Object> q = Json.obj(Json.parse(txt));
                    Map<String,Object> ql = Json.obj(q.get("quilt_loader"));
                    id = Json.str(ql.get("id"));
                    version = Json.str(ql.get("version"), "0");
                }
                // Both toml files are read when present. The first modId becomes the id only when
                // no json gave one, but every modId joins ids.
                for (String f : List.of("META-INF/neoforge.mods.toml", "META-INF/mods.toml")) {
                    ZipEntry toml = zip.getEntry(f);
                    if (toml == null) continue;
                    String txt = new String(zip.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = TOML_ID.matcher(txt);
                    while (m.find()) {
                        if (id == null) id = m.group(1);
                        ids.add(m.group(1));
                    }
                }
                // OptiFine ships no fabric.mod.json : it is recognised by its bundled classes.
                if (zip.getEntry("net/optifine/Config.class") != null
                        || zip.getEntry("optifine/Installer.class") != null
                        || zip.getEntry("notch/net/optifine/Config.class") != null)
                    ids.add("optifine");
            } catch (Exception | StackOverflowError ignored) {
            }
            // Whatever was gathered before a read failure is kept, so an unreadable jar still
            // appears in the list with a null id and version "0".
            if (id != null) ids.add(id);
            // A file name with this prefix adds the same id even when the archive could not be
            // opened.
            if (fn.toLowerCase(Locale.ROOT).startsWith("optifine")) ids.add("optifine");
            out.add(new Jar(fn, enabled, id, version, ids, breaks, depends, sha));
        }
        return out;
    }

    /**
     * Copies a dependency-style block (mod id to one range or to a list of ranges) as strings,
     * e.g. {"x": ">=1.2", "y": ["1.0", "2.0"]} gives x -> [">=1.2"] and y -> ["1.0", "2.0"].
     * Anything but a map is ignored.
     */
    private static void preds(Object block, Map<String,List<String>> into) {
        if (!(block instanceof Map<?,?> m)) return;
        for (Map.Entry<?,?> e : m.entrySet()) {
            List<String> vals = new ArrayList<>();
            if (e.getValue() instanceof List<?> list)
                for (Object v : list) vals.add(String.valueOf(v));
            else vals.add(String.valueOf(e.getValue()));
            into.put(String.valueOf(e.getKey()), vals);
        }
    }

    /// Client options of interest, in the documented `options.txt` `key:value` format.
    static final List<String[]> OPTIONS = List.of(
            new String[]{"entityShadows", "false", "Entity shadows off",
                    "The round shadows under mobs and players"},
            new String[]{"particles", "1", "Particles: Decreased",
                    "Fewer particles (All is 0, Decreased 1, Minimal 2)"}
    );

    /// What Minecraft uses when the line is absent from options.txt.
    static final Map<String,String> OPTION_DEFAULTS = Map.of(
            "entityShadows", "true",
            "particles", "0"
    );

    /**
     * Collapses loaders onto the catalog keys. Anything not listed, quilt included, is treated as
     * fabric, e.g. "quilt" -> "fabric".
     */
    static String family(Profiles.Profile p) {
        return switch (p.loader()) {
            case "legacy-fabric" -> "legacy-fabric";
            case "neoforge" -> "neoforge";
            case "forge" -> "forge";
            case "vanilla" -> "vanilla";
            default -> "fabric";
        };
    }

    /**
     * Display name for messages. Unlike family, quilt keeps its own label here, and only unknown
     * loaders read "Fabric".
     */
    static String loaderName(String loader) {
        return switch (loader) {
            case "legacy-fabric" -> "Legacy Fabric";
            case "quilt" -> "Quilt";
            case "neoforge" -> "NeoForge";
            case "forge" -> "Forge";
            case "vanilla" -> "Vanilla";
            default -> "Fabric";
        };
    }

    /**
     * Live implementation over the Modrinth web API. identify costs two requests: one maps hashes
     * to versions, and one batched project lookup fetches the slugs.
     */
    static final Lookup ONLINE = new Lookup() {
        @Override
        public Map<String,Map<String,Object>> identify(List<String> sha1s) throws Exception {
            Map<String,Map<String,Object>> out = new HashMap<>();
            // No request at all for an empty hash list.
            if (sha1s.isEmpty()) return out;
            Map<String,Object> idents = Json.obj(Json.parse(Net.post("https://api.modrinth.com/v2/version_files",
                    Json.write(Map.of("hashes", sha1s, "algorithm", "sha1")))));
            // Distinct project ids in response order, so the second request asks for each project
            // once.
            Set<String> pids = new LinkedHashSet<>();
            for (var e : idents.entrySet()) {
                String pid = Json.str(Json.obj(e.getValue()).get("project_id"));
                if (pid != null) pids.add(pid);
            }
            Map<String,String> slugs = new HashMap<>();
            if (!pids.isEmpty()) {
                // The ids are sent as one JSON array in the query. A project missing from this
                // reply leaves its slug as the empty string below.
                for (Object p : Json.arr(Json.parse(Modrinth.get("projects?ids="
                        + Modrinth.q(Json.write(new ArrayList<>(pids)))))))
                    slugs.put(Json.str(Json.obj(p).get("id")), Json.str(Json.obj(p).get("slug"), ""));
            }
            // Hashes absent from the first reply stay absent from the result, which is how callers
            // tell unidentified jars apart.
            for (var e : idents.entrySet()) {
                String pid = Json.str(Json.obj(e.getValue()).get("project_id"));
                if (pid != null) out.put(e.getKey(), Map.of("id", pid, "slug", slugs.getOrDefault(pid, "")));
            }
            return out;
        }

        @Override
        public Map<String,Object> project(String slug) throws Exception {
            try {
                return Json.obj(Json.parse(Modrinth.get("project/" + Modrinth.q(slug))));
            } catch (IOException e) {
                // A not-found reply is recognised from the exception message text and turned into
                // null, so resolve moves on to the next slug; other I/O errors propagate.
                if (String.valueOf(e.getMessage()).contains("404")) return null;
                throw e;
            }
        }

        @Override
        public List<Map<String,Object>> versions(String projectId, List<String> loaders, String mc) throws Exception {
            List<Map<String,Object>> out = new ArrayList<>();
            // Loaders and the single game version are sent as JSON-encoded arrays; resolve still
            // checks each returned version against both.
            for (Object v : Json.arr(Json.parse(Modrinth.get("project/" + Modrinth.q(projectId) + "/version"
                    + "?loaders=" + Modrinth.q(Json.write(loaders))
                    + "&game_versions=" + Modrinth.q(Json.write(List.of(mc))))))) out.add(Json.obj(v));
            return out;
        }
    };

    /**
     * Default installer that passes each call to Modrinth.install with a fresh empty set and null
     * as the last argument.
     */
    static final Installer MODRINTH = (project, version, profile, dir) ->
            Modrinth.install(project, version, profile, dir, new HashSet<>(), null);

    /// Build the optimization plan for a profile. Always returns a result, `offline` is set
    /// when the installed mods could not be identified.
    static Map<String,Object> plan(Profiles.Profile p, Path dir, String os, Lookup lookup) {
        Map<String,Object> result = new LinkedHashMap<>();
        String family = family(p);
        result.put("id", p.id());
        result.put("name", p.name());
        result.put("mc", p.mc());
        result.put("loader", p.loader());
        result.put("loaderName", loaderName(p.loader()));
        List<Jar> jars = scan(dir.resolve("mods"));
        // Counts every scanned jar, switched off ones included.
        result.put("mods", (long) jars.size());
        List<Map<String,Object>> items = new ArrayList<>();
        List<Map<String,Object>> skipped = new ArrayList<>();
        List<String> already = new ArrayList<>();
        Map<String,Map<String,Object>> idents = new HashMap<>();
        boolean offline = false;
        // Any identify failure leaves idents empty and marks the plan offline; only the custom
        // path reacts to that flag.
        try {
            idents = lookup.identify(jars.stream().map(Jar::sha1).filter(Objects::nonNull).toList());
        } catch (Exception e) {
            offline = true;
        }
        // Three kinds: profiles the default pack applies to, vanilla family profiles that only get
        // option items, and every other custom profile.
        boolean managed = DefaultPack.applies(p);
        result.put("kind", managed ? "managed" : "vanilla".equals(family) ? "vanilla" : "custom");
        if (managed)
            managedPlan(p, dir, os, jars, idents, items, skipped, result);
        else if (!"vanilla".equals(family)) {
            // Offline custom plans get no mod suggestions, but they still get the option items
            // below.
            if (offline) result.put("offline", true);
            else customPlan(p, dir, os, lookup, jars, idents, items, skipped, already);
        }
        // Client options : every profile the default pack does not manage.
        if (!managed) {
            Map<String,String> opts = readOptions(dir);
            for (String[] o : OPTIONS) {
                // A missing line counts as the game default: with no entityShadows line cur is
                // "true", which differs from "false", so the item is offered.
                String cur = opts.getOrDefault(o[0], OPTION_DEFAULTS.get(o[0]));
                if (o[1].equals(cur)) continue;
                // particles is only proposed from All (0). A player already on Minimal (2) would
                // get more particles from 1, so that case is skipped.
                if ("particles".equals(o[0]) && !"0".equals(cur)) continue;
                // Option items always start unchecked. Their key is "opt:" plus the option name,
                // and apply cuts that prefix off again.
                items.add(item("opt:" + o[0], "option", o[2], o[3], false));
            }
        }
        result.put("items", items);
        result.put("skipped", skipped);
        result.put("present", already);
        // Describes what earlier applies recorded, not what this plan proposes.
        result.put("undo", undoInfo(dir));
        return result;
    }

    /**
     * Common shape of every proposal. checked is the default tick the caller shows, and callers
     * add further fields such as file or project.
     */
    private static Map<String,Object> item(String key, String type, String title, String why, boolean def) {
        Map<String,Object> it = new LinkedHashMap<>();
        it.put("key", key);
        it.put("type", type);
        it.put("title", title);
        it.put("why", why);
        it.put("checked", def);
        return it;
    }

    /**
     * Entry of a skipped list. apply reuses the same shape for its own failures, and summary joins
     * its title and reason.
     */
    private static Map<String,Object> skip(String title, String reason) {
        Map<String,Object> s = new LinkedHashMap<>();
        s.put("title", title);
        s.put("reason", reason);
        return s;
    }

    /**
     * Only switched off jars of the default pack (or the WelmeBex Perf jar) turn into items,
     * checked by default. Jars the launcher itself holds back are reported as skipped instead.
     */
    private static void managedPlan(Profiles.Profile p, Path dir, String os, List<Jar> jars,
                                    Map<String,Map<String,Object>> idents,
                                    List<Map<String,Object>> items, List<Map<String,Object>> skipped,
                                    Map<String,Object> result) {
        // Slugs or project ids the default pack would install for this profile and os; a jar
        // matches by either form.
        List<String> managedSlugs = DefaultPack.configured(p, os);
        Set<String> held = new HashSet<>();
        // Ids in the held map of the default pack state are reported as skipped instead of
        // proposed. A missing or unreadable state file just leaves held empty.
        try {
            Path store = dir.resolve(DefaultPack.STATE);
            if (Files.isRegularFile(store)) {
                Map<String,Object> j = Json.obj(Json.parse(Files.readString(store)));
                if (j.get("held") instanceof Map<?,?> h)
                    for (Object k : h.keySet()) held.add(String.valueOf(k));
            }
        } catch (Exception ignored) {}
        // present gathers the slug and project id of every identified jar, enabled or not, to
        // count the configured slugs that are missing.
        Set<String> present = new HashSet<>();
        for (Jar jar : jars) {
            Map<String,Object> ident = jar.sha1() == null ? Map.of() : idents.getOrDefault(jar.sha1(), Map.of());
            String slug = Json.str(ident.get("slug"));
            String pid = Json.str(ident.get("id"));
            boolean perf = "welmebex_perf".equals(jar.id());
            boolean isManaged = (slug != null && managedSlugs.contains(slug))
                    || (pid != null && managedSlugs.contains(pid));
            if (slug != null) present.add(slug);
            if (pid != null) present.add(pid);
            // Only switched off jars go on, and of those only the perf jar or a managed one.
            if (jar.enabled() || (!perf && !isManaged)) continue;
            // Name order: the fixed label for the perf jar, then NAMES by mod id, then a name
            // derived from the file name.
            String name = perf ? "WelmeBex Perf"
                    : jar.id() != null && NAMES.containsKey(jar.id()) ? NAMES.get(jar.id()) : Content.prettyName(jar.file());
            if ((slug != null && held.contains(slug)) || (pid != null && held.contains(pid))) {
                skipped.add(skip(name, "Turned off by the launcher because it conflicts with another mod; it is tried again automatically"));
                continue;
            }
            Map<String,Object> it = item("enable:" + jar.file(), "enable", "Turn " + name + " back on",
                    perf ? "WelmeBex loading and chunk smoothing" : "Managed performance mod you switched off", true);
            it.put("file", jar.file());
            items.add(it);
        }
        // e.g. 5 configured slugs with 4 found gives managedTotal 5 and managedMissing 1. Jars
        // that could not be identified add nothing to present, so their slugs count as missing.
        long missing = managedSlugs.stream().filter(s -> !present.contains(s)).count();
        result.put("managedTotal", (long) managedSlugs.size());
        result.put("managedMissing", missing);
    }

    @SuppressWarnings("unchecked")
    private static void customPlan(Profiles.Profile p, Path dir, String os, Lookup lookup,
                                   List<Jar> jars, Map<String,Map<String,Object>> idents,
                                   List<Map<String,Object>> items, List<Map<String,Object>> skipped,
                                   List<String> already) {
        String family = family(p);
        // Loader list used for the version queries, kept apart from family, which picks the
        // catalog slugs.
        List<String> loaders = Modrinth.modLoaders(p);
        Set<String> allIds = new HashSet<>();
        Set<String> enabledIds = new HashSet<>();
        Set<String> identified = new HashSet<>();
        // firstById keeps the first jar in scan order for each id, so when an enabled and a
        // disabled copy share an id, the one whose name sorts first is used for names and files.
        Map<String,Jar> firstById = new HashMap<>();
        for (Jar jar : jars) {
            allIds.addAll(jar.ids());
            if (jar.enabled()) enabledIds.addAll(jar.ids());
            for (String i : jar.ids()) firstById.putIfAbsent(i, jar);
            Map<String,Object> ident = jar.sha1() == null ? null : idents.get(jar.sha1());
            // Project ids of the jars Modrinth recognised, used later to spot a catalog project
            // that is already present under another file name.
            if (ident != null && ident.get("id") != null) identified.add(Json.str(ident.get("id")));
        }
        // A slot applies when it lists slugs for this family and its os is unset or equal to the
        // os string given to plan.
        List<Slot> work = new ArrayList<>();
        for (Slot slot : CATALOG)
            if (!slot.slugsFor(family).isEmpty() && (slot.os() == null || slot.os().equals(os))) work.add(slot);
        // Resolve every candidate in parallel, one slot costs two round trips.
        Map<Slot,Future<Object[]>> picks = new LinkedHashMap<>();
        // Six daemon threads, so pending lookups never keep the process alive. Every slot is
        // submitted before the loop, which lets network time overlap the local checks.
        ExecutorService pool = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "optimizer"); t.setDaemon(true); return t;
        });
        try {
            for (Slot slot : work) picks.put(slot, pool.submit(() ->
                    resolve(slot, family, loaders, p.mc(), lookup)));
            // Holds the renderer that is enabled, offered for re-enabling or proposed for install;
            // the iris slot reads it later in the same loop.
            String renderer = null;
            for (Slot slot : work) {
                // Rivals count even when switched off, since allIds includes disabled jars.
                String rival = slot.rivals().keySet().stream().filter(allIds::contains).findFirst().orElse(null);
                // An enabled id of the slot is taken before a switched off one.
                String installed = slot.ids().stream().filter(enabledIds::contains).findFirst()
                        .orElse(slot.ids().stream().filter(allIds::contains).findFirst().orElse(null));
                // A disabled renderer only counts once it is offered for re-enabling below.
                if ("renderer".equals(slot.key()) && installed != null && enabledIds.contains(installed))
                    renderer = installed;
                if (installed != null) {
                    Jar jar = firstById.get(installed);
                    if (enabledIds.contains(installed)) {
                        already.add(nice(slot, jar));
                        continue;
                    }
                    // A disabled jar is offered back only when no rival is in the folder, and
                    // unlike in managedPlan this enable item starts unchecked.
                    if (rival == null) {
                        Map<String,Object> it = item("enable:" + jar.file(), "enable", "Turn " + nice(slot, jar) + " back on",
                                slot.why() + ". You switched it off.", false);
                        it.put("file", jar.file());
                        items.add(it);
                        if ("renderer".equals(slot.key())) renderer = installed;
                        continue;
                    }
                    skipped.add(skip(nice(slot, jar), "Switched off, and " + slot.rivals().get(rival) + " is installed"));
                    continue;
                }
                // From here on, no id of the slot is in the folder at all.
                if (rival != null) {
                    skipped.add(skip(slot.title(), slot.rivals().get(rival) + " is installed and does the same job"));
                    continue;
                }
                // Decided before waiting on the lookup: a renderer other than "sodium" already
                // chosen rules iris out.
                if ("iris".equals(slot.key()) && renderer != null && !"sodium".equals(renderer)) {
                    skipped.add(skip(slot.title(), "Iris needs Sodium, this profile uses " + renderer));
                    continue;
                }
                Object[] picked;
                try {
                    // Waits at most 60 seconds. A timeout, an interrupt or any exception thrown
                    // inside resolve all end in this skip.
                    picked = picks.get(slot).get(60, TimeUnit.SECONDS);
                } catch (Exception e) {
                    skipped.add(skip(slot.title(), "Modrinth could not be reached"));
                    continue;
                }
                // Null from resolve means no slug of the slot had a matching release or beta.
                if (picked == null) {
                    skipped.add(skip(slot.title(), "No " + loaderName(p.loader()) + " build for Minecraft " + p.mc()));
                    continue;
                }
                Map<String,Object> project = (Map<String,Object>) picked[0];
                Map<String,Object> version = (Map<String,Object>) picked[1];
                String pid = Json.str(project.get("id"));
                if (identified.contains(pid)) { // same project already in the folder under another file name
                    already.add(Json.str(project.get("title"), slot.title()));
                    continue;
                }
                // No renderer is enabled, offered again or proposed by this point, so iris is held
                // back.
                if ("iris".equals(slot.key()) && renderer == null) {
                    skipped.add(skip(slot.title(), "Iris needs Sodium"));
                    continue;
                }
                // Optional slots start unchecked and the others checked.
                Map<String,Object> it = item("mod:" + pid, "mod", Json.str(project.get("title"), slot.title()),
                        slot.why(), !slot.optional());
                it.put("project", pid);
                it.put("slug", Json.str(project.get("slug")));
                it.put("versionId", Json.str(version.get("id")));
                it.put("version", Json.str(version.get("version_number")));
                it.put("icon", Json.str(project.get("icon_url"), ""));
                List<String> deps = new ArrayList<>();
                List<String> depPids = new ArrayList<>();
                // Only required dependencies that are not already identified in the folder are
                // listed. Each name costs one extra project lookup and falls back to the bare
                // project id when that fails.
                for (Object dv : Json.arr(version.get("dependencies"))) {
                    Map<String,Object> dep = Json.obj(dv);
                    String dpid = Json.str(dep.get("project_id"));
                    if (!"required".equals(dep.get("dependency_type")) || dpid == null || identified.contains(dpid))
                        continue;
                    String dname = dpid;
                    try {
                        Map<String,Object> dp = lookup.project(dpid);
                        if (dp != null) dname = Json.str(dp.get("title"), dpid);
                    } catch (Exception ignored) {}
                    deps.add(dname);
                    depPids.add(dpid);
                }
                it.put("deps", deps);
                // Project ids of the dependencies, removed again once proposed items are filtered out.
                it.put("depIds", depPids);
                items.add(it);
                if ("renderer".equals(slot.key()))
                    renderer = Json.str(project.get("slug"), "sodium").equals("embeddium") ? "embeddium" : "sodium";
            }
        } finally {
            // Interrupts lookups still running, such as those of slots that ended early because
            // the mod was already present.
            pool.shutdownNow();
        }
        // Any dependency that is itself a proposed item is installed on its own anyway.
        Set<String> proposed = new HashSet<>();
        for (Map<String,Object> m : items) if (m.get("project") != null) proposed.add(Json.str(m.get("project")));
        for (Map<String,Object> m : items) {
            // depIds is removed from every item here, so it never reaches the caller. Names and
            // ids were added in pairs, so index i matches in both lists; e.g. deps [A, B] where
            // B's project is itself proposed keeps [A].
            List<Object> ids = Json.arr(m.remove("depIds"));
            List<Object> names = Json.arr(m.get("deps"));
            if (ids.isEmpty()) continue;
            List<Object> keep = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) if (!proposed.contains(String.valueOf(ids.get(i)))) keep.add(names.get(i));
            m.put("deps", keep);
        }
        // WelmeBex Perf.
        String perfJar = PerfMod.jarFor(p);
        if (perfJar != null) {
            Jar perf = firstById.get("welmebex_perf");
            if (perf != null && perf.enabled()) already.add("WelmeBex Perf");
            else if (perf != null) {
                Map<String,Object> it = item("enable:" + perf.file(), "enable", "Turn WelmeBex Perf back on",
                        "WelmeBex loading and chunk smoothing. You switched it off.", false);
                it.put("file", perf.file());
                items.add(it);
            } else if ("legacy-fabric".equals(family) || enabledIds.contains("welmebex")) {
                Map<String,Object> it = item("perf", "perf", "WelmeBex Perf",
                        "legacy-fabric".equals(family) ? "Smarter resource reload and chunk upload pacing for 1.8.9"
                                : "Short loading screen, smooth view distance after joining", true);
                it.put("file", perfJar);
                items.add(it);
            } else skipped.add(skip("WelmeBex Perf", "Needs the WelmeBex mod (Add WelmeBex on the profile page)"));
        } else if ("fabric".equals(p.loader()) && enabledIds.contains("welmebex"))
            skipped.add(skip("WelmeBex Perf", "No build for Minecraft " + p.mc() + " yet"));
    }

    /**
     * Display names by mod id, read by nice and managedPlan; ids not listed fall back to the slot
     * title or to a name derived from the file.
     */
    static final Map<String,String> NAMES = Map.ofEntries(
            Map.entry("sodium","Sodium"), Map.entry("embeddium","Embeddium"), Map.entry("rubidium","Rubidium"),
            Map.entry("magnesium","Magnesium"), Map.entry("celeritas","Celeritas"),
            Map.entry("lithium","Lithium"), Map.entry("canary","Canary"), Map.entry("radium","Radium"),
            Map.entry("roadrunner","Roadrunner"), Map.entry("immediatelyfast","ImmediatelyFast"),
            Map.entry("entityculling","Entity Culling"), Map.entry("ferritecore","FerriteCore"),
            Map.entry("modernfix","ModernFix"), Map.entry("dynamic_fps","Dynamic FPS"),
            Map.entry("particle_core","Particle Core"), Map.entry("ixeris","Ixeris"),
            Map.entry("obe","Optimized Block Entities"), Map.entry("scalablelux","ScalableLux"),
            Map.entry("iris","Iris"), Map.entry("oculus","Oculus"), Map.entry("modmenu","Mod Menu"),
            Map.entry("windows-priority-boost","Windows Priority Boost"),
            Map.entry("windows_priority_boost","Windows Priority Boost"),
            Map.entry("slipstream","Slipstream"), Map.entry("optifine","OptiFine"),
            Map.entry("optifabric","OptiFine"));

    /**
     * Walks the jar's ids in insertion order and returns the NAMES entry of the first id the slot
     * also lists. A null jar, a jar without a main id, or no such id gives the slot title.
     */
    private static String nice(Slot slot, Jar jar) {
        if (jar == null || jar.id() == null) return slot.title();
        for (String id : jar.ids())
            if (NAMES.containsKey(id) && slot.ids().contains(id)) return NAMES.get(id);
        return slot.title();
    }

    /// First slug of the slot that Modrinth knows, first release for the exact loader and
    /// Minecraft pair, beta as a fallback. Null when nothing matches.
    static Object[] resolve(Slot slot, String family, List<String> loaders, String mc, Lookup lookup) throws Exception {
        for (String slug : slot.slugsFor(family)) {
            Map<String,Object> project = lookup.project(slug);
            // A slug that is not found, or a project without an id, moves on to the next slug of
            // the slot.
            if (project == null || project.get("id") == null) continue;
            Map<String,Object> beta = null;
            for (Map<String,Object> v : lookup.versions(Json.str(project.get("id")), loaders, mc)) {
                // Results are filtered again here: the exact game version must be listed and at
                // least one loader must overlap.
                if (!Json.arr(v.get("game_versions")).contains(mc)
                        || Json.arr(v.get("loaders")).stream().noneMatch(loaders::contains)) continue;
                String type = Json.str(v.get("version_type"), "release");
                // Versions are taken in the order the lookup returns them. The first release wins
                // at once and the first beta is kept only as a fallback, so other version types
                // are never picked.
                if ("release".equals(type)) return new Object[]{project, v};
                if ("beta".equals(type) && beta == null) beta = v;
            }
            // A beta of an earlier slug beats any build of a later slug.
            if (beta != null) return new Object[]{project, beta};
        }
        return null;
    }

    /// Carry out the checked items. Mods are installed, switched off jars renamed back and
    /// client options written as one `options.txt` patch. Every success is recorded for a
    /// later [#undo(Path)], only the original state is kept across repeated applies.
    static Map<String,Object> apply(Profiles.Profile p, Path dir, Map<String,Object> planResult,
                                    Collection<String> keys, Installer inst,
                                    Function<String,byte[]> bytesOf, Task ui) throws Exception {
        Path mods = dir.resolve("mods");
        // Creates the folder before it is scanned and listed.
        Files.createDirectories(mods);
        Map<String,Object> state = readState(dir);
        List<String> before = new ArrayList<>();
        for (Jar jar : scan(mods)) before.add(jar.file());
        // before and at are set only when the state has none yet, so the record keeps the folder
        // listing and time of the earliest apply.
        if (!state.containsKey("before")) {
            state.put("before", before);
            state.put("at", System.currentTimeMillis());
        }
        // Lists from earlier applies are extended rather than replaced, so one undo reverts all of
        // them.
        List<Object> added = new ArrayList<>(Json.arr(state.get("added")));
        List<Object> enabled = new ArrayList<>(Json.arr(state.get("enabled")));
        Map<String,Object> options = new LinkedHashMap<>(Json.obj(state.get("options")));
        Map<String,Object> optionsSet = new LinkedHashMap<>(Json.obj(state.get("optionsSet")));
        List<String> done = new ArrayList<>();
        List<String> turnedOn = new ArrayList<>();
        List<Map<String,Object>> skipped = new ArrayList<>();
        List<Map<String,Object>> chosen = new ArrayList<>();
        // Chosen items keep plan order, and keys that match no plan item are ignored.
        for (Object iv : Json.arr(planResult.get("items"))) {
            Map<String,Object> it = Json.obj(iv);
            if (keys.contains(Json.str(it.get("key")))) chosen.add(it);
        }
        int i = 0;
        Map<String,String> optionEdits = new LinkedHashMap<>();
        for (Map<String,Object> it : chosen) {
            String type = Json.str(it.get("type"), "");
            String title = Json.str(it.get("title"), "");
            // Option items get no progress step, yet the fraction divides by all chosen items,
            // e.g. 3 chosen with one option reports 0/3 and 1/3. Math.max guards an empty choice.
            if (ui != null && !"option".equals(type))
                ui.step(("enable".equals(type) ? "" : "Adding ") + title, (double) i++ / Math.max(1, chosen.size()));
            switch (type) {
                case "mod", "perf" -> {
                    // Snapshot of .jar names, so new files are found by difference.
                    Set<String> beforeNames = names(mods);
                    try {
                        if ("perf".equals(type)) {
                            String file = Json.str(it.get("file"));
                            byte[] data = bytesOf.apply(file);
                            if (data == null) throw new IllegalStateException("not available");
                            Files.write(mods.resolve(file), data);
                        } else
                            inst.install(Json.str(it.get("project")), Json.str(it.get("versionId")), p, dir);
                    } catch (Exception e) { // partial downloads count as not happened
                        // Deletes every .jar that appeared since the snapshot, then records the
                        // error message, or the exception itself when it has no message.
                        for (String f : names(mods)) if (!beforeNames.contains(f)) Files.deleteIfExists(mods.resolve(f));
                        skipped.add(skip(title, "Download failed: " + (e.getMessage() == null ? e.toString() : e.getMessage())));
                        continue;
                    }
                    List<String> newFiles = new ArrayList<>(names(mods).stream()
                            .filter(f -> !beforeNames.contains(f)).sorted().toList());
                    // May remove entries from newFiles before the contradiction check.
                    dropDuplicates(mods, newFiles);
                    // An install that left no new .jar, e.g. because a file of the same name was
                    // already there, is reported rather than recorded.
                    String reject = newFiles.isEmpty() ? "Already in the profile" : problem(mods, newFiles);
                    if (reject != null) { // never leave a contradicting mod in the folder
                        for (String f : newFiles) Files.deleteIfExists(mods.resolve(f));
                        skipped.add(skip(title, reject));
                        continue;
                    }
                    // Each new file is recorded with the item title, so undo deletes every file of
                    // a multi-file install.
                    for (String f : newFiles) added.add(Map.of("file", f, "title", title));
                    done.add(title);
                }
                case "enable" -> {
                    String file = Json.str(it.get("file"), "");
                    Path f = mods.resolve(file);
                    // The name must be a plain .jar.disabled file directly inside mods that still
                    // exists.
                    if (!file.endsWith(".jar.disabled") || file.contains("/") || file.contains("\\") || !Files.isRegularFile(f)) {
                        skipped.add(skip(title, "File is gone"));
                        continue;
                    }
                    String base = file.substring(0, file.length() - ".disabled".length());
                    // Renamed first so that problem sees the jar as enabled; an enabled file of
                    // the same name is overwritten.
                    Files.move(f, mods.resolve(base), StandardCopyOption.REPLACE_EXISTING);
                    String reject = problem(mods, List.of(base)); // switched off again when it contradicts another mod
                    if (reject != null) {
                        // Puts the jar back under its disabled name when the check fails.
                        Files.move(mods.resolve(base), f, StandardCopyOption.REPLACE_EXISTING);
                        skipped.add(skip(title, reject));
                        continue;
                    }
                    enabled.add(base);
                    // Recovers the bare mod name from titles shaped "Turn X back on"; any other
                    // title passes unchanged.
                    turnedOn.add(title.replaceFirst("^Turn (.*) back on$", "$1"));
                }
                case "option" -> {
                    // Drops the four-character "opt:" prefix. The value written always comes from
                    // OPTIONS, never from the item.
                    String key = Json.str(it.get("key"), "").substring(4);
                    for (String[] o : OPTIONS) if (o[0].equals(key)) optionEdits.put(o[0], o[1]);
                }
                default -> {}
            }
        }
        if (!optionEdits.isEmpty()) {
            Path file = dir.resolve("options.txt");
            Path store = dir.resolve(DIR);
            Files.createDirectories(store);
            // The backup is made only once, so across applies it keeps the file as it was before
            // the first option edit.
            if (Files.isRegularFile(file) && !Files.exists(store.resolve("options.txt")))
                Files.copy(file, store.resolve("options.txt")); // copy of the original file
            Map<String,String> current = readOptions(dir);
            for (var e : optionEdits.entrySet()) {
                // The first recorded value per key is kept, e.g. particles 0 before the first
                // apply stays recorded as 0 after later applies; a key with no line holds null.
                if (!options.containsKey(e.getKey())) options.put(e.getKey(), current.get(e.getKey()));
                optionsSet.put(e.getKey(), e.getValue());
            }
            // All edits of this apply go into one write of options.txt.
            writeOptions(dir, optionEdits);
        }
        state.put("added", added);
        state.put("enabled", enabled);
        state.put("options", options);
        state.put("optionsSet", optionsSet);
        state.put("launcher", "0.15.87");
        // Nothing is written while no change was ever recorded, so a fruitless first apply leaves
        // no state for undoInfo to offer.
        if (!added.isEmpty() || !enabled.isEmpty() || !optionsSet.isEmpty()) writeState(dir, state);
        Map<String,Object> out = new LinkedHashMap<>();
        out.put("added", done);
        out.put("enabled", turnedOn);
        out.put("options", (long) optionEdits.size());
        out.put("skipped", skipped);
        out.put("summary", summary(done.size(), turnedOn.size(), optionEdits.size(), skipped));
        return out;
    }

    /**
     * e.g. 1 added, 2 enabled, 0 options and one skip gives "1 mod added, 2 turned back on; left
     * out: X (reason)"; with no changes and no skips it reads "Nothing changed".
     */
    static String summary(int added, int enabled, int options, List<Map<String,Object>> skipped) {
        List<String> parts = new ArrayList<>();
        if (added > 0) parts.add(added + " mod" + (added == 1 ? "" : "s") + " added");
        if (enabled > 0) parts.add(enabled + " turned back on");
        if (options > 0) parts.add(options + " setting" + (options == 1 ? "" : "s") + " changed");
        String s = parts.isEmpty() ? "Nothing changed" : String.join(", ", parts);
        if (!skipped.isEmpty()) s += "; left out: "
                + String.join(", ", skipped.stream()
                    .map(m -> Json.str(m.get("title")) + " (" + Json.str(m.get("reason")) + ")").toList());
        return s;
    }

    /**
     * Only names ending in .jar are listed, so switched off jars and other files never count as
     * new.
     */
    private static Set<String> names(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return new HashSet<>(s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).toList());
        }
    }

    /// Drop just installed files whose mod id is already provided by an enabled mod that was
    /// in the folder beforehand, a duplicate provide would crash at startup.
    static void dropDuplicates(Path mods, List<String> added) throws Exception {
        Set<String> present = new HashSet<>();
        // Ids of enabled jars that were there before. The just added files are excluded, so a
        // multi-file install does not flag its own files.
        for (Jar jar : scan(mods))
            if (jar.enabled() && !added.contains(jar.file())) present.addAll(jar.ids());
        for (Jar jar : scan(mods))
            if (added.contains(jar.file()) && jar.id() != null && present.contains(jar.id())) {
                Files.deleteIfExists(mods.resolve(jar.file()));
                added.remove(jar.file());
            }
    }

    /// True when `version` meets none of the dependency `ranges`. `*` accepts any version,
    /// and a range that cannot be read counts as met.
    static boolean refuses(List<String> ranges, String version) {
        if (ranges.contains("*")) return false;
        for (String range : ranges) {
            try {
                if (FabricVersions.matches(range, version)) return false;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        // Reached only when every range was read and none matched; an empty list also lands here
        // and refuses.
        return true;
    }

    /// Contradiction check between the enabled mods of a folder, `maybeFresh` being mods copied
    /// in just before. Checks duplicates, the declared `breaks` in both directions and unmet
    /// `depends`, then the blocking problems of [ModCheck] that the fresh mods introduce.
    /// Null when clean.
    static String problem(Path mods, List<String> maybeFresh) {
        // Switched off jars take no part in any check.
        List<Jar> all = scan(mods).stream().filter(Jar::enabled).toList();
        Set<String> fresh = new HashSet<>(maybeFresh);
        for (Jar j : all) {
            // Only fresh jars are tested, each one against every other enabled jar.
            if (!fresh.contains(j.file())) continue;
            for (Jar k : all) {
                if (k.file().equals(j.file())) continue;
                // A fresh id already carried by a jar that was there before counts as a duplicate;
                // two fresh jars sharing an id pass this check.
                if (j.id() != null && k.ids().contains(j.id()) && !fresh.contains(k.file()))
                    return "Already in the profile as " + k.file();
                // Rules of the fresh jar against the other jar; a "*" range rejects any version.
                for (var entry : j.breaks().entrySet())
                    if (k.ids().contains(entry.getKey()) && k.id() != null
                            && (FabricVersions.matchesAny(entry.getValue(), k.version())
                                || entry.getValue().contains("*")))
                        return "Does not work with " + k.id() + " " + k.version();
                if (j.id() != null) {
                    // The reverse direction: the other jar's breaks entry that names the fresh id.
                    List<String> against = k.breaks().get(j.id());
                    if (against != null && (FabricVersions.matchesAny(against, j.version()) || against.contains("*")))
                        return k.id() + " " + k.version() + " does not work with it";
                }
                // A dependency of the fresh mod that the folder does not meet.
                for (var deps : j.depends().entrySet())
                    if (k.id() != null && k.id().equals(deps.getKey()) && refuses(deps.getValue(), k.version()))
                        return "Needs " + deps.getKey() + " " + String.join(" or ", deps.getValue())
                                + ", the profile has " + k.version();
            }
        }
        // ModCheck runs twice, over the folder without the fresh jars and with them. Only blocking
        // problems whose key did not already occur in the first run are returned, so problems the
        // folder already had do not block the new mod.
        List<ModCheck.Mod> withFresh = ModCheck.read(mods);
        List<ModCheck.Mod> baseline = withFresh.stream().filter(mm -> !fresh.contains(mm.file())).toList();
        ModCheck.Env env = new ModCheck.Env(null, null, null);
        Set<String> known = ConflictSolver.keys(ModCheck.check(baseline, env));
        for (ModCheck.Problem pr : ModCheck.blocking(ModCheck.check(withFresh, env)))
            if (!known.contains(pr.key())) return pr.text();
        return null;
    }

    /// Merge `key:value` lines into the profile `options.txt`, every other line kept. `null`
    /// values drop the key instead. Written to a temp file then moved over, so an interrupted
    /// write never truncates the real file.
    static void writeOptions(Path dir, Map<String,String> values) throws Exception {
        Path file = dir.resolve("options.txt");
        List<String> lines = Files.isRegularFile(file) ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8)) : new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Lines with no colon, or with the colon first, are left untouched.
            int c = line.indexOf(':');
            if (c <= 0) continue;
            String key = line.substring(0, c);
            if (!values.containsKey(key)) continue;
            // Removing steps i back one, so the line that moves into this slot is not skipped.
            if (values.get(key) == null) lines.remove(i--);
            else lines.set(i, key + ":" + values.get(key));
            done.add(key);
        }
        // Keys not found in the file are appended at the end, e.g. particles:1 when no particles
        // line existed.
        for (var e : values.entrySet())
            if (!done.contains(e.getKey()) && e.getValue() != null) lines.add(e.getKey() + ":" + e.getValue());
        Files.createDirectories(dir);
        // The temp file sits next to options.txt, so the move stays within one folder.
        Path tmp = dir.resolve("options.txt.tmp");
        Files.write(tmp, lines, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /// Current `options.txt` values as key to raw value.
    static Map<String,String> readOptions(Path dir) {
        Map<String,String> out = new LinkedHashMap<>();
        try {
            Path file = dir.resolve("options.txt");
            if (!Files.isRegularFile(file)) return out;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Splits at the first colon only, so values may contain colons; a later line with
                // the same key overwrites the earlier one.
                int c = line.indexOf(':');
                if (c > 0) out.put(line.substring(0, c), line.substring(c + 1));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * A missing or unreadable state file gives an empty mutable map, which undo treats as nothing
     * to undo and apply as a first run.
     */
    static Map<String,Object> readState(Path dir) {
        try {
            Path f = dir.resolve(DIR).resolve(STATE);
            if (Files.isRegularFile(f)) return new LinkedHashMap<>(Json.obj(Json.parse(Files.readString(f))));
        } catch (Exception ignored) {}
        return new LinkedHashMap<>();
    }

    /**
     * Same temp file and move pattern as writeOptions, so an interrupted write leaves the previous
     * state in place.
     */
    private static void writeState(Path dir, Map<String,Object> state) throws Exception {
        Path store = dir.resolve(DIR);
        Files.createDirectories(store);
        Path tmp = store.resolve(STATE + ".tmp");
        Files.writeString(tmp, Json.write(state));
        Files.move(tmp, store.resolve(STATE), StandardCopyOption.REPLACE_EXISTING);
    }

    /// Summary of what the recorded apply changed, for the Undo button label.
    static Map<String,Object> undoInfo(Path dir) {
        Map<String,Object> state = readState(dir);
        Map<String,Object> out = new LinkedHashMap<>();
        // Available only when at least one change is recorded; a state holding just before and at
        // does not count.
        boolean any = !Json.arr(state.get("added")).isEmpty()
                || !Json.arr(state.get("enabled")).isEmpty()
                || !Json.obj(state.get("optionsSet")).isEmpty();
        out.put("available", any);
        if (any) {
            out.put("at", Json.num(state.get("at")));
            Set<String> names = new LinkedHashSet<>();
            // Titles are de-duplicated, since a multi-file install records one entry per file.
            for (Object a : Json.arr(state.get("added"))) names.add(Json.str(Json.obj(a).get("title"), ""));
            out.put("added", new ArrayList<>(names));
            out.put("enabled", (long) Json.arr(state.get("enabled")).size());
            out.put("options", (long) Json.obj(state.get("optionsSet")).size());
        }
        return out;
    }

    /// Inverse of the recorded applies : remove the mods the launcher added, turn the
    /// ones it re enabled back off, restore the options it changed (only those still at the
    /// value it left, so a later manual edit wins).
    static Map<String,Object> undo(Path dir) throws Exception {
        Map<String,Object> state = readState(dir);
        // An empty or unreadable state throws before anything is touched.
        if (state.isEmpty()) throw new IllegalStateException("There is nothing to undo");
        Path mods = dir.resolve("mods");
        int removed = 0;
        int disabled = 0;
        int restored = 0;
        for (Object a : Json.arr(state.get("added"))) {
            String file = Json.str(Json.obj(a).get("file"), "");
            // Only plain names are deleted: not empty, no separators and not hidden. The single |
            // runs both deletes, so the file goes whether it is still enabled or was switched off
            // since, counting one per recorded file.
            if (!file.isEmpty() && !file.contains("/") && !file.contains("\\") && !file.startsWith("."))
                if (Files.deleteIfExists(mods.resolve(file)) | Files.deleteIfExists(mods.resolve(file + ".disabled")))
                    removed++;
        }
        for (Object en : Json.arr(state.get("enabled"))) {
            String file = String.valueOf(en);
            if (file.contains("/") || file.contains("\\") || file.startsWith(".")) continue;
            // Only jars still enabled under the recorded name are switched off; a missing one is
            // passed over without error.
            if (Files.isRegularFile(mods.resolve(file))) {
                Files.move(mods.resolve(file), mods.resolve(file + ".disabled"), StandardCopyOption.REPLACE_EXISTING);
                disabled++;
            }
        }
        Map<String,Object> original = Json.obj(state.get("options"));
        Map<String,Object> applied = Json.obj(state.get("optionsSet"));
        if (!applied.isEmpty()) {
            Map<String,String> now = readOptions(dir);
            Map<String,String> restore = new LinkedHashMap<>();
            for (var e : applied.entrySet()) {
                if (!Objects.equals(now.get(e.getKey()), Json.str(e.getValue()))) continue; // changed by hand since : leave it
                // Writes back the value recorded before the first apply, through writeOptions.
                restore.put(e.getKey(), Json.str(original.get(e.getKey())));
            }
            if (!restore.isEmpty()) { writeOptions(dir, restore); restored = restore.size(); }
        }
        // The state file and the options backup are removed last, so after a finished undo
        // undoInfo finds nothing to offer.
        Path store = dir.resolve(DIR);
        Files.deleteIfExists(store.resolve(STATE));
        Files.deleteIfExists(store.resolve("options.txt"));
        Files.deleteIfExists(store);
        Map<String,Object> out = new LinkedHashMap<>();
        out.put("removed", (long) removed);
        out.put("disabled", (long) disabled);
        out.put("options", (long) restored);
        return out;
    }
}
