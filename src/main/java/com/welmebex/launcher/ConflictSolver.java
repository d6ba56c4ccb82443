/*
 * Lists ranked repair options for each blocking conflict the mod checker reports in an instance's
 * mods folder. Each candidate change is tried on an in-memory copy of the mod list, and a change
 * is kept only when that conflict's key disappears and no new blocking key appears. A Ctx holds
 * the profile, environment, content records, managed files and pins, and caches version lists and
 * jar metadata fetched through a Source. solve() builds the per-problem options and greedily
 * chains them into one fix-all plan. apply() carries the actions out on disk and writes undo.json
 * in a finally block, and undo() replays that receipt in reverse; plan() and guardedInstall()
 * reuse the same checks for single installs.
 */
package com.welmebex.launcher;

import static com.welmebex.launcher.ModCheck.nice;
import static com.welmebex.launcher.ModCheck.shortV;

import com.welmebex.launcher.ModCheck.Env;
import com.welmebex.launcher.ModCheck.Mod;
import com.welmebex.launcher.ModCheck.Problem;
import com.welmebex.launcher.Profiles.Profile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// ------------------------------ Conflict solving ------------------------------------------------
// Lists the possible solutions of each conflict in the mod folder and sorts them best first:
// switch a mod's version, turn a mod off or back on, or install a missing dependency. It reads
// what each mod actually asks for. A solution stands only if it removes the conflict without
// starting a new one anywhere in the mod set. Every applied change keeps a backup and an undo file.

final class ConflictSolver {
    private ConflictSolver() {}

    // One place the solver asks for builds and their metadata, so the logic below is not tied
    // to the network.
    interface Source {
        /**
         * Returns the builds of a project for one game version and a set of loaders; the option
         * builders treat the order of this list as the order in which builds are tried.
         */
        List<Map<String, Object>> versions(String project, String gameVersion, List<String> loaders) throws Exception;

        Map<String, Object> version(String id) throws Exception;

        Map<String, Object> project(String id) throws Exception; // null when Modrinth does not know it

        // the metadata of the jar that build ships
        Mod meta(Map<String, Object> version) throws Exception;

        // put the jar of `version` into `into`, already verified, and return what it is called
        Path download(Map<String, Object> version, Path into) throws Exception;
    }

    /**
     * Volatile so a change made on another thread is seen; meta() reads it once into a local, so
     * one call uses one folder throughout. The default lives under the system temp directory.
     */
    static volatile Path cacheDir = Path.of(System.getProperty("java.io.tmpdir"), "welmebex-mod-meta");

    /**
     * Each method sends one request through Modrinth.get and turns the parsed JSON into maps;
     * exceptions reach the caller, except the not-found case in project().
     */
    static final Source ONLINE = new Source() {
        @Override
        public List<Map<String, Object>> versions(String project, String gameVersion, List<String> loaders)
                throws Exception {
            // The loader list and the single game version go into the query as JSON arrays passed
            // through Modrinth.q.
            var q = "?loaders=" + Modrinth.q(Json.write(loaders)) + "&game_versions="
                    + Modrinth.q(Json.write(List.of(gameVersion)));
            var out = new ArrayList<Map<String, Object>>();
            // Each array element becomes one map, kept in the order the response lists them.
            for (var v : Json.arr(Json.parse(Modrinth.get("project/" + Modrinth.q(project) + "/version" + q))))
                out.add(Json.obj(v));
            return out;
        }

        @Override
        public Map<String, Object> version(String id) throws Exception {
            return Json.obj(Json.parse(Modrinth.get("version/" + Modrinth.q(id))));
        }

        @Override
        public Map<String, Object> project(String id) throws Exception {
            try {
                return Json.obj(Json.parse(Modrinth.get("project/" + Modrinth.q(id))));
            } catch (IOException e) {
                // A not-found answer is recognised only by "404" in the exception message;
                // String.valueOf turns a null message into "null", so that case is rethrown rather
                // than failing here.
                if (String.valueOf(e.getMessage()).contains("404"))
                    return null;
                throw e;
            }
        }

        // cached under the version id, so a build is downloaded once per cache
        @Override
        public ModCheck.Mod meta(Map<String, Object> v) throws Exception {
            // The version id becomes the cache file name, so only ASCII letters and digits are
            // accepted; an id with a dot, a separator or nothing at all is rejected before any
            // file is touched.
            var vid = Json.str(v.get("id"), "");
            if (!vid.matches("[A-Za-z0-9]+"))
                throw new IllegalArgumentException("bad version id");
            var d = cacheDir;
            Files.createDirectories(d);
            var cached = d.resolve(vid + ".json");
            // Resolved before the cache lookup because its file name is needed on both paths; a
            // build without files throws here.
            var file = primary(v);
            if (Files.isRegularFile(cached))
                try {
                    // A cache hit rebuilds the Mod from the stored map plus the build's file name,
                    // with no download.
                    return ModCheck.Mod.fromMap(Json.obj(Json.parse(Files.readString(cached))),
                            Json.str(file.get("filename")), true);
                } catch (Exception ignored) {
                    // an unreadable cache file is read again from the jar
                }
            // On a miss the jar goes to a temporary file in the cache folder, is checked against
            // the listed SHA-512 and parsed from memory. Only the parsed metadata is kept, as
            // <id>.json. The finally block removes the jar whether parsing succeeded or not.
            var tmp = Files.createTempFile(d, "dl-", ".jar");
            try {
                Net.file(Json.str(file.get("url")), tmp, "SHA-512", Json.str(Json.obj(file.get("hashes")).get("sha512")));
                var jar = Files.readAllBytes(tmp);
                var fromJar = ModCheck.readBytes(jar, Json.str(file.get("filename")));
                // If writing the cache file fails, the exception escapes and the parsed metadata
                // is not returned.
                Files.writeString(cached, Json.write(fromJar.toMap()));
                return fromJar;
            } finally {
                Files.deleteIfExists(tmp);
            }
        }

        @Override
        public Path download(Map<String, Object> v, Path intoDir) throws Exception {
            var file = primary(v);
            var name = Json.str(file.get("filename"));
            // The name comes from the server and is resolved inside the target folder, so a null
            // name, any path separator and a leading dot are all refused before the download
            // starts.
            if (name == null || name.contains("/") || name.contains("\\") || name.startsWith("."))
                throw new IllegalStateException("Bad file name from Modrinth");
            var out = intoDir.resolve(name);
            // The jar is written directly under its final name in the given folder; apply() passes
            // a staging folder here, not the mods folder.
            Net.file(Json.str(file.get("url")), out, "SHA-512", Json.str(Json.obj(file.get("hashes")).get("sha512")));
            Content.remember(out, Json.str(Json.obj(file.get("hashes")).get("sha1")), v, null);
            return out;
        }
    };

    /**
     * Takes the file flagged primary. If several are flagged, the last one wins because the loop
     * keeps overwriting. With no flag the first listed file is used, and an empty file list throws
     * IllegalStateException.
     */
    static Map<String, Object> primary(Map<String, Object> version) {
        Map<String, Object> chosen = null;
        for (var f : Json.arr(version.get("files"))) {
            var m = Json.obj(f);
            if (Boolean.TRUE.equals(m.get("primary")))
                chosen = m;
        }
        if (chosen == null && !Json.arr(version.get("files")).isEmpty())
            chosen = Json.obj(Json.arr(version.get("files")).get(0));
        if (chosen == null)
            throw new IllegalStateException("Version has no file");
        return chosen;
    }

