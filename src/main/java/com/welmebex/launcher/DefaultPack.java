package com.welmebex.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/** Default mods the launcher keeps in its built-in Fabric profiles.
 * A list from the online pack overrides the built-in fallback, and
 * a mod for the current OS is added on top */
final class DefaultPack {
  /** Built-in fallback, used when no matching online list is available */
  static final List<String> MODS = List.of("fabric-api", "sodium", "modmenu", "lithium", "iris");
  /** Performance mods of the built-in fallback */
  static final List<String> PERF_MODS = List.of("immediatelyfast", "entityculling", "ferrite-core",
    "particle-core", "fabric-language-kotlin", "fzzy-config", "ixeris", "dynamic-fps", "obe",
    "scalablelux", "modernfix-mvus", "badoptimizations");
  /** Social mods of the built-in fallback */
  static final List<String> SOCIAL_MODS = List.of("simple-voice-chat");
  /** Extra mods per Minecraft version, used when the online list is unreachable */
  static final Map<String, List<String>> VERSION_MODS = Map.of(
    "26.4", List.of("cull-fewer-leaves"),
    "26.3", List.of("cull-fewer-leaves"),
    "26.2", List.of("cull-fewer-leaves"),
    "26.1.2", List.of("cull-fewer-leaves"));
  /** Mods that lose every conflict when conflicts are resolved */
  static final Set<String> YIELDS = Set.of("cull-fewer-leaves");
  /** Fallback mods left out for a given Minecraft version */
  static final Map<String, Set<String>> VERSION_EXCLUDED = Map.of("26.4", Set.of("simple-voice-chat"));

  static final String WINDOWS_MOD = "windows-priority-boost";
  static final String MAC_MOD = "slipstream";
  /**
   * One file in the profile directory stores the added, held, nobuild and pins fields together.
   */
  static final String STATE = ".welmebex-default-pack.json";
  //how long before a mod shut off by a conflict gets installed again by itself
  static final long RETRY_MS = 12L * 3600_000;

  /** Built-in fallback list for a Minecraft version */
  static List<String> fallback(String mc) {
    var mods = new ArrayList<>(MODS);
    mods.addAll(PERF_MODS);
    mods.addAll(SOCIAL_MODS);
    mods.addAll(VERSION_MODS.getOrDefault(mc, List.of()));
    // For "26.4" the list is 5 + 12 + 1 + 1 entries minus simple-voice-chat, 18 in all.
    mods.removeAll(VERSION_EXCLUDED.getOrDefault(mc, Set.of()));
    return mods;
  }

  /** OS-specific mod for an os name, or null */
  static String osMod(String os) {
    // Any os name other than "windows" or "osx" adds no mod.
    return "windows".equals(os) ? WINDOWS_MOD : "osx".equals(os) ? MAC_MOD : null;
  }

  /**
   * For example "26.1.2" gives "welmebex-default-26-1-2".
   */
  static String packId(String mc) { return "welmebex-default-" + mc.replace('.', '-'); }

  /** Version pin for a default mod named by the online list, or "" */
  static String pinnedVersion(Profiles.Profile p, String project) {
    var pack = PackSync.pack(packId(p.mc()));
    // A stored pack for another Minecraft version is ignored.
    if (pack == null || !p.mc().equals(pack.get("mc"))) return "";
    for (var m : Json.arr(pack.get("mods"))) {
      var mm = Json.obj(m);
      if (project.equals(mm.get("project"))) return Json.str(mm.get("version"), "");
    }
    return "";
  }

  /** Everything the default pack manages on this profile: the mod
   * list plus the mod this OS needs */
  static List<String> configured(Profiles.Profile p) {
    return configured(p, Game.osName());
  }

  static List<String> configured(Profiles.Profile p, String os) {
    var pack = PackSync.pack(packId(p.mc()));
    List<String> mods;
    if (pack != null && p.mc().equals(pack.get("mc"))) {
      // fabric-api always leads the online list; blank and repeated project names are skipped.
      mods = new ArrayList<>(List.of("fabric-api"));
      for (var m : Json.arr(pack.get("mods"))) {
        String project = Json.str(Json.obj(m).get("project"), "");
        if (!project.isBlank() && !mods.contains(project)) mods.add(project);
      }
    }
    else mods = fallback(p.mc());
    String extra = osMod(os);
    // The OS mod is appended once, after the online or fallback list.
    if (extra != null && !mods.contains(extra)) mods.add(extra);
    return mods;
  }

