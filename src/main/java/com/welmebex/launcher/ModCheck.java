/*
 * Reads Fabric mod metadata from jars in a mods folder and turns it into problem reports for the
 * player. read lists the folder, readJar parses each jar's fabric.mod.json plus up to three levels
 * of nested jars into Mod records, and a shared cache keyed by path, size and modification time
 * avoids re-parsing unchanged jars. check then indexes the enabled client mods by every id they
 * declare, kept apart from ids found only inside nested jars, and reports duplicates, unmet
 * dependencies or recommendations, and declared breaks as Problem records with ready-made
 * sentences. fromFabric builds the same Problem records from the loader's own refusal output, so
 * both sources can be shown the same way.
 */
package com.welmebex.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Mod metadata checks.
 */
final class ModCheck {

    private ModCheck() {}

    /**
     * Parsed metadata of one jar: depends, recommends and breaks map a target id to its list of
     * version ranges, and nested holds mods found in jars bundled inside this one.
     */
    record Mod(String file, boolean enabled,
               String id, String name, String version,
               Set<String> provides,
               Map<String, List<String>> depends,
               Map<String, List<String>> recommends,
               Map<String, List<String>> breaks,
               String environment,
               List<Mod> nested) {

        /**
         * Returns the own id first and then each provided id; the set drops repeats, so an id
         * listed both as id and in provides appears once.
         */
        Set<String> ids() {
            Set<String> out = new LinkedHashSet<>();
            if (id != null) out.add(id);
            out.addAll(provides);
            return out;
        }

        /**
         * Falls back from a non-blank name to the id and only then to a label derived from the
         * file name.
         */
        String title() {
            if (name != null && !name.isBlank()) return name;
            return id != null ? id : Content.prettyName(file);
        }

        /**
         * Any environment other than exactly "server" counts as client, so both "*" and "client"
         * pass.
         */
        boolean client() {
            return !"server".equals(environment);
        }

        /**
         * Copies every metadata field unchanged and swaps only the file name and enabled flag,
         * which lets a cached parse be reused for the jar's current name.
         */
        Mod as(String newFile, boolean newEnabled) {
            return new Mod(newFile, newEnabled, id, name, version, provides,
                    depends, recommends, breaks, environment, nested);
        }

        /**
         * The enabled flag is not written, so callers of fromMap must supply it; nested mods are
         * written recursively through the same method.
         */
        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("file", file);
            m.put("id", id);
            m.put("name", name);
            m.put("version", version);
            m.put("provides", new ArrayList<>(provides));
            m.put("depends", depends);
            m.put("recommends", recommends);
            m.put("breaks", breaks);
            m.put("environment", environment);
            m.put("nested", nested.stream().map(Mod::toMap).toList());
            return m;
        }