    /**
     * Working folder inside the instance. It holds the staging folder, the backup folder and
     * undo.json, and undo() deletes it entirely when it finishes.
     */
    static final String DIR = ".welmebex-conflicts";

    /**
     * Thrown only by guardedInstall when its plan names a problem; being a separate subclass lets
     * a catch tell a held install apart from other IllegalStateExceptions.
     */
    static final class HeldBack extends IllegalStateException {
        HeldBack(String m) {
            super(m);
        }
    }

    // ---- what one analysis knows about the instance ----------------------------------------------
    static final class Ctx {
        /**
         * A Ctx is built by context() and shared by every call of one analysis; the caches below
         * fill as options are built, and simulate() later reads the metadata cache.
         */
        final Profile p;
        final Path inst;
        final Env env;
        final Source src;
        final Map<String, Map<String, Object>> known; // file -> content record (link, title)
        final Map<String, String> managed; // file -> its pack set key, empty when it has none
        final Map<String, String> pins; // project -> pinned version
        final List<String> loaders;
        /**
         * Version lists per project, fetched at most once per Ctx. A failed fetch is cached as an
         * empty list, so it is not retried during the same analysis.
         */
        final Map<String, List<Map<String, Object>>> versions = new HashMap<>();
        final Map<String, Mod> metas = new HashMap<>(); // version id -> metadata, one download max
        /**
         * Decremented on every uncached meta() call, whether the read succeeds or not. This allows
         * at most 60 uncached reads per Ctx; after that meta() returns null and callers skip those
         * builds.
         */
        int metaBudget = 60; // per analysis, not per call

        Ctx(Profile p, Path inst, Env env, Source src, Map<String, Map<String, Object>> known,
                Map<String, String> managed, Map<String, String> pins) {
            this.p = p;
            this.inst = inst;
            this.env = env;
            this.src = src;
            this.known = known;
            this.managed = managed;
            this.pins = pins;
            // Without a profile the loader filter is fabric alone; with one, Modrinth.modLoaders
            // supplies it.
            this.loaders = p == null ? List.of("fabric") : Modrinth.modLoaders(p);
        }

        List<Map<String, Object>> versionsOf(String project) {
            // computeIfAbsent stores the empty list on failure as well, so one network error turns
            // that project into "no builds" for the rest of this Ctx.
            return versions.computeIfAbsent(project, k -> {
                try {
                    return src.versions(k, env.mc(), loaders);
                } catch (Exception e) {
                    return List.of();
                }
            });
        }

        Mod meta(Map<String, Object> version) {
            var vid = Json.str(version.get("id"), "");
            var m = metas.get(vid);
            if (m != null)
                return m;
            // Post-decrement: the test sees the old value, so a budget of 60 admits exactly 60
            // reads. Cached ids return above without spending any budget.
            if (metaBudget-- <= 0)
                return null;
            try {
                m = src.meta(version);
            } catch (Exception e) {
                // A failed read is logged and not cached, so asking again retries and spends
                // budget again.
                System.err.println("Mod metadata of " + vid + " not read: " + e.getMessage());
                return null;
            }
            if (m == null)
                return null;
            // The metadata takes the primary file's name, or keeps its own when the file entry has
            // none, and is marked enabled. Simulated replacements therefore carry the file name a
            // download would produce. Only successful reads are cached.
            m = m.as(Json.str(primary(version).get("filename"), m.file()), true);
            metas.put(vid, m);
            return m;
        }

        /**
         * Looks up the record under the name without .disabled, so a switched-off file still maps
         * to its project; null when no record has a project id.
         */
        String pid(String file) {
            var r = known.get(base(file));
            return r == null ? null : Json.str(r.get("projectId"));
        }

        // the Modrinth version currently installed, from the file's content record
        String vid(String file) {
            // Same lookup as pid(), returning the record's version id, which switchTo and
            // switchOption compare against the fetched build ids.
            var r = known.get(base(file));
            return r == null ? null : Json.str(r.get("versionId"));
        }

        /**
         * A file counts as managed when its base name was entered by context(), with or without a
         * pack set key.
         */
        boolean isManaged(String file) {
            return file != null && managed.containsKey(base(file));
        }

        /**
         * Prefers the content record's title and falls back to the mod's own title when the record
         * has none or it is blank.
         */
        String title(Mod m) {
            var r = known.get(base(m.file()));
            var t = r == null ? null : Json.str(r.get("title"));
            return t == null || t.isBlank() ? m.title() : t;
        }
    }

    /**
     * Strips a single trailing .disabled, so a.jar.disabled gives a.jar. Null and other names are
     * returned unchanged.
     */
    static String base(String f) {
        return f != null && f.endsWith(".disabled") ? f.substring(0, f.length() - ".disabled".length()) : f;
    }

    // ---- simulation on the in-memory mod list, no files touched ----------------------------------
    private static List<Mod> replace(List<Mod> mods, String file, Mod with) {
        // Returns a new list without the entry named file. When with is given, it also drops any
        // entry that has with's file name and appends with at the end. The input list is never
        // modified. simulate() passes an empty file name for installs, so only a same-named file
        // is removed.
        var out = new ArrayList<Mod>();
        for (var m : mods)
            if (!m.file().equals(file))
                out.add(m);
        if (with != null) {
            out.removeIf(m -> m.file().equals(with.file())); // a file of the same name is replaced too
            out.add(with);
        }
        return out;
    }

    /**
     * Builds a new list in which only the entry named file is renamed. Disabling a.jar gives
     * a.jar.disabled, and enabling a.jar.disabled gives a.jar. The match uses the current name, so
     * callers pass the enabled name to disable and the disabled name to enable.
     */
    private static List<Mod> setEnabled(List<Mod> mods, String file, boolean on) {
        var out = new ArrayList<Mod>();
        for (var m : mods) {
            if (!m.file().equals(file)) {
                out.add(m);
                continue;
            }
            var b = base(file);
            out.add(m.as(on ? b : b + ".disabled", on));
        }
        return out;
    }

    /**
     * Collects the keys of blocking problems only, in report order and without duplicates, so
     * hints never count for fixes(), solve() or firstNew().
     */
    static Set<String> keys(List<Problem> ps) {
        var s = new LinkedHashSet<String>();
        for (var p : ps)
            if (p.blocking())
                s.add(p.key());
        return s;
    }

    // true when applying the change removes this exact conflict and adds no other conflict
    private static boolean fixes(Ctx ctx, List<Mod> before, Problem target, List<Mod> after) {
        // Both lists are checked from scratch. Example: before has keys {A, B}. A change that
        // leaves {B} fixes A. One that leaves {B, C} does not, because C is new. One that leaves
        // {} fixes A and B together.
        var b = keys(ModCheck.check(before, ctx.env));
        var a = keys(ModCheck.check(after, ctx.env));
        if (a.contains(target.key()))
            return false;
        for (var k : a)
            if (!b.contains(k))
                return false;
        return true;
    }

    /**
     * First entry with exactly this name, so a.jar and a.jar.disabled are different files here; a
     * null name gives null.
     */
    private static Mod byFile(List<Mod> mods, String file) {
        if (file == null)
            return null;
        for (var m : mods)
            if (m.file().equals(file))
                return m;
        return null;
    }

