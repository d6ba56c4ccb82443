/*
 * Manages the jar plugins in a server directory's "plugins" folder: it searches the Modrinth API,
 * downloads builds from Modrinth or the GeyserMC download API, and passes each expected hash to
 * Net.file along with the target path. What it installed is tracked in a JSON index beside the
 * jars, mapping a key (a Modrinth project id, or "gmc:" plus geyser/floodgate) to metadata that
 * includes the jar's file name. record and delete keep that index in step with the folder, and
 * liveIndex hides entries whose jar has vanished. The crossplay and voicechat features are
 * recognised purely from jar file names, so feature(), features(), setFeature and removeFeature
 * all depend on the same naming rules.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ServerPlugins {
  /**
   * The index name starts with a dot and does not end in .jar, so safeJar rejects it and the
   * "*.jar" listings never show or delete it as a plugin.
   */
  static final String INDEX = ".welmebex-plugins.json", GEYSER_API = "https://download.geysermc.org/v2/projects/";

  private ServerPlugins() {}

  private static Path dir(Path s) { return s.resolve("plugins"); }

  /**
   * Reads the index from disk on every call and returns a mutable copy. A missing, unreadable or
   * unparsable file yields an empty map, which the next save then writes over.
   */
  @SuppressWarnings("unchecked") static synchronized Map<String, Object> index(Path s) {
    Path f = dir(s).resolve(INDEX);
    try { if (Files.exists(f)) return new LinkedHashMap<>(Json.obj(Json.parse(Files.readString(f)))); } catch (Exception ignored) {}
    return new LinkedHashMap<>();
  }

  private static synchronized void saveIndex(Path s, Map<String, Object> idx) throws Exception {
    // The plugins folder is created first so the index can be saved before any jar exists.
    Files.createDirectories(dir(s)); Bootstrap.atomic(dir(s).resolve(INDEX), Json.write(idx));
  }

  @SuppressWarnings("unchecked") private static Map<String, Object> liveIndex(Path s) {
    Map<String, Object> idx = index(s);
    // Only this returned copy is pruned; the file on disk is left unchanged. An entry without
    // "file" is checked against a file named "-".
    idx.values().removeIf(v -> !Files.exists(dir(s).resolve(Json.str(Json.obj(v).get("file"), "-"))));
    return idx;
  }

  /**
   * Takes name, version and description from paper-plugin.yml, or from plugin.yml if that is
   * absent, with a line scan rather than a YAML parser. A jar that cannot be opened, has no
   * descriptor, or has one of 256 KiB or more gives an empty map.
   */
  static Map<String, String> describe(Path jar) {
    Map<String, String> out = new LinkedHashMap<>();
    try (ZipFile z = new ZipFile(jar.toFile())) {
      ZipEntry e = z.getEntry("paper-plugin.yml"); if (e == null) e = z.getEntry("plugin.yml");
      // An entry of unknown size reports -1 and passes this check; readNBytes below still stops
      // after 262144 bytes.
      if (e == null || e.getSize() >= 262144) return out;
      try (InputStream in = z.getInputStream(e)) {
        for (String line : new String(in.readNBytes(262144), StandardCharsets.UTF_8).split("\\R")) {
          // Indented lines belong to nested blocks, such as a command's description, so only
          // top-level keys are read.
          if (line.startsWith(" ") || line.startsWith("\t")) continue;
          // i < 1 skips lines with no colon and lines that start with one.
          int i = line.indexOf(':'); if (i < 1) continue;
          String k = line.substring(0, i).trim(), v = line.substring(i + 1).trim();
          // Strips one matching pair of quotes: 'My Plugin' becomes My Plugin. A single quote
          // character on its own is kept.
          if (v.length() > 1 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))) v = v.substring(1, v.length() - 1);
          // The first non-empty value for each key wins, and it is cut to 200 characters.
          if ((k.equals("name") || k.equals("version") || k.equals("description")) && !out.containsKey(k) && !v.isEmpty())
            out.put(k, v.length() > 200 ? v.substring(0, 200) : v);
        }
      }
    } catch (Exception ignored) {}
    return out;
  }

  // Which core feature a jar belongs to — matched on its file name
  static String feature(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    // The homeroot name must match exactly, e.g. "homeroot-link-paper-1.0-1.20.4.jar". The checks
    // run in order, so "geyser-floodgate.jar" counts as floodgate.
    if (n.matches("homeroot-link-paper-[0-9.]{1,12}-[0-9.]{1,20}\\.jar")) return "homeroot";
    if (n.contains("floodgate")) return "floodgate";
    if (n.contains("geyser")) return "geyser";
    if (n.contains("voicechat")) return "voicechat";
    return "";
  }

  /**
   * Lists every jar in the folder, indexed or not, and joins index metadata to each one by file
   * name. "installed" holds the keys of index entries whose jar still exists.
   */
  @SuppressWarnings("unchecked") static Map<String, Object> list(Path s) {
    Map<String, Object> idx = liveIndex(s), byFile = new LinkedHashMap<>();
    // If two index entries name the same file, the later one wins.
    for (Map.Entry<String, Object> r : idx.entrySet()) { Map<String, Object> o = Json.obj(r.getValue()); byFile.put(Json.str(o.get("file"), ""), o); }
    List<Object> out = new ArrayList<>(); Path pd = dir(s);
    if (Files.isDirectory(pd)) {
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(pd, "*.jar")) {
        for (Path jar : ds) {
          String file = jar.getFileName().toString(); Map<String, String> d = describe(jar); Map<String, Object> m = (Map<String, Object>) byFile.get(file);
          Map<String, Object> r = new LinkedHashMap<>(); r.put("file", file); r.put("size", Files.size(jar)); r.put("modified", Files.getLastModifiedTime(jar).toMillis());
          // The name falls back to the file name without ".jar". The version recorded at install
          // time takes precedence over the descriptor's version.
          r.put("name", d.getOrDefault("name", file.replaceFirst("\\.jar$", ""))); r.put("version", m != null ? Json.str(m.get("version"), d.getOrDefault("version", "")) : d.getOrDefault("version", ""));
          r.put("description", d.getOrDefault("description", "")); r.put("title", m != null ? Json.str(m.get("title"), "") : ""); r.put("icon", m != null ? Json.str(m.get("icon"), "") : "");
          r.put("project", m != null ? Json.str(m.get("project"), "") : ""); r.put("slug", m != null ? Json.str(m.get("slug"), "") : ""); r.put("feature", feature(file)); out.add(r);
        }
      } catch (Exception ignored) {}
    }
    // Sorted by name, ignoring case. If listing fails partway, the jars already collected are
    // still returned.
    out.sort((x, y) -> String.valueOf(((Map<?, ?>) x).get("name")).compareToIgnoreCase(String.valueOf(((Map<?, ?>) y).get("name"))));
    return Map.of("plugins", out, "installed", new ArrayList<>(idx.keySet()));
  }

  static String search(String q, String ver) throws Exception {
    q = q == null ? "" : q.trim();
    // The outer JSON array holds facet groups. A non-blank ver adds a third group, e.g. ver
    // "1.20.4" adds ["versions:1.20.4"]. The whole string is URL-encoded once.
    String facets = "[[\"project_type:plugin\"],[\"categories:paper\",\"categories:spigot\",\"categories:bukkit\"]" + ((ver == null || ver.isBlank()) ? "" : ",[\"versions:" + ver + "\"]") + "]";
    // Returns the raw response body, at most 24 hits. An empty query sends no query parameter.
    return Net.get("https://api.modrinth.com/v2/search?limit=24&facets=" + URLEncoder.encode(facets, StandardCharsets.UTF_8) + (q.isEmpty() ? "" : "&query=" + URLEncoder.encode(q, StandardCharsets.UTF_8)));
  }

  static String projects(List<Object> ids) throws Exception {
    // Keeps at most 40 ids that match the pattern and drops the rest without error, quoting each
    // id for a JSON array: ["abc", "bad id"] becomes ["abc"].
    List<String> clean = new ArrayList<>(); for (Object o : ids) { String id = String.valueOf(o); if (id.matches("[A-Za-z0-9_-]{1,64}") && clean.size() < 40) clean.add("\"" + id + "\""); }
    // Returns "[]" without a request when no id survives.
    if (clean.isEmpty()) return "[]";
    return Net.get("https://api.modrinth.com/v2/projects?ids=" + URLEncoder.encode("[" + String.join(",", clean) + "]", StandardCharsets.UTF_8));
  }

  @SuppressWarnings("unchecked") private static List<Object> versions(String project, String loaders, String version) throws Exception {
    // A null version leaves out the game_versions filter, so builds for any game version are
    // returned.
    return Json.arr(Json.parse(Net.get("https://api.modrinth.com/v2/project/" + project + "/version?loaders=" + URLEncoder.encode(loaders, StandardCharsets.UTF_8) + (version == null ? "" : "&game_versions=" + URLEncoder.encode("[\"" + version + "\"]", StandardCharsets.UTF_8)))));
  }

  /**
   * Resolves the project by slug, then picks a version, picks a file from it, downloads the file
   * into plugins, and records it under the project id. Because of that key, reinstalling the same
   * project replaces its previous jar.
   */
  @SuppressWarnings("unchecked") static Map<String, Object> installModrinth(Path s, String ver, String slug, String versionId) throws Exception {
    if (slug == null || !slug.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException("Unknown plugin");
    Path pd = dir(s); Files.createDirectories(pd);
    Map<String, Object> p = Json.obj(Json.parse(Net.get("https://api.modrinth.com/v2/project/" + URLEncoder.encode(slug, StandardCharsets.UTF_8))));
    String project = Json.str(p.get("id"), slug), title = Json.str(p.get("title"), slug);
    Map<String, Object> version; List<Object> candidates;
    // An explicit versionId is fetched directly. Otherwise three queries run in turn: Paper builds
    // for ver, then other Bukkit-family loaders for ver, then any Paper/Spigot/Bukkit build with
    // no game-version filter. The first entry of the first non-empty list is used.
    if (versionId != null && !versionId.isBlank()) { if (!versionId.matches("[A-Za-z0-9]{1,32}")) throw new IllegalArgumentException("Unknown version"); version = Json.obj(Json.parse(Net.get("https://api.modrinth.com/v2/version/" + versionId))); }
    else { candidates = versions(project, "[\"paper\"]", ver); if (candidates.isEmpty()) candidates = versions(project, "[\"spigot\",\"bukkit\",\"purpur\",\"folia\"]", ver); if (candidates.isEmpty()) candidates = versions(project, "[\"paper\",\"spigot\",\"bukkit\"]", null); if (candidates.isEmpty()) throw new IOException(title + " has no build for Paper " + ver); version = Json.obj(candidates.get(0)); }
    List<Object> files = Json.arr(version.get("files")); if (files.isEmpty()) throw new IOException("Version has no downloadable files");
    // The primary file is preferred even if its name does not end in .jar; the name check below
    // then rejects such a file.
    Map<String, Object> file = null; for (Object o : files) { Map<String, Object> f = Json.obj(o); if (Boolean.TRUE.equals(f.get("primary"))) { file = f; break; } }
    if (file == null) for (Object o : files) { Map<String, Object> f = Json.obj(o); if (Json.str(f.get("filename"), "").endsWith(".jar")) { file = f; break; } }
    if (file == null) throw new IOException("No jar in this version");
    // The allowed characters exclude path separators, so the download always lands directly in
    // plugins.
    String filename = Json.str(file.get("filename"), slug + ".jar"); if (!filename.matches("[A-Za-z0-9._+()\\-]{1,100}\\.jar")) throw new IOException("Unsafe plugin file name from Modrinth: " + filename);
    // The expected SHA-512 from the version's file record is passed to Net.file.
    Net.file(Json.str(file.get("url")), pd.resolve(filename), "SHA-512", Json.str(Json.obj(file.get("hashes")).get("sha512")));
    Map<String, Object> meta = new LinkedHashMap<>(); meta.put("project", project); meta.put("slug", Json.str(p.get("slug"), slug)); meta.put("title", title); meta.put("icon", Json.str(p.get("icon_url"), "")); meta.put("version", Json.str(version.get("version_number"), "")); meta.put("file", filename); record(s, project, meta);
    return Map.of("success", true, "file", filename, "title", title, "project", project);
  }

  /**
   * Example: upgrading from a-1.0.jar to a-1.1.jar under the same key deletes a-1.0.jar before
   * saving the new entry. The old file is deleted only if it differs from the new one and passes
   * safeJar.
   */
  private static synchronized void record(Path s, String key, Map<String, Object> meta) throws Exception {
    Map<String, Object> idx = index(s); Object old = idx.get(key); String oldFile = old == null ? "" : Json.str(Json.obj(old).get("file"), "");
    if (!oldFile.isEmpty() && !oldFile.equals(meta.get("file")) && safeJar(oldFile)) Files.deleteIfExists(dir(s).resolve(oldFile));
    idx.put(key, meta); saveIndex(s, idx);
  }

  /**
   * Rejecting separators and a leading dot keeps the name inside plugins and excludes the dotfile
   * index.
   */
  static boolean safeJar(String f) { return f != null && f.endsWith(".jar") && !f.contains("/") && !f.contains("\\") && !f.startsWith("."); }

  static synchronized void delete(Path s, String file) throws Exception {
    // An unsafe name returns silently, with nothing deleted.
    if (!safeJar(file)) return; Files.deleteIfExists(dir(s).resolve(file)); Map<String, Object> idx = index(s);
    // Removes every entry that points at the file, and saves only if something was removed.
    if (idx.values().removeIf(v -> file.equals(Json.str(Json.obj(v).get("file"), "")))) saveIndex(s, idx);
  }

  /**
   * Only "geyser" and "floodgate" are accepted. The latest build's metadata supplies the Spigot
   * download's SHA-256, and the download URL is rebuilt from that build's exact version and build
   * number.
   */
  @SuppressWarnings("unchecked") static void installGeyserMc(Path s, String p) throws Exception {
    if (!p.equals("geyser") && !p.equals("floodgate")) throw new IllegalArgumentException(p);
    Map<String, Object> build = Json.obj(Json.parse(Net.get(GEYSER_API + p + "/versions/latest/builds/latest")));
    String sha = Json.str(Json.obj(Json.obj(build.get("downloads")).get("spigot")).get("sha256"), ""); if (sha.isEmpty()) throw new IOException("No Spigot build of " + p);
    String stable = p.equals("geyser") ? "Geyser-Spigot.jar" : "floodgate-spigot.jar"; // stable name so upgrades never accumulate old jars
    String version = Json.str(build.get("version"), ""); long n = Json.num(build.get("build"));
    // Validated before version and n are placed into the download URL.
    if (!version.matches("[0-9A-Za-z.+-]{1,32}") || n <= 0) throw new IOException("Unexpected GeyserMC build info");
    Path jar = dir(s).resolve(stable);
    Net.file(GEYSER_API + p + "/versions/" + version + "/builds/" + n + "/downloads/spigot", jar, "SHA-256", sha);
    // Once the new jar is in place, removes other jars of the same feature, such as a Modrinth
    // copy. A missing directory is ignored.
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir(s), "*.jar")) { for (Path old : ds) if (feature(old.getFileName().toString()).equals(p) && !old.getFileName().toString().equals(stable)) Files.deleteIfExists(old); } catch (IOException ignored) {}
    // The version is stored as, e.g., "2.4.0 build 650". The "gmc:" key prefix keeps these entries
    // apart from Modrinth entries keyed by project id.
    Map<String, Object> meta = new LinkedHashMap<>(); meta.put("project", p); meta.put("slug", p); meta.put("title", p.equals("geyser") ? "Geyser" : "Floodgate"); meta.put("icon", ""); meta.put("version", version + " build " + n); meta.put("file", stable); record(s, "gmc:" + p, meta);
  }

  static Map<String, Object> features(Path s) {
    // Detection uses file names only, so a Modrinth copy of Geyser counts as well. A missing
    // plugins folder yields all false.
    boolean geyser = false, floodgate = false, voicechat = false; try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir(s), "*.jar")) { for (Path jar : ds) { String f = feature(jar.getFileName().toString()); geyser |= f.equals("geyser"); floodgate |= f.equals("floodgate"); voicechat |= f.equals("voicechat"); } } catch (IOException ignored) {}
    Map<String, Object> out = new LinkedHashMap<>(); out.put("crossplay", geyser && floodgate); out.put("geyser", geyser); out.put("floodgate", floodgate); out.put("voicechat", voicechat); return out;
  }

  static void setFeature(Path s, String ver, String feature, boolean enable) throws Exception {
    Files.createDirectories(dir(s));
    switch (feature) {
      // Crossplay needs both jars. If the Geyser install throws, the Floodgate install is never
      // attempted.
      case "crossplay" -> { if (enable) { installGeyserMc(s, "geyser"); installGeyserMc(s, "floodgate"); } else removeFeature(s, "geyser", "floodgate"); }
      // Installs only when no voicechat-named jar is present. The empty versionId selects the
      // fallback query chain.
      case "voicechat" -> { if (enable) { if (!Boolean.TRUE.equals(features(s).get("voicechat"))) installModrinth(s, ver, "simple-voice-chat", ""); } else removeFeature(s, "voicechat"); }
      default -> throw new IllegalArgumentException("Unknown feature");
    }
  }

  /**
   * Goes through delete, so the matching index entries are removed along with the jars.
   */
  private static void removeFeature(Path s, String... fs) throws Exception {
    List<String> targets = List.of(fs);
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir(s), "*.jar")) {
      for (Path jar : ds) if (targets.contains(feature(jar.getFileName().toString()))) delete(s, jar.getFileName().toString());
    }
  }
}