        // nested mods are always read back as enabled
        static Mod fromMap(Map<String, Object> m, String file, boolean enabled) {
            // Only string entries of provides are kept; other JSON values are silently dropped.
            Set<String> provides = new LinkedHashSet<>();
            for (Object o : Json.arr(m.get("provides"))) {
                if (o instanceof String s) provides.add(s);
            }
            List<Mod> nested = new ArrayList<>();
            for (Object o : Json.arr(m.get("nested"))) {
                // Each nested entry takes its file name from its own map, falling back to an empty
                // string.
                nested.add(fromMap(Json.obj(o), Json.str(Json.obj(o).get("file"), ""), true));
            }
            return new Mod(file, enabled,
                    Json.str(m.get("id")),
                    Json.str(m.get("name")),
                    Json.str(m.get("version"), "0"),
                    provides,
                    preds(m.get("depends")),
                    preds(m.get("recommends")),
                    preds(m.get("breaks")),
                    Json.str(m.get("environment"), "*"),
                    nested);
        }
    }

    /**
     * Version strings of the running game, loader and Java, used when a mod depends on one of
     * these built-in ids.
     */
    record Env(String mc, String loader, String java) {
        static String currentJava() {
            // Gives only the feature release number, so a Java 21 runtime yields "21".
            return Integer.toString(Runtime.version().feature());
        }
    }

    /**
     * One finding: the subject mod is described by file, id, name and version, the other side by
     * the target fields, wants holds the ranges involved, and blocking marks findings that stop
     * the game from starting.
     */
    record Problem(String kind,
                   String file, String id, String name, String version,
                   String target, String targetName, String targetVersion,
                   String targetFile,
                   List<String> wants, boolean blocking, String text) {
        /**
         * Combines kind, subject id and target id, for example "missing|foo|bar", so the same
         * finding gets the same key each time.
         */
        String key() {
            return kind + "|" + id + "|" + target;
        }

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key());
            m.put("kind", kind);
            m.put("file", file);
            m.put("id", id);
            m.put("name", name);
            m.put("version", version);
            m.put("target", target);
            m.put("targetName", targetName);
            m.put("targetVersion", targetVersion);
            m.put("targetFile", targetFile);
            m.put("wants", wants);
            m.put("blocking", blocking);
            m.put("text", text);
            return m;
        }
    }

    // Jar reading

    // (path | size | mtime) -> parsed Mod
    private static final java.util.Map<String, Mod> CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A folder that is missing, or that cannot be listed, yields an empty list rather than an
     * error.
     */
    static List<Mod> read(java.nio.file.Path modsDir) {
        List<Mod> out = new ArrayList<>();
        if (!Files.isDirectory(modsDir)) return out;
        List<java.nio.file.Path> paths;
        try (Stream<java.nio.file.Path> s = Files.list(modsDir)) {
            // Hidden files are skipped, and disabled mods are kept so dependency checks can later
            // report a needed mod as turned off.
            paths = s.filter(p -> {
                        String name = p.getFileName().toString();
                        return Files.isRegularFile(p)
                                && !name.startsWith(".")
                                && (name.endsWith(".jar")
                                    || name.endsWith(".jar.disabled"));
                    })
                    .sorted()
                    .toList();
        } catch (Exception e) {
            return out;
        }
        for (java.nio.file.Path p : paths) out.add(readJar(p));
        return out;
    }

    static Mod readJar(java.nio.file.Path jar) {
        String file = jar.getFileName().toString();
        // The ".jar" suffix alone decides enabled; "x.jar.disabled" ends in ".disabled" and so
        // counts as off.
        boolean enabled = file.endsWith(".jar");
        String sig = null;
        try {
            // The signature stays null if size or modification time cannot be read, and then the
            // cache is neither read nor written for this jar.
            sig = jar.toAbsolutePath() + "|" + Files.size(jar) + "|"
                    + Files.getLastModifiedTime(jar).toMillis();
        } catch (Exception ignored) {
        }
        Mod cached = sig == null ? null : CACHE.get(sig);
        // The cached copy is rebased onto the current name and enabled flag before it is returned.
        if (cached != null) return cached.as(file, enabled);
        Mod fresh;
        // Unreadable or hostile metadata degrades to an empty mod
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // Entries are read straight from the open zip by name; an absent entry or a failed
            // read gives null, which parse treats as missing metadata.
            fresh = parse(file, enabled, name -> {
                ZipEntry e = zip.getEntry(name);
                if (e == null) return null;
                try (java.io.InputStream in = zip.getInputStream(e)) {
                    return in.readAllBytes();
                } catch (Exception ignored) {
                    return null;
                }
            }, 0);
        } catch (Exception | StackOverflowError e) {
            fresh = empty(file, enabled);
        }
        if (sig != null) {
            // When the cache holds more than 2000 signatures it is emptied completely before the
            // new entry goes in, which keeps memory bounded at the cost of re-parsing later.
            if (CACHE.size() > 2000) CACHE.clear();
            CACHE.put(sig, fresh);
        }
        return fresh;
    }

    // Reads a jar that is already held in memory
    static Mod readBytes(byte[] zipBytes, String file) {
        try {
            // Memory-held jars are always treated as enabled, and the in-memory entry map serves
            // as the read function.
            return parse(file, true, unzip(zipBytes)::get, 0);
        } catch (Exception | StackOverflowError e) {
            return empty(file, true);
        }
    }

    /**
     * An empty mod has no id, so check leaves it out of every analysis.
     */
    private static Mod empty(String file, boolean enabled) {
        return new Mod(file, enabled, null, null, "0",
                Set.of(), Map.of(), Map.of(), Map.of(), "*", List.of());
    }

    private static java.util.Map<String, byte[]> unzip(byte[] zipBytes)
            throws Exception {
        // Only fabric.mod.json and entries ending in ".jar" are kept, since parse asks for nothing
        // else; an entry name seen twice keeps its last contents.
        java.util.Map<String, byte[]> entries = new java.util.HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(
                new java.io.ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                if (n.equals("fabric.mod.json") || n.endsWith(".jar")) {
                    entries.put(n, zin.readAllBytes());
                }
            }
        }
        return entries;
    }

    private static Mod parse(String file, boolean enabled,
                             java.util.function.Function<String, byte[]> read,
                             int depth) throws Exception {
        byte[] json = read.apply("fabric.mod.json");
        if (json == null) return empty(file, enabled);
        String text = new String(json, StandardCharsets.UTF_8);
        // A leading UTF-8 byte order mark would otherwise be handed to the JSON parser as text.
        if (text.startsWith("\ufeff")) text = text.substring(1);
        Map<String, Object> o = Json.obj(Json.parse(text.trim()));

        Set<String> provides = new LinkedHashSet<>();
        for (Object v : Json.arr(o.get("provides"))) {
            if (v instanceof String s) provides.add(s);
        }

        List<Mod> nested = new ArrayList<>();
        // Depths 0, 1 and 2 open their nested jars, so at most three levels below the outer jar
        // are read; deeper jars are ignored.
        if (depth < 3) {
            for (Object jo : Json.arr(o.get("jars"))) {
                String nestedFile = Json.str(Json.obj(jo).get("file"));
                if (nestedFile == null) continue;
                // The nested path is resolved against the enclosing jar, either the open zip or
                // the entry map of an enclosing nested jar.
                byte[] inner = read.apply(nestedFile);
                if (inner == null) continue;
                try {
                    java.util.Map<String, byte[]> innerEntries = unzip(inner);
                    // Only the last path segment becomes the nested mod's file name, e.g.
                    // "META-INF/jars/lib.jar" becomes "lib.jar".
                    Mod m = parse(nestedFile.substring(nestedFile.lastIndexOf('/') + 1),
                            true, innerEntries::get, depth + 1);
                    // Nested jars without metadata produce a mod with no id and are dropped here.
                    if (m.id() != null) nested.add(m);
                } catch (Exception ignored) {
                    // unreadable nested jars are skipped
                }
            }
        }

        // A non-string environment, such as a missing key, is read as "*", meaning both sides.
        Object env = o.get("environment");
        return new Mod(file, enabled,
                Json.str(o.get("id")),
                Json.str(o.get("name")),
                Json.str(o.get("version"), "0"),
                provides,
                preds(o.get("depends")),
                preds(o.get("recommends")),
                preds(o.get("breaks")),
                env instanceof String es ? es : "*",
                nested);
    }

    /**
     * Normalizes a dependency object so every target maps to a list of range strings, e.g. {"a":
     * "~1.2", "b": [">=1", "<2"]} becomes a→["~1.2"], b→[">=1", "<2"]; anything that is not a map
     * yields an empty map.
     */
    static Map<String, List<String>> preds(Object o) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (!(o instanceof Map<?, ?> m)) return out;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            List<String> ranges = new ArrayList<>();
            if (e.getValue() instanceof List<?> l) {
                for (Object v : l) ranges.add(String.valueOf(v));
            } else {
                ranges.add(String.valueOf(e.getValue()));
            }
            out.put(String.valueOf(e.getKey()), ranges);
        }
        return out;
    }

    // Analysis

    // Dependencies on these ids are never checked
    static final Set<String> LOADER_PROVIDED = Set.of(
            "mixinextras"
    );

    /**
     * A place where an id is available: the version to compare, the mod declaring it, the
     * outermost jar holding it, and whether it came from a nested jar.
     */
    private record Cand(String version, Mod mod, Mod top, boolean nested) {}

    // True when any one of the ranges accepts the version; a range that
    // cannot be read counts as accepting it.
    static boolean accepts(List<String> ranges, String version) {
        // An empty list of ranges places no limit, so it accepts; hits below handles the empty
        // case differently.
        if (ranges.isEmpty() || ranges.contains("*")) return true;
        for (String r : ranges) {
            // Returning here accepts at once, even when later ranges in the list are readable,
            // e.g. ["1.20 || 1.21", ">=2"] accepts any version because the first range contains
            // "||".
            if (!readable(r)) return true;
            try {
                if (FabricVersions.matches(r, version)) return true;
            } catch (RuntimeException e) {
                // a range that fails to match is no evidence against the version
                return true;
            }
        }
        return false;
    }

    // The opposite: true only when a readable range matches the version;
    // unreadable ranges never match.
    static boolean hits(List<String> ranges, String version) {
        // An empty list gives false here, so a breaks entry without ranges never reports a
        // conflict.
        if (ranges.contains("*")) return true;
        for (String r : ranges) {
            if (!readable(r)) continue;
            try {
                if (FabricVersions.matches(r, version)) return true;
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    // One comparator term of a range, e.g. ">=0.2.0" or "1.20.x"
    private static final java.util.regex.Pattern COMPARATOR =
            java.util.regex.Pattern.compile(
                    "(>=|<=|>|<|=|~|\\^)?"
                            + "([0-9]+|[xX*])(\\.([0-9]+|[xX*]))*"
                            + "(-[0-9A-Za-z.\\-]+)?"
                            + "(\\+[0-9A-Za-z.\\-]+)?");

    /**
     * Splits on whitespace and requires every piece to match COMPARATOR, so ">=0.2.0 <0.3.0" is
     * readable while "1.20 || 1.21" is not because "||" fails; blank and "*" count as readable.
     */
    static boolean readable(String range) {
        String r = range.trim();
        if (r.isEmpty() || r.equals("*")) return true;
        for (String piece : r.split("\\s+")) {
            if (!COMPARATOR.matcher(piece).matches()) return false;
        }
        return true;
    }

    /** every problem among the enabled client mods. */
    static List<Problem> check(List<Mod> all, Env env) {
        // Disabled mods, mods without an id and server-only mods take no part in the analysis,
        // either as subjects or as providers.
        List<Mod> active = all.stream()
                .filter(m -> m.enabled() && m.id() != null && m.client())
                .toList();

        Map<String, List<Cand>> byId = new LinkedHashMap<>();
        Map<String, List<Cand>> nestedById = new LinkedHashMap<>();
        for (Mod m : active) {
            // Top-level mods are indexed under every id they declare, while collect indexes their
            // nested mods separately so that nested copies are used only when no top-level jar
            // provides the id.
            for (String id : m.ids()) {
                byId.computeIfAbsent(id, k -> new ArrayList<>())
                        .add(new Cand(m.version(), m, m, false));
            }
            collect(m, m, nestedById, 0);
        }

        List<Problem> problems = new ArrayList<>();

        // one mod id in several jars
        for (var en : byId.entrySet()) {
            List<Cand> cs = en.getValue();
            if (cs.size() < 2) continue;
            Set<String> files = new LinkedHashSet<>();
            for (Cand c : cs) files.add(c.mod().file());
            // Candidates that all come from one file are not duplicates; at least two distinct
            // file names are needed.
            if (files.size() < 2) continue;
            // The first candidate, in the sorted order of the input, is kept as the subject and
            // every other file is listed in targetFile as a comma-separated string.
            Mod keep = cs.get(0).mod();
            List<String> others = new ArrayList<>(files);
            others.remove(keep.file());
            problems.add(new Problem("duplicate",
                    keep.file(), en.getKey(), keep.title(), keep.version(),
                    en.getKey(), cs.get(1).mod().title(), cs.get(1).version(),
                    String.join(",", others),
                    List.of(), true,
                    nice(keep.title()) + " is installed more than once: "
                            + String.join(", ", files) + "."));
        }

        for (Mod m : active) {
            for (var e : m.depends().entrySet()) {
                dependency(m, e.getKey(), e.getValue(), env, byId, nestedById,
                        all, true, problems);
            }
            for (var e : m.recommends().entrySet()) {
                dependency(m, e.getKey(), e.getValue(), env, byId, nestedById,
                        all, false, problems);
            }
            for (var e : m.breaks().entrySet()) {
                String target = e.getKey();
                // Breaks on minecraft, the loader or java are compared against the running
                // environment rather than against installed mods.
                String builtinVer = builtin(target, env);
                if (builtinVer != null) {
                    // hits ignores unreadable ranges here, so a breaks range that cannot be read
                    // reports nothing instead of a conflict.
                    if (hits(e.getValue(), builtinVer)) {
                        problems.add(new Problem("breaks",
                                m.file(), m.id(), m.title(), m.version(),
                                target, builtinName(target), builtinVer,
                                null, e.getValue(), true,
                                nice(m.title()) + " " + shortV(m.version())
                                        + " does not work with "
                                        + builtinName(target) + " "
                                        + shortV(builtinVer) + "."));
                    }
                    continue;
                }
                // effective prefers top-level providers, so a nested copy of the target is only
                // considered when no top-level jar provides it.
                List<Cand> cs = effective(target, byId, nestedById);
                // Every candidate inside the declaring mod's own jar tree is excluded, including
                // nested ones, so a mod never conflicts with itself.
                List<Cand> hit = cs.stream()
                        .filter(c -> c.top() != m)
                        .toList();
                // A conflict is reported only when every remaining copy falls in the breaks range;
                // if any installed copy is outside it, nothing is reported.
                if (!hit.isEmpty()
                        && hit.stream().allMatch(
                                c -> hits(e.getValue(), c.version()))) {
                    Cand c = hit.get(0);
                    problems.add(new Problem("breaks",
                            m.file(), m.id(), m.title(), m.version(),
                            target, c.mod().title(), c.version(),
                            c.nested() ? null : c.mod().file(),
                            e.getValue(), true,
                            nice(m.title()) + " " + shortV(m.version())
                                    + " does not work with "
                                    + nice(c.mod().title()) + " "
                                    + shortV(c.version())
                                    + (c.nested()
                                        ? " (inside " + nice(c.top().title()) + ")"
                                        : "") + "."));
                }
            }
        }
        return problems;
    }

    private static void collect(Mod top, Mod current,
                                Map<String, List<Cand>> out, int depth) {
        // Stops after five levels below the top jar, while parse never fills more than three.
        if (depth > 4) return;
        // Every candidate from any depth keeps the outermost jar as top, so messages can name the
        // jar a player actually sees.
        for (Mod n : current.nested()) {
            for (String id : n.ids()) {
                out.computeIfAbsent(id, k -> new ArrayList<>())
                        .add(new Cand(n.version(), n, top, true));
            }
            collect(top, n, out, depth + 1);
        }
    }

    /**
     * Returns the top-level candidates when there are any, otherwise the nested ones, otherwise an
     * empty list.
     */
    private static List<Cand> effective(String id,
                                        Map<String, List<Cand>> byId,
                                        Map<String, List<Cand>> nestedById) {
        List<Cand> cs = byId.get(id);
        if (cs != null && !cs.isEmpty()) return cs;
        return nestedById.getOrDefault(id, List.of());
    }

    /**
     * Only these ids map to a version from the environment; any other id returns null and is
     * treated as an ordinary mod.
     */
    static String builtin(String id, Env env) {
        return switch (id) {
            case "minecraft" -> env.mc();
            case "fabricloader", "fabric-loader" -> env.loader();
            case "java" -> env.java();
            default -> null;
        };
    }

    /**
     * Any id that is not minecraft or java is named Fabric Loader, so callers must pass only ids
     * for which builtin returned a version.
     */
    static String builtinName(String id) {
        return switch (id) {
            case "minecraft" -> "Minecraft";
            case "java" -> "Java";
            default -> "Fabric Loader";
        };
    }

    private static void dependency(Mod m, String target, List<String> wants,
                                   Env env,
                                   Map<String, List<Cand>> byId,
                                   Map<String, List<Cand>> nestedById,
                                   List<Mod> all, boolean required,
                                   List<Problem> out) {
        if (LOADER_PROVIDED.contains(target)) return;
        // Targets other than the four built-in ids are looked up among installed mods; the
        // built-in ones are handled in the else branch.
        if (!target.equals("minecraft") && !target.equals("java")
                && !target.equals("fabricloader") && !target.equals("fabric-loader")) {
            List<Cand> cs = effective(target, byId, nestedById);
            // a mod's own jar does not satisfy its dependency; jars nested in it do
            List<Cand> others = cs.stream()
                    .filter(c -> c.top() != m || c.nested())
                    .toList();
            if (others.isEmpty()) {
                // When no enabled copy exists, the first disabled mod providing the id is looked
                // up so the message can say it is turned off and point to its file.
                Mod ghost = all.stream()
                        .filter(o -> !o.enabled()
                                && o.ids().contains(target))
                        .findFirst().orElse(null);
                String want = isAny(wants) ? ""
                        : " " + human(wants);
                String name = ghost != null ? nice(ghost.title())
                        : target;
                // A missing required dependency blocks the game, while a missing recommendation is
                // recorded as non-blocking.
                if (required) {
                    out.add(new Problem("missing",
                            m.file(), m.id(), m.title(), m.version(),
                            target,
                            ghost != null ? ghost.title() : target, null,
                            ghost != null ? ghost.file() : null,
                            wants, true,
                            nice(m.title()) + " " + shortV(m.version())
                                    + " needs " + name + want
                                    + (ghost != null
                                        ? ", which is turned off."
                                        : ", which is not installed.")));
                } else {
                    out.add(new Problem("recommends",
                            m.file(), m.id(), m.title(), m.version(),
                            target,
                            ghost != null ? ghost.title() : target, null,
                            ghost != null ? ghost.file() : null,
                            wants, false,
                            nice(m.title()) + " works better with " + name
                                    + want + " (optional)."));
                }
                return;
            }
            // The dependency is met when any one candidate's version is accepted, e.g. wanting
            // ">=2.0" with copies 1.5 and 2.1 installed is fine.
            boolean ok = others.stream()
                    .anyMatch(c -> accepts(wants, c.version()));
            if (ok) return;
            // Otherwise the message and target fields describe only the first candidate, even if
            // several mismatching copies exist.
            Cand c = others.get(0);
            String verb = required ? "needs" : "recommends";
            String text = nice(m.title()) + " " + shortV(m.version())
                    + " " + verb + " " + nice(c.mod().title()) + " "
                    + human(wants) + ", but " + nice(c.mod().title()) + " "
                    + shortV(c.version()) + " is installed"
                    + (c.nested()
                        ? " (inside " + nice(c.top().title()) + ")"
                        : "") + ".";
            out.add(new Problem(required ? "depends" : "recommends",
                    m.file(), m.id(), m.title(), m.version(),
                    target,
                    c.mod().title(), c.version(),
                    c.nested() ? null : c.mod().file(),
                    wants, required, text));
        } else {
            String builtinVer = builtin(target, env);
            // A null environment version, meaning that version is not known, skips the check
            // instead of reporting it.
            if (builtinVer == null) return;
            // accepts lets unreadable ranges pass, so only a readable range that excludes the
            // running version produces a problem.
            if (accepts(wants, builtinVer)) return;
            String kind = target.equals("minecraft") ? "minecraft"
                    : target.equals("java") ? "java" : "loader";
            String verb = required ? "needs" : "recommends";
            String text = switch (kind) {
                case "minecraft" -> nice(m.title()) + " " + shortV(m.version())
                        + " is made for Minecraft " + human(wants)
                        + ", this profile runs " + builtinVer + ".";
                case "java" -> nice(m.title()) + " " + shortV(m.version())
                        + " needs Java " + human(wants)
                        + ", the game runs on Java " + builtinVer + ".";
                default -> nice(m.title()) + " " + shortV(m.version())
                        + " " + verb + " Fabric Loader " + human(wants)
                        + ", this profile uses " + builtinVer + ".";
            };
            // Optional built-in dependencies become non-blocking "recommends" problems, and their
            // text swaps " needs " for " recommends "; the minecraft wording contains no " needs "
            // and stays as it is.
            out.add(new Problem(required ? kind : "recommends",
                    m.file(), m.id(), m.title(), m.version(),
                    target,
                    builtinName(target), builtinVer,
                    null, wants, required,
                    required ? text : text.replace(" needs ", " recommends ")));
        }
    }

    // Only the problems marked as blocking
    static List<Problem> blocking(List<Problem> all) {
        return all.stream().filter(Problem::blocking).toList();
    }

    /**
     * Drops build metadata after "+", e.g. "1.2.3+build.4" gives "1.2.3"; a "+" at position 0
     * leaves the string as it is.
     */
    static String shortV(String v) {
        if (v == null) return "";
        int plus = v.indexOf('+');
        return plus > 0 ? v.substring(0, plus) : v;
    }

    static String nice(String s) {
        return s == null ? "" : s;
    }

    // Range rendering in plain language

    static boolean isAny(List<String> ranges) {
        // Treats a list as unrestricted when it is empty or holds only blank or "*" entries.
        return ranges.isEmpty() || ranges.stream()
                .allMatch(r -> r.isBlank() || r.equals("*"));
    }

    /**
     * Renders ranges as words, e.g. [">=0.2.0 <0.3.0", "1.20.x"] gives "0.2.0 or newer and older
     * than 0.3.0 or 1.20.x".
     */
    static String human(List<String> ranges) {
        if (isAny(ranges)) return "(any version)";
        List<String> parts = new ArrayList<>();
        for (String r : ranges) {
            List<String> terms = new ArrayList<>();
            for (String c : r.trim().split("\\s+")) terms.add(one(c));
            // terms within one range are AND-ed ("X or newer and below
            // Y"); listed ranges are OR-ed ("X or Y")
            parts.add(String.join(" and ", terms));
        }
        return String.join(" or ", parts);
    }

    private static String one(String c) {
        // Two-character operators are tested before ">" and "<"; otherwise ">=1.0" would be read
        // as "newer than =1.0".
        if (c.startsWith(">=")) return shortV(c.substring(2)) + " or newer";
        if (c.startsWith("<=")) return shortV(c.substring(2)) + " or older";
        if (c.startsWith(">")) return "newer than " + shortV(c.substring(1));
        if (c.startsWith("<")) return "older than " + shortV(c.substring(1));
        if (c.startsWith("=")) return shortV(c.substring(1));
        // Tilde and caret are both shown as the version followed by ".x", e.g. "~1.2" gives
        // "1.2.x".
        if (c.startsWith("~") || c.startsWith("^")) {
            return shortV(c.substring(1)) + ".x";
        }
        return shortV(c);
    }

    // Output of fabric-loader

    private static final java.util.regex.Pattern REQ = java.util.regex.Pattern.compile(
            "Mod '(.+?)' \\(([^)]+)\\) (\\S+) (requires|recommends|is incompatible with) (.*?)"
                    + "(?:of )?(?:mod )?'(.+?)' \\(([^)]+)\\)(.*)");
    private static final java.util.regex.Pattern REPLACE = java.util.regex.Pattern.compile(
            "Replace mod '(.+?)' \\(([^)]+)\\) (\\S+) with version (\\S+?)\\.?$");

    /**
     * Detects a refusal by any one of three fixed phrases; null output never counts.
     */
    static boolean fabricRefused(String output) {
        return output != null && (output.contains("Incompatible mods found")
                || output.contains("ModResolutionException")
                || output.contains("Some of your mods are incompatible"));
    }

    /** the refusal lines, stripped of list bullets (at most 20). */
    static List<String> fabricLines(String output) {
        List<String> out = new ArrayList<>();
        if (output == null) return out;
        // Keeps only the line kinds that describe a fix or a conflict, dropping repeats and
        // stopping additions after 20 lines.
        for (String raw : output.split("\\R")) {
            String s = raw.trim();
            if (s.startsWith("- ")) s = s.substring(2).trim();
            if (s.startsWith("Mod '") || s.startsWith("Replace mod '")
                    || s.startsWith("Remove mod '")
                    || s.startsWith("Install ") || s.startsWith("Mod ID ")) {
                if (!out.contains(s) && out.size() < 20) out.add(s);
            }
        }
        return out;
    }

    // Turns fabric-loader's refusal lines into problems
    static List<Problem> fromFabric(String output, List<Mod> known) {
        List<Problem> out = new ArrayList<>();
        for (String line : fabricLines(output)) {
            var m = REQ.matcher(line);
            if (!m.find()) continue;
            // For a line such as "Mod 'Foo' (foo) 1.0.0 requires version 2.0.0 or later of mod
            // 'Bar' (bar), but only the wrong version is present: 1.5.0!", the range is "version
            // 2.0.0 or later" and the tail starts at the comma.
            String subject = m.group(1), subjectId = m.group(2),
                    subjectVer = m.group(3), kind = m.group(4),
                    range = m.group(5).trim(),
                    targetName = m.group(6), target = m.group(7),
                    tail = m.group(8);
            // recommendations are skipped
            if (kind.equals("recommends")) continue;
            String file = null, targetFile = null;
            // The subject and target files are the first enabled known mods whose ids contain the
            // given id; they stay null when none match.
            for (Mod k : known) {
                if (k.enabled() && k.ids().contains(subjectId) && file == null)
                    file = k.file();
            }
            for (Mod k : known) {
                if (k.enabled() && k.ids().contains(target) && targetFile == null)
                    targetFile = k.file();
            }
            String targetVer = null;
            // Takes the version after "present: " at the end of the tail, without a trailing "!",
            // e.g. "1.5.0" in the example above.
            var tv = java.util.regex.Pattern.compile("present: (\\S+?)!?$").matcher(tail);
            if (tv.find()) targetVer = tv.group(1);

            List<String> wants = new ArrayList<>();
            // fabric writes the version in words ("version ...", "any
            // version ...", "<x> or later"); normalize to range syntax
            String ver = range.replaceFirst("^version ", "")
                    .replaceFirst("^any version.*", "*")
                    .trim();
            // Continuing the example, "2.0.0 or later" becomes ">=2.0.0"; "or earlier" becomes
            // "<=" in the same way.
            if (ver.endsWith(" or later")) {
                ver = ">=" + ver.substring(0, ver.length()
                        - " or later".length()).trim();
            } else if (ver.endsWith(" or earlier")) {
                ver = "<=" + ver.substring(0, ver.length()
                        - " or earlier".length()).trim();
            }
            // Only the first word of the normalized range is kept, and an empty range becomes "*".
            wants.add(ver.isBlank() ? "*" : ver.split("\\s+")[0]);
            if (kind.equals("is incompatible with")) {
                out.add(new Problem("breaks", file, subjectId, subject, subjectVer,
                        target, targetName, targetVer, targetFile, wants, true,
                        nice(subject) + " " + shortV(subjectVer)
                                + " does not work with " + targetName + "."));
            } else if (tail.contains("missing")) {
                out.add(new Problem("missing", file, subjectId, subject, subjectVer,
                        target, targetName, null, null, wants, true,
                        nice(subject) + " " + shortV(subjectVer)
                                + " needs " + targetName + ", which is not installed."));
            } else {
                out.add(new Problem("depends", file, subjectId, subject, subjectVer,
                        target, targetName, targetVer, targetFile, wants, true,
                        nice(subject) + " " + shortV(subjectVer)
                                + " needs " + targetName + " " + human(wants)
                                + (targetVer != null
                                ? ", but " + targetName + " " + shortV(targetVer) + " is installed."
                                : ".")));
            }
        }
        return out;
    }

}