    // a solution and what it changes in the pack
    record Option(String label, String detail, List<Map<String, Object>> actions, int rank) {
        /**
         * Shape sent to the caller. The rank is stored as a long, the same number type undo() uses
         * for its count.
         */
        Map<String, Object> toMap() {
            var m = new LinkedHashMap<String, Object>();
            m.put("label", label);
            m.put("detail", detail);
            m.put("actions", actions);
            m.put("rank", (long) rank);
            return m;
        }
    }

    /**
     * Every action map carries all eight keys, null where unused, in a fixed order. apply() reads
     * type, file, project, version, to and title, and switchOption adds pin and because for
     * apply() to read.
     */
    private static Map<String, Object> action(String type, String file, String project, String toVersion, String to,
            String title, String from, boolean managed) {
        var a = new LinkedHashMap<String, Object>();
        a.put("type", type);
        a.put("file", file);
        a.put("project", project);
        a.put("version", toVersion);
        a.put("to", to);
        a.put("title", title);
        a.put("from", from);
        a.put("managed", managed);
        return a;
    }

    // ---- option builders -------------------------------------------------------------------------
    // the first build of the file's mod, in Modrinth's order, that removes the conflict without adding one
    private record Pick(Map<String, Object> version, Mod meta, List<Mod> after) {
    }

    /**
     * Returns null unless the file is an enabled, installed mod with a known project. With upgrade
     * set, only builds whose version compares strictly newer are considered; plan() uses this to
     * move another mod forward.
     */
    private static Pick switchTo(Ctx ctx, List<Mod> mods, String file, Problem p, boolean upgrade) {
        var mod = byFile(mods, file);
        var project = ctx.pid(file);
        if (mod == null || project == null || !mod.enabled())
            return null;
        var current = ctx.vid(file);
        var all = ctx.versionsOf(project);
        // Stays release when the installed build is missing from the fetched list, so alphas are
        // then skipped and the release preference below applies.
        var curType = "release";
        for (var v : all)
            if (Json.str(v.get("id"), "").equals(current))
                curType = Json.str(v.get("version_type"), "release");
        Pick fallback = null;
        int probed = 0;
        for (var v : all) {
            var vid = Json.str(v.get("id"), "");
            var vt = Json.str(v.get("version_type"), "release");
            if (vid.equals(current))
                continue;
            // alphas are skipped unless the current build is one
            if ("alpha".equals(vt) && !"alpha".equals(curType))
                continue;
            // Counts only builds that passed the id and alpha filters. The fifteenth candidate
            // ends the search even when earlier ones returned no metadata because the shared
            // budget ran out.
            if (probed++ >= 14)
                break; // at most 14 metadata reads per mod
            var meta = ctx.meta(v);
            if (meta == null || meta.id() == null || !meta.ids().contains(mod.id()))
                continue; // a build that renames the mod is not "this" mod anymore
            // Example in upgrade mode: with 1.2 installed, builds 1.2 and 1.1 are skipped and 1.3
            // may be tried.
            if (upgrade && FabricVersions.compare(meta.version(), mod.version()) <= 0)
                continue;
            // The installed file is swapped for the candidate in a copy of the list, and fixes()
            // then judges that copy against the whole mod set.
            var after = replace(mods, file, meta);
            if (!fixes(ctx, mods, p, after))
                continue;
            // Example with a release installed and builds listed as [beta1 fits, release2 fits]:
            // beta1 becomes the fallback, and release2 is returned. If no release fits, beta1 is
            // returned after the loop. With a beta installed, the first fitting build is returned
            // at once.
            var pick = new Pick(v, meta, after);
            if (fallback == null)
                fallback = pick;
            // When the current build is a release, keep walking past betas and release
            // candidates and stop at the first release that solves it.
            if ("release".equals(curType) && !"release".equals(vt))
                continue;
            return pick;
        }
        return fallback;
    }

    /**
     * Same as the full form with no rank penalty.
     */
    private static Option switchOption(Ctx ctx, List<Mod> mods, String file, Problem p, String why, Mod behalf) {
        return switchOption(ctx, mods, file, p, why, behalf, 0);
    }

    /**
     * Turns switchTo's pick into an Option. The label, detail and rank depend on whether the pick
     * is newer, how far back an older pick lies in the build list, and whether the mod is managed.
     */
    private static Option switchOption(Ctx ctx, List<Mod> mods, String file, Problem p, String why, Mod behalf,
            int penalty) {
        var pick = switchTo(ctx, mods, file, p, false);
        if (pick == null)
            return null;
        var mod = byFile(mods, file);
        var managed = ctx.isManaged(file);
        // Compares versions rather than list positions, so a pick that is neither newer nor equal
        // counts as older and is labelled a change.
        var newer = FabricVersions.compare(pick.meta().version(), mod.version()) > 0;
        var name = ctx.title(mod);
        var actions = new ArrayList<Map<String, Object>>();
        var label = (newer ? "Update " : "Change ") + name + " to " + shortV(pick.meta().version());
        var det = why;
        int steps = 1;
        // Steps are the distance from the installed build to the pick in the fetched list. They
        // are counted only when the pick comes later in the list; otherwise steps stays 1.
        var all = ctx.versionsOf(ctx.pid(file));
        int from = -1, to = -1;
        for (int i = 0; i < all.size(); i++) {
            var vid = Json.str(all.get(i).get("id"), "");
            if (vid.equals(ctx.vid(file)))
                from = i;
            if (vid.equals(Json.str(pick.version().get("id"))))
                to = i;
        }
        if (from >= 0 && to > from)
            steps = to - from;
        // Only older picks at least two steps away mention the distance in the detail.
        if (!newer && steps > 1)
            det = why + " An older version, " + steps + " versions back.";
        // Newer builds rank 10. Older ones rank 17 plus 3 per step plus the penalty, capped at 39,
        // so they stay ahead of turning a mod off at 40 or more. Example: steps 3 and penalty 0
        // give 26.
        int rank = newer ? 10 : Math.min(39, 17 + 3 * steps + penalty);
        actions.add(action("switch", file, ctx.pid(file), Json.str(pick.version().get("id")), pick.meta().version(),
                name, mod.version(), managed));
        if (managed) {
            // Managed mods rank after unmanaged ones: 15 for newer builds, 27 plus 3 per step plus
            // the penalty for older ones, with the same cap of 39.
            rank = newer ? 15 : Math.min(39, 27 + 3 * steps + penalty);
            if (!newer) {
                // an older build of a managed mod is held with a pin, naming the mod it is kept for
                label = "Keep " + name + " at " + shortV(pick.meta().version());
                // pin makes apply() pin the project to this build. because names the mod on whose
                // behalf it is kept, and is set only when that mod has an id.
                actions.get(0).put("pin", true);
                if (behalf != null && behalf.id() != null)
                    actions.get(0).put("because", List.of(Map.of("id", behalf.id(), "version", behalf.version())));
                det = why + " WelmeBex keeps " + name + " at " + shortV(pick.meta().version())
                        + " in this profile until " + (behalf == null ? "the other mod" : ctx.title(behalf)) + " gets a new version.";
            }
        }
        return new Option(label, det, actions, rank);
    }