  /** Whether a file in mods/ is protected from removal because it
   * belongs to the default pack */
  static boolean protectedFile(Profiles.Profile p, Path dir, String folder, String fileName) {
    // Only default-pack profiles and only the mods folder are ever protected.
    if (!applies(p) || !"mods".equals(folder)) return false;
    // These prefixes are protected by file name alone, even before the jar is listed.
    if (fileName.startsWith("welmebex-") || fileName.startsWith("fabric-api-")) return true;
    var set = new HashSet<>(configured(p));
    for (var it : Content.list(dir, p.mc(), "fabric", false)) {
      if (!fileName.equals(it.get("file"))) continue;
      // The first listed item with this file name decides; later duplicates are not checked.
      return set.contains(Json.str(it.get("slug"))) || set.contains(Json.str(it.get("projectId")));
    }
    return false;
  }

  private DefaultPack() {}

  /** Which profiles get the launcher's default mods */
  static boolean applies(Profiles.Profile p) {
    // Only built-in Fabric profiles other than the 1.8.9 legacy one qualify.
    return Profiles.builtin(p.id()) && !"welmebex-legacy-1.8.9".equals(p.id()) && "fabric".equals(p.loader());
  }

  /** Install and update the launcher's default mods, logging any failure */
  static void sync(Profiles.Profile p, Path dir, Task task) {
    try {
      run(p, dir, task);
    } catch (Exception e) {
      System.err.println("Default mods not synced: " + e);
    }
  }

  //lower index wins a conflict, the other mod is turned off
  static final List<String> PRIORITY = List.of("minecraft", "fabricloader", "fabric-api", "fabric",
    "welmebex", "welmebex_qol", "welmebex_perf", "sodium", "lithium", "entityculling", "iris",
    "immediatelyfast", "ferritecore", "modernfix", "dynamic_fps", "obe", "particle_core",
    "scalablelux", "ixeris", "badoptimizations", "voicechat", WINDOWS_MOD, MAC_MOD);

  static void run(Profiles.Profile p, Path dir, Task task) throws Exception {
    Path state = dir.resolve(STATE);
    // Shared by fetch, which loads the stored holds into it, and resolveConflicts, which adds new
    // holds and writes it back.
    var held = new LinkedHashMap<String, Long>(); //key -> when rolled back
    try {
      fetch(p, dir, task, held);
    } finally {
      // Runs in finally, so conflicts are still resolved and the hold list saved when fetch throws
      // or returns early on a deadline or network error.
      resolveConflicts(p, dir, state, configured(p), held);
    }
  }

  /** Turn off any installed mod whose version is broken by another
   * installed mod, repeating until no conflict is left (at most six passes).
   * The mod with the higher rank is disabled, and if it belongs to the
   * configured set it is held back so it is only retried after a cooldown */
  static void resolveConflicts(Profiles.Profile p, Path dir, Path state,
                               List<String> configured, Map<String, Long> held) {
    try {
      Path mods = dir.resolve("mods");
      if (!Files.isDirectory(mods)) return;
      // Each pass disables at most one mod and then re-reads mods/, since removing one jar can end
      // other conflicts.
      for (int pass = 0; pass < 6; pass++) {
        var index = installed(mods);
        Info victim = null; String why = "";
        for (var a : index.values())
          for (var rule : a.breaks.entrySet()) {
            Info b = index.get(rule.getKey());
            if (b == null) continue;
            if (!FabricVersions.matchesAny(rule.getValue(), b.version)) continue;
            int ra = rank(a.id), rb = rank(b.id);
            // Two unknown mods both rank 100, so a conflict between them never disables either.
            if (ra == rb) continue; //same rank, both left for the user
            Info v = ra > rb ? a : b;
            // Across all rules in a pass, only the single worst-ranked loser is disabled.
            if (victim == null || rank(v.id) > rank(victim.id)) {
              victim = v;
              why = a.id + " " + a.version + " breaks " + b.id + " " + b.version;
            }
          }
        if (victim == null) break;
        // The .disabled suffix takes the jar out of the next pass, because installed() only reads
        // files ending in .jar.
        Path from = victim.file, to = from.resolveSibling(from.getFileName() + ".disabled");
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        System.err.println("Default mods: " + from.getFileName() + " turned off (" + why + "), tried again later");
        // The key is looked up by the renamed file; only mods in the configured set get a hold.
        String key = keyOf(dir, p, to.getFileName().toString(), configured);
        if (key != null) held.put(key, System.currentTimeMillis());
      }
      //keep the hold list to actual disabled keys so it cannot grow forever
      var kept = keysDisabled(dir, p);
      // Holds are kept only for keys still reported as disabled, so a mod the user turned back on
      // loses its hold.
      held.keySet().removeIf(k -> !kept.contains(k));
      save(state, readAdded(state), held);
    } catch (Exception e) {
      System.err.println("Default mods: conflict check failed: " + e);
    }
  }