    /**
     * Returns null unless the file is an enabled mod. Turning it off may leave other mods missing
     * a dependency; those are turned off too, and the whole set must pass fixes().
     */
    private static Option disableOption(Ctx ctx, List<Mod> mods, String file, Problem p) {
        var mod = byFile(mods, file);
        if (mod == null || !mod.enabled())
            return null;
        var turnedOff = new ArrayList<String>(List.of(file));
        var after = setEnabled(mods, file, false);
        // mods left missing a dependency by this are turned off too, up to five levels deep
        var already = keys(ModCheck.check(mods, ctx.env));
        // Each round adds at most one file: the first new missing-dependency problem whose file is
        // not yet off. Example: turning off A leaves B without A, so B joins in round one; if C
        // needed B, C joins in round two. At most five extra files join.
        for (int depth = 0; depth < 5; depth++) {
            var next = ModCheck.blocking(ModCheck.check(after, ctx.env));
            String extra = null;
            for (var np : next) {
                if (already.contains(np.key()))
                    continue;
                if ("missing".equals(np.kind()) && np.file() != null && !turnedOff.contains(np.file())) {
                    extra = np.file();
                    break;
                }
            }
            if (extra == null)
                break;
            turnedOff.add(extra);
            after = setEnabled(after, extra, false);
        }
        // Checked once on the final list, so a cascade that still leaves a new problem yields no
        // option at all.
        if (!fixes(ctx, mods, p, after))
            return null;
        var actions = new ArrayList<Map<String, Object>>();
        var names = new ArrayList<String>();
        boolean managed = false;
        for (var f : turnedOff) {
            var m = byFile(mods, f);
            var fileManaged = ctx.isManaged(f);
            managed |= fileManaged;
            // Each turned-off file gets its own disable action, titled and marked managed or not
            // from its own record.
            actions.add(action("disable", f, ctx.pid(f), null, null, ctx.title(m), m.version(), fileManaged));
            names.add(ctx.title(m));
        }
        var label = "Turn off " + String.join(" and ", names);
        var detail = managed
                ? "Managed by WelmeBex: it stays off in this profile and is tried again later, when a newer build may fit."
                : "You can turn it back on in the mod list.";
        // Unmanaged: 40 plus one per extra file, so turning off three files ranks 42. If any of
        // the files is managed, the rank is 50.
        return new Option(label, detail, actions, managed ? 50 : 40 + turnedOff.size() - 1);
    }

    private static Option enableOption(Ctx ctx, List<Mod> mods, Problem p) {
        // Applies only when the problem names a target file that is switched off; turning it back
        // on ranks 5, the best rank any builder gives.
        if (p.targetFile() == null || !p.targetFile().endsWith(".disabled"))
            return null;
        var dep = byFile(mods, p.targetFile());
        if (dep == null)
            return null;
        if (!fixes(ctx, mods, p, setEnabled(mods, p.targetFile(), true)))
            return null;
        var actions = new ArrayList<Map<String, Object>>();
        actions.add(action("enable", p.targetFile(), ctx.pid(p.targetFile()), null, null, ctx.title(dep), dep.version(),
                ctx.isManaged(p.targetFile())));
        return new Option("Turn " + ctx.title(dep) + " back on", "It is in the profile but switched off.", actions, 5);
    }

    // no installed mod fits: install the project that provides it (the dependencies Modrinth lists,
    // then the modid as a slug), on a build that actually satisfies who needs it
    private static Option installOption(Ctx ctx, List<Mod> mods, Problem p) {
        // Candidate projects in order: the dependencies listed by the installed build of the mod
        // that needs the target, then whatever the target's modid and its dashed spelling name,
        // without duplicates.
        var parents = new ArrayList<String>();
        var pf = ctx.vid(p.file());
        if (pf != null)
            try {
                for (var d : Json.arr(ctx.src.version(pf).get("dependencies"))) {
                    var dp = Json.str(Json.obj(d).get("project_id"));
                    if (dp != null && !parents.contains(dp))
                        parents.add(dp);
                }
            } catch (Exception ignored) {
                // the listed dependencies are optional here
            }
        // the modid is not always the Modrinth slug (glued_entity -> glued-entity): try both spellings
        for (var guess : List.of(p.target(), p.target().replace('_', '-'))) {
            // A failed lookup of one spelling is skipped and the other spelling is still tried.
            try {
                var proj = ctx.src.project(guess);
                if (proj != null && proj.get("id") != null && !parents.contains(Json.str(proj.get("id"))))
                    parents.add(Json.str(proj.get("id")));
            } catch (Exception ignored) {
            }
        }
        // Projects are tried in turn and the first one that yields a build wins; null means none
        // did.
        for (var project : parents) {
            int probed = 0;
            Map<String, Object> fallback = null;
            Mod fallbackMeta = null;
            for (var v : ctx.versionsOf(project)) {
                // Alphas are skipped, and at most six builds of each project are read.
                if ("alpha".equals(v.get("version_type")))
                    continue;
                if (probed++ >= 6)
                    break;
                var meta = ctx.meta(v);
                if (meta == null || !meta.ids().contains(p.target()))
                    break; // this project was not the provider after all
                // after the install, the same conflict must be gone and no other one created
                var after = new ArrayList<>(mods);
                // The candidate is added without replacing anything, so any installed file with
                // the same name stays in the simulated list.
                after.add(meta);
                if (!fixes(ctx, mods, p, after))
                    continue;
                // A fitting release is taken at once; otherwise the first fitting build is kept and
                // taken when a second one fits or the list ends.
                if ("release".equals(v.get("version_type")) || fallback != null)
                    return installed(ctx, project, v, meta, p);
                // The build returned is the one just checked. Example: [beta1 fits, beta2 fails,
                // beta3 fits] keeps beta1 and returns beta3, and [beta1 fits, release2 fits]
                // returns release2.
                fallback = v;
                fallbackMeta = meta;
            }
            // Reached when the list ends, when the probe limit is hit, or when a build does not
            // provide the target.
            if (fallback != null)
                return installed(ctx, project, fallback, fallbackMeta, p);
        }
        return null;
    }

    /**
     * Builds an install action for the chosen build, with no file because nothing is replaced; it
     * ranks 12, after enabling at 5 and newer switches at 10.
     */
    private static Option installed(Ctx ctx, String project, Map<String, Object> v, Mod meta, Problem p) {
        String title = meta.title();
        try {
            // One more lookup fetches the project's title. A failure or a missing title leaves the
            // mod's own title in place.
            var pj = ctx.src.project(project);
            if (pj != null && pj.get("title") != null)
                title = Json.str(pj.get("title"));
        } catch (Exception ignored) {
            // the project title is optional; the mod's own title is used instead
        }
        var actions = new ArrayList<Map<String, Object>>();
        actions.add(action("install", null, project, Json.str(v.get("id")), meta.version(), title, null, false));
        return new Option("Install " + title + " " + shortV(meta.version()), nice(p.name()) + " needs it.", actions, 12);
    }

    // ---- the options for one problem, best first -------------------------------------------------
    static List<Option> options(Ctx ctx, List<Mod> mods, Problem p) {
        // a is the mod that has the problem and b the mod it points at; either is null when its
        // file is not installed, and names then come from the problem itself.
        var out = new ArrayList<Option>();
        var a = byFile(mods, p.file());
        var b = byFile(mods, p.targetFile());
        var aName = a == null ? nice(p.name()) : ctx.title(a);
        var bName = b == null ? nice(p.targetName()) : ctx.title(b);
        switch (p.kind()) {
            case "depends" -> {
                // Moving the mod that declares the dependency to an older build carries a penalty
                // of 10. At equal steps, moving the dependency to the asked version therefore
                // ranks ahead of it. Newer builds rank the same either way.
                add(out, switchOption(ctx, mods, p.file(), p, "Works with " + bName + " " + shortV(p.targetVersion()) + ".", null, 10));
                if (b != null)
                    add(out, switchOption(ctx, mods, p.targetFile(), p, "The version " + aName + " needs.", a));
                add(out, disableOption(ctx, mods, p.file(), p));
            }
            case "missing" -> {
                add(out, enableOption(ctx, mods, p));
                add(out, installOption(ctx, mods, p));
                add(out, switchOption(ctx, mods, p.file(), p, "A version that does not need " + p.targetName() + ".", null));
                add(out, disableOption(ctx, mods, p.file(), p));
            }
            case "breaks" -> {
                add(out, switchOption(ctx, mods, p.file(), p, "Works with " + bName + " " + shortV(p.targetVersion()) + ".", null));
                if (b != null)
                    add(out, switchOption(ctx, mods, p.targetFile(), p, "A version " + aName + " works with.", a));
                // a managed mod is offered to be turned off after the other side, unless both are managed
                var ourA = ctx.isManaged(p.file());
                var ourB = b != null && ctx.isManaged(p.targetFile());
                if (!ourA || ourB || b == null)
                    add(out, disableOption(ctx, mods, p.file(), p));
                if (b != null)
                    add(out, disableOption(ctx, mods, p.targetFile(), p));
                if (ourA && !ourB)
                    add(out, disableOption(ctx, mods, p.file(), p));
            }
            case "duplicate" -> {
                // The problem file plus every name in the comma-separated target list; blank parts
                // are dropped.
                var files = new ArrayList<String>();
                files.add(p.file());
                for (var f : String.valueOf(p.targetFile()).split(","))
                    if (!f.isBlank())
                        files.add(f);
                // Newest version first. Any pair involving a file not in the list compares equal,
                // which keeps the given order.
                files.sort((x, y) -> {
                    var mx = byFile(mods, x);
                    var my = byFile(mods, y);
                    return mx == null || my == null ? 0 : FabricVersions.compare(my.version(), mx.version());
                });
                // Each copy is tried as the one kept while all the others are turned off. The
                // newest copy ranks 10 and the others 25. A keep that turns nothing off or leaves
                // a new conflict is skipped.
                for (int i = 0; i < files.size(); i++) {
                    var keep = files.get(i);
                    var actions = new ArrayList<Map<String, Object>>();
                    var after = mods;
                    for (var f : files) {
                        if (f.equals(keep))
                            continue;
                        var m = byFile(mods, f);
                        if (m == null)
                            continue;
                        actions.add(action("disable", f, ctx.pid(f), null, null, ctx.title(m) + " (" + f + ")",
                                m.version(), ctx.isManaged(f)));
                        after = setEnabled(after, f, false);
                    }
                    if (actions.isEmpty() || !fixes(ctx, mods, p, after))
                        continue;
                    var keepMod = byFile(mods, keep);
                    out.add(new Option("Keep " + keep + (keepMod == null ? "" : " (" + shortV(keepMod.version()) + ")"),
                            i == 0 ? "The newest copy; the others are turned off." : "The others are turned off.", actions,
                            i == 0 ? 10 : 25));
                }
            }
            // Game, loader and Java mismatches are solved on the problem mod alone: a build made
            // for the required version, or turning the mod off.
            case "minecraft", "loader", "java" -> {
                var what = p.kind().equals("minecraft") ? "Minecraft " + p.targetVersion()
                        : p.kind().equals("java") ? "Java " + p.targetVersion() : "Fabric Loader " + p.targetVersion();
                add(out, switchOption(ctx, mods, p.file(), p, "A version made for " + what + ".", null));
                add(out, disableOption(ctx, mods, p.file(), p));
            }
            // Any other kind gets no options.
            default -> {
            }
        }
        // List.sort is stable, so options with equal rank keep the order in which they were added.
        out.sort((x, y) -> Integer.compare(x.rank, y.rank));
        // options with the same actions are listed once, at their best rank
        var actions = new HashSet<String>();
        // Actions are compared by their JSON text; the first copy, which after sorting has the
        // best rank, is kept.
        out.removeIf(opt -> !actions.add(Json.write(opt.actions())));
        return out;
    }

    private static void add(List<Option> out, Option o) {
        if (o != null)
            out.add(o);
    }

    // apply synthetic actions logically (no downloads) to see what picking them does
    private static List<Mod> simulate(Ctx ctx, List<Mod> mods, Option opt) {
        // Replays an option's actions on the list without touching files. A switch or install
        // needs its build's metadata already in ctx.metas; when it is missing the result is null,
        // and solve() skips that option.
        var cur = mods;
        for (var a : opt.actions()) {
            var type = Json.str(a.get("type"), "");
            var file = Json.str(a.get("file"));
            switch (type) {
                case "disable" -> cur = setEnabled(cur, file, false);
                case "enable" -> cur = setEnabled(cur, file, true);
                case "switch", "install" -> {
                    var meta = ctx.metas.get(Json.str(a.get("version"), ""));
                    if (meta == null)
                        return null;
                    // An install replaces nothing but a file of the same name, because no mod has
                    // an empty file name.
                    cur = type.equals("switch") ? replace(cur, file, meta) : replace(cur, "", meta);
                }
                default -> {
                }
            }
        }
        return cur;
    }