  /** Conflict rank: the higher rank loses, unknown mods sit at 100 and yielding mods at 200 */
  static int rank(String id) {
    // Checked before PRIORITY, so a yielding mod at 200 loses even to unknown mods at 100.
    if (YIELDS.contains(id)) return 200;
    // For example "sodium" ranks 7, so it beats "iris" at 10.
    int i = PRIORITY.indexOf(id);
    return i < 0 ? 100 : i;
  }

  /** One jar on disk, read from its own fabric.mod.json */
  private record Info(String id, String version, Path file, Map<String, List<String>> breaks) {}

  /** Id, version and breaks of every readable jar in mods/ */
  private static Map<String, Info> installed(Path mods) throws IOException {
    var out = new LinkedHashMap<String, Info>();
    try (var stream = Files.list(mods)) {
      // Sorted, so with two jars of the same id the first file name wins through putIfAbsent
      // below.
      for (var file : stream.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList()) {
        try (var zip = new ZipFile(file.toFile())) {
          var meta = zip.getEntry("fabric.mod.json");
          if (meta == null) continue;
          var json = Json.obj(Json.parse(new String(zip.getInputStream(meta).readAllBytes(), StandardCharsets.UTF_8)));
          String id = Json.str(json.get("id")), version = Json.str(json.get("version"), "0");
          if (id == null) continue;
          var breaks = new LinkedHashMap<String, List<String>>();
          if (json.get("breaks") instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
              var ranges = new ArrayList<String>();
              // A breaks value may be a single range or a list of ranges; both become a list.
              if (e.getValue() instanceof List<?> l) for (var r : l) ranges.add(String.valueOf(r));
              else ranges.add(String.valueOf(e.getValue()));
              breaks.put(String.valueOf(e.getKey()), ranges);
            }
          }
          out.putIfAbsent(id, new Info(id, version, file, breaks));
        } catch (Exception ignored) {
          //unreadable jars are skipped
        }
      }
    }
    return out;
  }

  /** The configured key of the jar with this file name, or null */
  static String keyOf(Path dir, Profiles.Profile p, String fileName, List<String> authored) {
    try {
      for (var it : Content.list(dir, p.mc(), "fabric", false)) {
        if (!fileName.equals(it.get("file"))) continue;
        return setKey(it, authored);
      }
    } catch (Exception ignored) {}
    return null;
  }

  /** The slug or project id under which an item is part of the given set, or null */
  static String setKey(Map<String, Object> it, Collection<String> authored) {
    // The slug is tried before the project id, so an item in the set under both is keyed by its
    // slug.
    String slug = Json.str(it.get("slug")), pid = Json.str(it.get("projectId"));
    if (slug != null && authored.contains(slug)) return slug;
    if (pid != null && authored.contains(pid)) return pid;
    return null;
  }

  /** Slugs and project ids of every disabled mod on disk right now */
  private static Set<String> keysDisabled(Path dir, Profiles.Profile p) {
    var out = new HashSet<String>();
    try {
      for (var it : Content.list(dir, p.mc(), "fabric", false))
        if ("mods".equals(it.get("dir")) && Boolean.FALSE.equals(it.get("enabled"))) {
          if (it.get("slug") != null) out.add(Json.str(it.get("slug")));
          if (it.get("projectId") != null) out.add(Json.str(it.get("projectId")));
        }
    } catch (Exception ignored) {}
    return out;
  }

  private static Set<String> readAdded(Path state) {
    var out = new LinkedHashSet<String>();
    try {
      if (Files.isRegularFile(state))
        for (var s : Json.arr(Json.obj(Json.parse(Files.readString(state))).get("added")))
          if (s instanceof String str) out.add(str);
    } catch (Exception ignored) {}
    return out;
  }

  private static void fetch(Profiles.Profile p, Path dir, Task task, Map<String, Long> held) throws Exception {
    var slugs = configured(p);
    Path state = dir.resolve(STATE);
    Set<String> done = readAdded(state);
    try { //hold list from an earlier launch
      if (Files.isRegularFile(state) && Json.obj(Json.parse(Files.readString(state))).get("held") instanceof Map<?, ?> m)
        for (var e : m.entrySet()) held.put(String.valueOf(e.getKey()), Json.num(e.getValue()));
    } catch (Exception ignored) {}
    Files.createDirectories(dir.resolve("mods"));
    //a pin protects its installed version from every latest-version update path
    Map<String, Object> pins = releasePins(dir); //pins whose recorded dependencies changed are dropped
    var nobuild = readSet(state, "nobuild");
    //a first install gets a wider time budget
    boolean firstInstall = slugs.stream().anyMatch(s -> !done.contains(s) && !nobuild.contains(s));
    // For example, a profile with one slug neither added nor failed before gets 150 s; otherwise
    // 25 s.
    long deadline = System.currentTimeMillis() + (firstInstall ? 150_000 : 25_000);
    //bring back default mods earlier launches switched off for conflicting with another mod,
    //each only after the cooldown and while the deadline allows
    for (var h : new ArrayList<>(held.entrySet())) {
      // RETRY_MS is 12 × 3,600,000 = 43,200,000 ms, so a mod held at noon is retried no earlier
      // than midnight.
      if (!slugs.contains(h.getKey()) || System.currentTimeMillis() - h.getValue() < RETRY_MS
        || System.currentTimeMillis() > deadline) continue;
      try {
        if (task != null) task.step("Checking " + h.getKey(), -1);
        //re-stamp before the work, a failed retry then costs one cooldown, not one launch
        held.put(h.getKey(), System.currentTimeMillis());
        ConflictSolver.guardedInstall(p, dir, h.getKey(), null, task, ConflictSolver.ONLINE);
      } catch (IOException e) {
        // Network trouble ends this launch's sync; remaining holds keep their stamps.
        return;
      } catch (Exception e) {
        System.err.println("Default mod " + h.getKey() + " not retried: " + e.getMessage());
      }
    }
    // Passed to every first install in this loop; pinned reinstalls above get a fresh set each.
    var built = new HashSet<String>(); //shared across the installs of this pass
    for (var slug : slugs) {
      if (done.contains(slug)) {
        //a default mod added before: only installed again if it is missing
        String pid = Json.str(Json.obj(Json.parse(Modrinth.get("project/" + Modrinth.q(slug)))).get("id"));
        if (Content.hasProject(dir, "mods", pid)) {
          //a user pin leaves it as it is; otherwise the online pinned version is
          //installed unless that version is present or the mod is disabled
          if (pins.containsKey(pid)) continue;
          String pv = pinnedVersion(p, slug);
          // The pinned version is installed only when no entry of this project has that version
          // and none is disabled.
          if (!pv.isBlank() && !Content.list(dir, p.mc(), "fabric", false).stream()
            .anyMatch(m -> pid.equals(m.get("projectId"))
              && (pv.equals(m.get("versionId")) || Boolean.FALSE.equals(m.get("enabled")))))
            try {
              Modrinth.install(slug, pv, p, dir, new HashSet<>(), task);
            } catch (IOException e) {
              return; //network trouble, try again on the next launch
            } catch (Exception e) {
              //a pinned build that does not install leaves the other defaults and updates to go on
              System.err.println("Default mod " + slug + " not kept at its pinned version: " + e.getMessage());
            }
          continue;
        }
      }
      //out of budget, leave the rest to a later launch so this one stays fast
      if (System.currentTimeMillis() > deadline) return;
      try {
        String pid = Json.str(Json.obj(Json.parse(Modrinth.get("project/" + Modrinth.q(slug)))).get("id"));
        // With no project id nothing is installed, yet the slug is still marked as added below.
        if (pid != null && !Content.hasProject(dir, "mods", pid)) {
          if (task != null) task.step("Adding " + slug, -1);
          Modrinth.install(slug, pinnedVersion(p, slug), p, dir, built, task);
        }
        // A slug counts as added even when it was already on disk, so later launches take the
        // missing-only path.
        done.add(slug);
        nobuild.remove(slug); //an install that now works leaves the failure list
        save(state, done, held, nobuild);
      } catch (IOException e) {
        return; //network trouble, try again on the next launch
      } catch (Exception e) {
        //remember the failure so later launches use the shorter time budget
        System.err.println("Default mod " + slug + " skipped for " + p.mc() + ": " + e.getMessage());
        // Written only when the slug is new to the list, so repeated failures do not rewrite the
        // file.
        if (nobuild.add(slug)) try { save(state, done, held, nobuild); } catch (IOException ignored) {}
      }
    }
    //update enabled default mods that have an update and are not pinned
    var have = new HashSet<String>(slugs);
    for (var it : Content.list(dir, p.mc(), "fabric", true))
      if ("mods".equals(it.get("dir")) && Boolean.TRUE.equals(it.get("enabled")) && it.get("update") != null
        && setKey(it, have) != null
        && pinnedVersion(p, setKey(it, have)).isBlank()
        && !pins.containsKey(Json.str(it.get("projectId")))) {
        //a release is never updated to a non-release version
        if (System.currentTimeMillis() > deadline) return;
        try {
          // A lookup failure counts as release, so an update of unknown type is not skipped for
          // that reason.
          if (!"release".equals(typeOf(Json.str(it.get("update"))))
            && "release".equals(typeOf(Json.str(it.get("versionId")))))
            continue;
          if (task != null) task.step("Updating " + Json.str(it.get("title"), "mods"), -1);
          var rolled = ConflictSolver.guardedInstall(p, dir,
            Json.str(it.get("projectId")), Json.str(it.get("update")), task, ConflictSolver.ONLINE);
          if (!rolled.isEmpty())
            System.err.println("Default mod " + it.get("slug") + " updated together with " + rolled);
        } catch (IOException ioe) {
          return; //network trouble, resume on the next launch
        } catch (Exception e) {
          System.err.println("Default mod " + it.get("slug") + " not updated: " + e.getMessage());
        }
      }
  }

  /** Version type of a version id, release when the API omits it */
  private static String typeOf(String versionId) {
    try {
      return Json.str(Json.obj(Json.parse(Modrinth.get("version/" + Modrinth.q(versionId)))).get("version_type"), "release");
    } catch (Exception e) {
      return "release"; //unknown counts as release
    }
  }

  /**
   * save, writePins, hold and release all lock the DefaultPack class, so writes from one process
   * do not interleave.
   */
  private static synchronized void save(Path state, Set<String> done, Map<String, Long> held,
                                        Set<String> nobuild) throws IOException {
    // Starts from the stored file so fields this method does not set, such as pins, are kept.
    var j = readFile(state);
    j.put("added", new ArrayList<>(done));
    j.put("held", new LinkedHashMap<>(held));
    // An empty failure list removes the field rather than storing an empty array.
    if (nobuild.isEmpty()) j.remove("nobuild"); else j.put("nobuild", new ArrayList<>(nobuild));
    Files.writeString(state, Json.write(j));
  }

  //keeps the stored build failures
  private static void save(Path state, Set<String> done, Map<String, Long> held) throws IOException {
    save(state, done, held, readSet(state, "nobuild"));
  }

  static Set<String> readSet(Path state, String field) {
    var out = new LinkedHashSet<String>();
    for (var s : Json.arr(readFile(state).get(field)))
      if (s instanceof String str) out.add(str);
    return out;
  }

  private static Map<String, Object> readFile(Path state) {
    try {
      if (Files.isRegularFile(state)) return new LinkedHashMap<>(Json.obj(Json.parse(Files.readString(state))));
    } catch (Exception ignored) {}
    return new LinkedHashMap<>();
  }

  // ---- user pins: a pin holds one project at one version ------

  /** project id -> {version, because: [{id, version}], at} */
  static Map<String, Object> readPins(Path dir) {
    // Returned as a copy, so callers may change it before writePins.
    return new LinkedHashMap<>(Json.obj(readFile(dir.resolve(STATE)).get("pins")));
  }

  private static synchronized void writePins(Path dir, Map<String, Object> pins) throws IOException {
    Path state = dir.resolve(STATE);
    var j = readFile(state);
    // An empty pin map removes the field from the file.
    if (pins.isEmpty()) j.remove("pins"); else j.put("pins", pins);
    Files.createDirectories(dir);
    Files.writeString(state, Json.write(j));
  }

  /** Pin a project at a version, recording the mods and versions the pin depends on */
  static void pin(Path dir, String project, String version, List<Object> because) throws IOException {
    var pins = readPins(dir);
    var p = new LinkedHashMap<String, Object>();
    p.put("version", version);
    // A pin with no recorded dependencies is never released by releasePins, since its loop has
    // nothing to check.
    p.put("because", because == null ? List.of() : because);
    p.put("at", System.currentTimeMillis());
    pins.put(project, p);
    writePins(dir, pins);
  }

  static void unpin(Path dir, String project) throws IOException {
    var pins = readPins(dir);
    if (pins.remove(project) != null) writePins(dir, pins);
  }

  static void restorePins(Path dir, Map<String, Object> saved) throws IOException {
    writePins(dir, new LinkedHashMap<>(saved));
  }

  /** Drops every pin whose recorded mod is no longer enabled at the recorded
   * version, and returns the pins that remain */
  static Map<String, Object> releasePins(Path dir) {
    var pins = readPins(dir);
    if (pins.isEmpty()) return pins;
    var have = ModCheck.read(dir.resolve("mods"));
    boolean changed = false;
    for (var it = pins.entrySet().iterator(); it.hasNext(); ) {
      var entry = it.next();
      var pin = Json.obj(entry.getValue());
      for (var because : Json.arr(pin.get("because"))) {
        String did = Json.str(Json.obj(because).get("id")), dv = Json.str(Json.obj(because).get("version"));
        // A dependency with no id never matches and releases the pin; a null recorded version
        // matches only a null installed version.
        if (have.stream().anyMatch(m -> m.enabled() && did != null && did.equals(m.id())
          && java.util.Objects.equals(dv, m.version()))) continue;
        System.err.println("Default mods: pin of " + entry.getKey() + " released, " + did + " changed");
        it.remove();
        changed = true;
        // One changed dependency is enough to drop the pin; the iterator removal keeps the loop
        // valid.
        break;
      }
    }
    // A failed write is ignored; the returned map still lacks the released pins for this run.
    if (changed) try { writePins(dir, pins); } catch (IOException ignored) {}
    return pins;
  }

  /** Record when a mod was held back, so it is only retried after the cooldown */
  static synchronized void hold(Path dir, String slug) throws IOException {
    Path state = dir.resolve(STATE);
    var j = readFile(state);
    var held = new LinkedHashMap<String, Object>(Json.obj(j.get("held")));
    held.put(slug, System.currentTimeMillis());
    j.put("held", held);
    Files.writeString(state, Json.write(j));
  }

  /** Drop the hold of a mod */
  static synchronized void release(Path dir, String slug) throws IOException {
    Path state = dir.resolve(STATE);
    var j = readFile(state);
    var held = new LinkedHashMap<String, Object>(Json.obj(j.get("held")));
    // Nothing is written when the mod had no hold.
    if (held.remove(slug) == null) return;
    j.put("held", held);
    Files.writeString(state, Json.write(j));
  }
}