    // ---- solve: per-problem options plus a "fix everything" path ---------------------------------
    static Map<String, Object> solve(Ctx ctx, List<Problem> extra) {
        // The folder is read once. All per-problem options are built against this same list,
        // including those for extra problems.
        var mods = ModCheck.read(ctx.inst.resolve("mods"));
        var pool = new ArrayList<Problem>(ModCheck.check(mods, ctx.env));
        var have = keys(pool);
        // extra problems join the ones the check finds, once per key
        if (extra != null)
            for (var e : extra)
                if (!have.contains(e.key())) {
                    pool.add(e);
                    have.add(e.key());
                }
        // Blocking problems get their option lists; the other problems are passed on unchanged as
        // hints.
        var blocking = new ArrayList<Map<String, Object>>();
        var hints = new ArrayList<Map<String, Object>>();
        for (var p : pool) {
            if (!p.blocking()) {
                hints.add(p.toMap());
                continue;
            }
            var m = p.toMap();
            m.put("options", options(ctx, mods, p).stream().map(Option::toMap).toList());
            blocking.add(m);
        }
        // greedy "fix everything": best resolving option per round, cycles guarded
        var actions = new ArrayList<Map<String, Object>>();
        var labels = new ArrayList<String>();
        // The fix-all plan works on a simulated list cur that each accepted option moves forward,
        // re-checking the remaining problems in every round.
        var cur = mods;
        var ok = true;
        var tried = new HashSet<String>();
        // At most ten rounds, and each problem key is picked only once, so a problem that keeps
        // returning cannot loop forever.
        for (int round = 0; round < 10; round++) {
            var left = ModCheck.blocking(ModCheck.check(cur, ctx.env));
            // the extra problems count in the first round, as long as their mod is still there
            if (extra != null && round == 0)
                for (var e : extra)
                    if (!keys(left).contains(e.key()) && byFile(cur, e.file()) != null)
                        left = append(left, e);
            if (left.isEmpty())
                break;
            Problem pick = null;
            for (var p : left) {
                if (!tried.contains(p.key())) {
                    pick = p;
                    break;
                }
            }
            // Every remaining problem was already tried once, so the plan stops and is marked
            // incomplete.
            if (pick == null) {
                ok = false;
                break;
            }
            tried.add(pick.key());
            Option best = null;
            List<Mod> next = null;
            // Options are built anew against cur and come best first; the first one whose
            // simulation succeeds is taken. Each was already checked by fixes() against cur while
            // being built.
            for (var opt : options(ctx, cur, pick)) {
                var sim = simulate(ctx, cur, opt);
                if (sim != null) {
                    best = opt;
                    next = sim;
                    break;
                }
            }
            // No usable option: the plan is marked incomplete, but the next round still tries the
            // other problems.
            if (best == null) {
                ok = false;
                continue;
            }
            actions.addAll(best.actions());
            labels.add(best.label());
            cur = next;
        }
        // Extra problems are not counted in this final check; only what the checker finds on the
        // simulated list.
        if (!ModCheck.blocking(ModCheck.check(cur, ctx.env)).isEmpty())
            ok = false;
        var result = new LinkedHashMap<String, Object>();
        // ok describes the folder as read, true when no problem was blocking; whether the plan
        // solves everything is reported under fixAll.complete.
        result.put("ok", blocking.isEmpty());
        result.put("problems", blocking);
        result.put("hints", hints);
        var fix = new LinkedHashMap<String, Object>();
        fix.put("actions", actions);
        fix.put("labels", labels);
        fix.put("complete", ok);
        result.put("fixAll", fix);
        result.put("undo", undoInfo(ctx.inst));
        return result;
    }

    private static List<Problem> append(List<Problem> ps, Problem p) {
        var copy = new ArrayList<Problem>(ps);
        copy.add(p);
        return copy;
    }

    // ---- apply: the actions in order, then an undo receipt ---------------------------------------
    static Map<String, Object> apply(Ctx ctx, List<Object> actions) throws Exception {
        // Actions run in the given order and all work against the files on disk. The first failure
        // stops the rest, but the finally block still writes a receipt for the steps already done.
        var mods = ctx.inst.resolve("mods");
        var work = ctx.inst.resolve(DIR);
        Files.createDirectories(mods);
        var stage = work.resolve("stage");
        var backup = work.resolve("backup");
        deleteTree(backup); // only the last apply can be undone
        Files.createDirectories(backup);
        var done = new ArrayList<String>();
        var undoSteps = new ArrayList<Map<String, Object>>();
        // Captured before any change, so undo() can put every pin back as it was, including pins
        // dropped by this apply.
        var pinsBefore = DefaultPack.readPins(ctx.inst);
        var pinnedNow = new ArrayList<String>();
        var heldNames = new ArrayList<String>();
        try {
            // Unknown action types are ignored. A break inside an arrow case leaves only the
            // switch, so an action whose file is not found is skipped and the loop goes on.
            for (var raw : actions) {
                var a = Json.obj(raw);
                var type = Json.str(a.get("type"), "");
                var file = Json.str(a.get("file"));
                var title = Json.str(a.get("title"), "mod");
                switch (type) {
                    case "disable" -> {
                        // Only a regular file whose name ends in .jar qualifies for disabling;
                        // other names give null and the action is skipped.
                        var src = mod(mods, file, true);
                        if (src == null)
                            break;
                        Files.move(src, src.resolveSibling(src.getFileName() + ".disabled"),
                                StandardCopyOption.REPLACE_EXISTING);
                        // The step records the enabled name; undo() adds .disabled to find the
                        // file again.
                        undoSteps.add(Map.of("type", "disable", "file", src.getFileName().toString()));
                        // a managed mod that is turned off is held, so the default pack does not bring it back
                        if (ctx.isManaged(file)) {
                            // The pack set is held only when its key is non-empty, so managed
                            // files without a set are turned off without a hold.
                            var set = ctx.managed.get(base(file));
                            if (set != null && !set.isBlank()) {
                                DefaultPack.hold(ctx.inst, set);
                                heldNames.add(set);
                            }
                        }
                        done.add(title + " turned off");
                    }
                    case "enable" -> {
                        // Only a name not ending in .jar qualifies; it is renamed to its base
                        // name, overwriting any file with that name.
                        var src = mod(mods, file, false);
                        if (src == null)
                            break;
                        var dest = src.resolveSibling(base(src.getFileName().toString()));
                        Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
                        undoSteps.add(Map.of("type", "enable", "file", dest.getFileName().toString()));
                        done.add(title + " turned on");
                    }
                    case "switch", "install" -> {
                        var old = type.equals("switch") ? mod(mods, file, true) : null;
                        if (type.equals("switch") && old == null)
                            break;
                        // The build is fetched again and must belong to the given project and list
                        // this game version and at least one of the profile's loaders; otherwise
                        // the whole apply stops here.
                        var v = ctx.src.version(Json.str(a.get("version"), ""));
                        var project = Json.str(a.get("project"), "");
                        if (!project.equals(Json.str(v.get("project_id")))
                                || !Json.arr(v.get("game_versions")).contains(ctx.env.mc())
                                || Json.arr(v.get("loaders")).stream().noneMatch(ctx.loaders::contains))
                            throw new IllegalStateException(title + ": that version does not fit " + ctx.env.mc());
                        // the new jar lands on a staging path and only replaces the old one once
                        // it is complete: a failed download never loses a working mod
                        deleteTree(stage);
                        // The staging folder is emptied and created fresh for each download, so a
                        // failed one leaves no stale jar.
                        Files.createDirectories(stage);
                        var fresh = ctx.src.download(v, stage);
                        var newName = fresh.getFileName().toString();
                        // The old jar is moved to the backup folder rather than deleted, so undo()
                        // can bring it back.
                        if (old != null)
                            Files.move(old, backup.resolve(old.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        var dest = mods.resolve(newName);
                        // A different file already carrying the new name is also moved to the
                        // backup folder, with .replaced appended so it cannot clash with a
                        // backed-up old jar.
                        if (Files.exists(dest))
                            Files.move(dest, backup.resolve(newName + ".replaced"), StandardCopyOption.REPLACE_EXISTING);
                        Files.move(fresh, dest, StandardCopyOption.REPLACE_EXISTING);
                        deleteTree(stage);
                        var step = new LinkedHashMap<String, Object>();
                        step.put("type", type);
                        step.put("added", newName);
                        if (old != null)
                            step.put("removed", old.getFileName().toString());
                        undoSteps.add(step);
                        // a keep pins the project; any other change of a pinned project drops its pin
                        if (Boolean.TRUE.equals(a.get("pin"))) {
                            // The project is pinned to this build, with the because list from the
                            // action; the pin is recorded so the receipt names it.
                            DefaultPack.pin(ctx.inst, project, Json.str(v.get("id")), Json.arr(a.get("because")));
                            pinnedNow.add(project);
                        } else if (ctx.pins.containsKey(project))
                            DefaultPack.unpin(ctx.inst, project);
                        // Install actions read "Installed", pinned switches "Kept" and the rest
                        // "Changed". The version shown is the action's to field, or the build's
                        // version number when that field is missing.
                        done.add((type.equals("install") ? "Installed " : (Boolean.TRUE.equals(a.get("pin")) ? "Kept " : "Changed ")) + title
                                + " " + shortV(Json.str(a.get("to"), Json.str(v.get("version_number"), ""))));
                    }
                    default -> {
                    }
                }
            }
        } finally {
            // the receipt lets undo() reverse these steps, also the ones done before an action failed
            var undo = new LinkedHashMap<String, Object>();
            // The receipt is written whether the loop finished or threw. An exception while
            // writing it would replace any exception from the loop.
            undo.put("at", System.currentTimeMillis());
            undo.put("steps", undoSteps);
            undo.put("done", done);
            undo.put("pins", pinsBefore);
            undo.put("pinned", pinnedNow);
            undo.put("held", heldNames);
            Files.writeString(work.resolve("undo.json"), Json.write(undo));
        }
        // report what still blocks after the change
        var fresh = ModCheck.read(mods);
        var left = ModCheck.blocking(ModCheck.check(fresh, ctx.env));
        var res = new LinkedHashMap<String, Object>();
        res.put("done", done);
        res.put("problems", left.stream().map(Problem::toMap).toList());
        res.put("ok", left.isEmpty());
        return res;
    }

    /**
     * Resolves a name inside the mods folder, refusing null, separators and a leading dot. The
     * mod's state is decided by the name alone: enabled means it ends in .jar. A name that does
     * not match the wanted state gives null.
     */
    private static Path mod(Path mods, String file, boolean enabled) {
        if (file == null || file.contains("/") || file.contains("\\") || file.startsWith("."))
            return null;
        var f = mods.resolve(file);
        if (!Files.isRegularFile(f))
            return null;
        if (enabled != file.endsWith(".jar"))
            return null;
        return f;
    }

    // ---- undo: reverses the last apply from its receipt -----------------------------------------
    static Map<String, Object> undoInfo(Path inst) {
        // Undo is available only when the receipt lists at least one step. A missing or unreadable
        // receipt reports only available false.
        var work = inst.resolve(DIR);
        var f = work.resolve("undo.json");
        Map<String, Object> info = new LinkedHashMap<>();
        try {
            if (Files.isRegularFile(f)) {
                var u = Json.obj(Json.parse(Files.readString(f)));
                info.put("available", !Json.arr(u.get("steps")).isEmpty());
                info.put("done", u.get("done"));
                info.put("at", u.get("at"));
                return info;
            }
        } catch (Exception ignored) {
            // unreadable undo data is treated as no undo
        }
        info.put("available", false);
        return info;
    }

    /**
     * Replays the receipt's steps in reverse order, then restores the saved pins, releases the
     * held sets and deletes the whole working folder, receipt and backups included.
     */
    static Map<String, Object> undo(Path inst) throws Exception {
        var work = inst.resolve(DIR);
        var f = work.resolve("undo.json");
        var mods = inst.resolve("mods");
        var backup = work.resolve("backup");
        if (!Files.isRegularFile(f))
            throw new IllegalStateException("Nothing to undo");
        var u = Json.obj(Json.parse(Files.readString(f)));
        var steps = new ArrayList<>(Json.arr(u.get("steps")));
        // Steps are undone last first. Example: if one apply disabled a.jar and then installed
        // b.jar, b.jar is removed before a.jar is turned back on.
        Collections.reverse(steps);
        int undone = 0;
        for (var raw : steps) {
            var s = Json.obj(raw);
            var type = Json.str(s.get("type"), "");
            // A disable step is undone only if the .disabled file is still there; a missing file
            // is not counted.
            if ("disable".equals(type)) {
                var off = mods.resolve(Json.str(s.get("file")) + ".disabled");
                if (Files.isRegularFile(off)) {
                    Files.move(off, mods.resolve(Json.str(s.get("file"))), StandardCopyOption.REPLACE_EXISTING);
                    undone++;
                }
            } else if ("enable".equals(type)) {
                var on = mods.resolve(Json.str(s.get("file")));
                if (Files.isRegularFile(on)) {
                    Files.move(on, on.resolveSibling(on.getFileName() + ".disabled"),
                            StandardCopyOption.REPLACE_EXISTING);
                    undone++;
                }
            } else if ("switch".equals(type) || "install".equals(type)) {
                // The added jar is removed under both its enabled and disabled names, because it
                // may have been switched off since.
                var added = Json.str(s.get("added"));
                if (added != null) {
                    Files.deleteIfExists(mods.resolve(added));
                    Files.deleteIfExists(mods.resolve(added + ".disabled"));
                }
                if (added != null && Files.isRegularFile(backup.resolve(added + ".replaced")))
                    Files.move(backup.resolve(added + ".replaced"), mods.resolve(added),
                            StandardCopyOption.REPLACE_EXISTING);
                var removed = Json.str(s.get("removed"));
                // The old jar returns from the backup folder only if it is still there; the step
                // counts as undone either way.
                if (removed != null && Files.isRegularFile(backup.resolve(removed)))
                    Files.move(backup.resolve(removed), mods.resolve(removed), StandardCopyOption.REPLACE_EXISTING);
                undone++;
            }
        }
        // Pins go back to the state read before apply(), which also removes any pin apply() added.
        DefaultPack.restorePins(inst, Json.obj(u.get("pins")));
        // the sets held by apply() are released again
        for (var name : Json.arr(u.get("held")))
            if (name instanceof String h)
                DefaultPack.release(inst, h);
        // Removing the folder ends the undo: a second call finds no receipt and throws.
        deleteTree(work);
        return Map.of("undone", (long) undone);
    }

    /**
     * Paths are deleted in reverse sorted order, so every file goes before the folder that holds
     * it; a missing folder is a no-op.
     */
    static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir))
            return;
        try (var s = Files.walk(dir)) {
            for (var p : s.sorted(Comparator.reverseOrder()).toList())
                Files.deleteIfExists(p);
        }
    }

    // ---- guarded updates: no background update may create a conflict -----------------------------
    // null when no problem arises, otherwise why this particular build must not be installed
    static String introduces(List<Mod> current, Collection<String> replacing, Mod next, Env env) {
        // Builds the list as it would be after an update: the replaced files removed, any file
        // with the new build's name removed, and the new build added.
        var after = new ArrayList<Mod>();
        for (var m : current)
            if (!replacing.contains(m.file()))
                after.add(m);
        after.removeIf(m -> m.file().equals(next.file()));
        after.add(next);
        var p = firstNew(current, after, next, env);
        return p == null ? null : p.text();
    }

    /**
     * Returns the first blocking problem present after the change but absent before, skipping
     * missing-dependency problems. A problem counts only if it involves the new build by file
     * name, by one of its mod ids as the target, or by the problem's mod id.
     */
    private static Problem firstNew(List<Mod> before, List<Mod> after, Mod next, Env env) {
        var b = keys(ModCheck.check(before, env));
        for (var q : ModCheck.blocking(ModCheck.check(after, env))) {
            if (b.contains(q.key()))
                continue;
            if ("missing".equals(q.kind()))
                continue; // missing dependencies are not counted here
            // Only what THIS build does may hold a background update back: an unrelated conflict
            // elsewhere in the pack is shown by the checker, not treated as this update's fault
            boolean mine = next.file().equals(q.file()) || next.file().equals(q.targetFile())
                    || next.ids().contains(q.target()) || (next.id() != null && next.id().equals(q.id()));
            if (mine)
                return q;
        }
        return null;
    }

    // The build, the other mods chosen to change with it (at most four rounds), and the problem
    // that holds it back, if one does.
    record Plan(Map<String, Object> version, List<Map<String, Object>> alsoUpdate, String heldBack) {
    }

    // What installing one build takes: the build itself plus the mods that must move to a newer
    // build with it, or a reason to hold it. Nothing is written here.
    static Plan plan(Ctx ctx, String project, Map<String, Object> version) {
        // Reads the folder and simulates installing the build over the project's current files. It
        // then tries up to four times to clear each new problem by moving the other mod to a newer
        // build.
        var mods = ModCheck.read(ctx.inst.resolve("mods"));
        var meta = ctx.meta(version);
        // When the build's metadata cannot be read, the plan has no extra changes and is not held
        // back.
        if (meta == null)
            return new Plan(version, List.of(), null);
        // the project's installed files are replaced by the new build
        var replacing = new ArrayList<String>();
        for (var m : mods)
            if (project.equals(ctx.pid(m.file())))
                replacing.add(m.file());
        // When the project's installed files are all switched off, the new build is still marked
        // enabled in the simulation.
        boolean wasOn = mods.stream().anyMatch(m -> replacing.contains(m.file()) && m.enabled());
        if (!replacing.isEmpty() && !wasOn)
            meta = meta.as(meta.file(), true);
        var next = meta;
        List<Mod> after = new ArrayList<>();
        for (var m : mods)
            if (!replacing.contains(m.file()))
                after.add(m);
        after.removeIf(m -> m.file().equals(next.file()));
        after.add(next);
        var also = new ArrayList<Map<String, Object>>();
        for (int round = 0; round < 4; round++) {
            var problem = firstNew(mods, after, next, ctx.env);
            if (problem == null)
                return new Plan(version, also, null);
            // the other mod of the problem moves to a newer build; a pinned one holds the update instead
            var target = next.file().equals(problem.file()) ? problem.targetFile() : problem.file();
            // A missing other side, a problem on the new build alone, or a pinned project holds
            // the update back rather than changing another mod.
            if (target == null || target.equals(next.file()) || ctx.pins.containsKey(String.valueOf(ctx.pid(target))))
                return new Plan(version, also, problem.text());
            // switchTo runs in upgrade mode on the already changed list, so it only accepts a
            // strictly newer build that solves this problem without adding one.
            var pick = switchTo(ctx, after, target, problem, true);
            if (pick == null)
                return new Plan(version, also, problem.text());
            var mod = byFile(after, target);
            also.add(action("switch", target, ctx.pid(target), Json.str(pick.version().get("id")),
                    pick.meta().version(), ctx.title(mod), mod.version(), ctx.isManaged(target)));
            // The next round starts from this list, but firstNew still compares against the folder
            // as read, so problems solved earlier stay solved.
            after = pick.after();
        }
        // A fourth solved problem still ends here, because the loop does not check again after its
        // last round.
        return new Plan(version, also, "too many mods would have to change");
    }

    // Installs `version` of `project` (or a build of the project when none is given) together with
    // the changes its plan needs; throws HeldBack when the plan holds it. Returns the other changes.
    static List<String> guardedInstall(Profile p, Path inst, String project, String version, Task task, Source src)
            throws Exception {
        // The environment is built from the profile's game version and the running Java; its
        // second field is null.
        var ctx = context(p, inst,
                new Env(p.mc(), null, ModCheck.Env.currentJava()), src);
        Map<String, Object> v;
        String projectId;
        if (version != null && !version.isBlank()) {
            v = src.version(version);
            projectId = Json.str(v.get("project_id"), project);
        } else {
            // no build given: the first release of the project, else its first build
            var pj = src.project(project);
            if (pj == null)
                throw new IllegalStateException(project + " is not on Modrinth");
            projectId = Json.str(pj.get("id"), project);
            var all = ctx.versionsOf(projectId);
            if (all.isEmpty())
                throw new IllegalStateException(Json.str(pj.get("title"), project) + " has no build for " + p.mc());
            // The first release in the list, else the first build listed.
            v = all.stream().filter(x -> "release".equals(x.get("version_type"))).findFirst().orElse(all.get(0));
        }
        var plan = plan(ctx, projectId, v);
        // A plan with a reason stops everything before any file is installed.
        if (plan.heldBack() != null)
            throw new HeldBack("Held back: " + plan.heldBack());
        // The build is installed first and then each extra change in plan order. A failure part
        // way leaves the earlier installs in place.
        Modrinth.install(projectId, Json.str(v.get("id")), p, inst, new HashSet<String>(), task);
        var done = new ArrayList<String>();
        for (var change : plan.alsoUpdate()) {
            Modrinth.install(Json.str(change.get("project")), Json.str(change.get("version")), p, inst,
                    new HashSet<String>(), task);
            done.add(Json.str(change.get("title")) + " " + shortV(Json.str(change.get("to"))));
        }
        return done;
    }

    // ---- context from a live instance ------------------------------------------------------------
    static Ctx context(Profile p, Path inst, Env env, Source src) {
        // Builds the Ctx from the instance's content list. Files with a project id go into known,
        // and files from the default pack go into managed. A failure while listing leaves both
        // maps as they were when it occurred.
        var known = new HashMap<String, Map<String, Object>>();
        var managed = new HashMap<String, String>();
        // Any loader other than legacy-fabric is listed as fabric.
        var loader = "legacy-fabric".equals(p.loader()) ? "legacy-fabric" : "fabric";
        var pack = DefaultPack.applies(p) ? DefaultPack.configured(p) : List.<String>of();
        try {
            for (var r : Content.list(inst, p.mc(), loader, false)) {
                // Only records from the mods folder count, keyed by base name so switched-off
                // files match too.
                if (!"mods".equals(r.get("dir")))
                    continue;
                var f = base(Json.str(r.get("file")));
                if (r.get("projectId") != null)
                    known.put(f, r);
                if (!DefaultPack.applies(p))
                    continue;
                // A record with a pack set key is managed under that key. Names with the two
                // prefixes checked below are managed with an empty key, which apply() does not
                // hold.
                var set = DefaultPack.setKey(r, pack);
                if (set != null)
                    managed.put(f, set);
                // WelmeBex' own mods and Fabric API count as managed even without a set
                else if (f.startsWith("welmebex-") || f.startsWith("fabric-api-"))
                    managed.put(f, "");
            }
        } catch (Exception ignored) {
            // an unreadable content list leaves nothing known
        }
        var pins = new HashMap<String, String>();
        // Only the version of each pin is kept. A pin without one maps to an empty string, and
        // containsKey still finds it.
        for (var e : DefaultPack.readPins(inst).entrySet())
            pins.put(e.getKey(), Json.str(Json.obj(e.getValue()).get("version"), ""));
        return new Ctx(p, inst, env, src, known, managed, pins);
    }
}
