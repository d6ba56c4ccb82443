/*
 * Scans the mods, resourcepacks and shaderpacks folders of a game directory, hashes each content
 * file with SHA-1 and asks Modrinth which version and project each hash belongs to. Three
 * process-wide caches are shared by every method: file hashes keyed by path, size and modification
 * time, version records keyed by hash, and project records keyed by project id. list builds one
 * map per file, fills titles and ids through identify, and can mark newer versions through
 * checkUpdates. hasProject, removeProject, downloadUrl and delete read the same version cache.
 * Network failures are swallowed, so callers get files without Modrinth details rather than an
 * error.
 */
package com.welmebex.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Installed mods/resourcepacks/shaderpacks and their Modrinth identification.
final class Content {
    /**
     * The order of this list sets the folder order in list's sort, and resolve accepts only these
     * names.
     */
    static final List<String> DIRS = List.of("mods", "resourcepacks", "shaderpacks");
    /**
     * Keys are "path|size|mtime", so an edited or replaced file is hashed again; entries for old
     * keys are never removed.
     */
    private static final Map<String, String> HASH = new ConcurrentHashMap<>();
    /**
     * A hash gets an entry after a lookup even when Modrinth returned no record for it, so
     * identify does not ask for it again in this process.
     */
    private static final Map<String, Map<String, Object>> VERSION = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> PROJECT = new ConcurrentHashMap<>();

    /**
     * Any folder other than mods and resourcepacks maps to "shader", unknown names included.
     */
    static String type(String dir) {
        return switch (dir) {
            case "mods" -> "mod";
            case "resourcepacks" -> "resourcepack";
            default -> "shader";
        };
    }

    /**
     * The name is lowercased, so "Foo.JAR" matches; hidden files are skipped and ".disabled"
     * copies still count as content.
     */
    static boolean contentFile(Path path) {
        var name = path.getFileName().toString().toLowerCase();
        return Files.isRegularFile(path) && !name.startsWith(".") && (name.endsWith(".jar") || name.endsWith(".zip")
                || name.endsWith(".jar.disabled") || name.endsWith(".zip.disabled"));
    }

    /**
     * Hashes only on a cache miss; size and modification time come from the file system each call,
     * so the key follows the current file.
     */
    static String sha1(Path path) throws Exception {
        var key = path + "|" + Files.size(path) + "|" + Files.getLastModifiedTime(path).toMillis();
        var cached = HASH.get(key);
        if (cached == null) HASH.put(key, cached = Net.hex("SHA-1", path));
        return cached;
    }

    /**
     * Seeds the caches with data known from elsewhere, so a later list or hasProject finds this
     * file without a network call. If the file cannot be read, only the hash entry is skipped.
     */
    static void remember(Path path, String sha1, Map<String, Object> version, Map<String, Object> project) {
        if (sha1 == null) return;
        try {
            HASH.put(path + "|" + Files.size(path) + "|" + Files.getLastModifiedTime(path).toMillis(), sha1);
        } catch (Exception ignored) {
        }
        VERSION.put(sha1, version);
        if (project != null && project.get("id") != null) PROJECT.put(Json.str(project.get("id")), project);
    }

    /**
     * A missing folder or a listing error gives an empty list; sorting by path keeps the order
     * stable.
     */
    private static List<Path> files(Path gameDir, String dir) {
        try (var listed = Files.list(gameDir.resolve(dir))) {
            return listed.filter(Content::contentFile).sorted().toList();
        } catch (Exception error) {
            return List.of();
        }
    }

    /**
     * gameVersion and loader are only used by the update check. Files whose size or hash cannot be
     * read are still listed, without "sha1", and are left out of byDir, which groups hashes per
     * folder because each folder is checked with its own loader.
     */
    static List<Map<String, Object>> list(Path gameDir, String gameVersion, String loader, boolean checkUpdates) {
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, List<String>> byDir = new LinkedHashMap<>();
        for (var dir : DIRS) {
            for (var path : files(gameDir, dir)) {
                Map<String, Object> item = new LinkedHashMap<>();
                var fileName = path.getFileName().toString();
                item.put("file", fileName);
                item.put("dir", dir);
                item.put("type", type(dir));
                item.put("enabled", !fileName.endsWith(".disabled"));
                try {
                    item.put("size", Files.size(path));
                    item.put("sha1", sha1(path));
                    byDir.computeIfAbsent(dir, unused -> new ArrayList<>()).add((String) item.get("sha1"));
                } catch (Exception ignored) {
                }
                items.add(item);
            }
        }
        identify(items);
        if (checkUpdates) checkUpdates(items, byDir, gameVersion, loader);
        // Sorts by folder order, then case-insensitively by title, falling back to the file name.
        items.sort(Comparator.<Map<String, Object>, Integer>comparing(item -> DIRS.indexOf(item.get("dir"))).thenComparing(item -> String.valueOf(item.getOrDefault("title", item.get("file"))).toLowerCase()));
        return items;
    }

    /**
     * Makes at most two batched requests: one for hashes not yet in VERSION, then one for project
     * ids not yet in PROJECT; it then copies the cached fields into each item.
     */
    private static void identify(List<Map<String, Object>> items) {
        List<String> missing = new ArrayList<>();
        for (var item : items) {
            var sha1 = (String) item.get("sha1");
            if (sha1 != null && !VERSION.containsKey(sha1)) missing.add(sha1);
        }
        if (!missing.isEmpty()) {
            try {
                var result = Json.obj(Json.parse(Net.post("https://api.modrinth.com/v2/version_files", Json.write(Map.of("hashes", missing, "algorithm", "sha1")))));
                // Each requested hash gets an entry from the response, including hashes the
                // response does not mention.
                for (var sha1 : missing) VERSION.put(sha1, Json.obj(result.get(sha1)));
            } catch (Exception ignored) {
            }
        }
        Set<String> projects = new LinkedHashSet<>();
        for (var item : items) {
            var sha1 = (String) item.get("sha1");
            var version = sha1 == null ? null : VERSION.get(sha1);
            // The set removes duplicates when several files belong to one project.
            if (version != null && version.get("project_id") != null && !PROJECT.containsKey(Json.str(version.get("project_id")))) projects.add(Json.str(version.get("project_id")));
        }
        if (!projects.isEmpty()) {
            try {
                // The id list is sent as a JSON array inside a query parameter, escaped by
                // Modrinth.q.
                for (var project : Json.arr(Json.parse(Net.get("https://api.modrinth.com/v2/projects?ids=" + Modrinth.q(Json.write(new ArrayList<>(projects))))))) {
                    PROJECT.put(Json.str(Json.obj(project).get("id")), Json.obj(project));
                }
            } catch (Exception ignored) {
            }
        }
        for (var item : items) {
            var sha1 = (String) item.get("sha1");
            var version = sha1 == null ? null : VERSION.get(sha1);
            // Unknown files get only a title from the file name and no versionId, so checkUpdates
            // never flags them.
            if (version == null || version.isEmpty()) {
                item.put("title", prettyName((String) item.get("file")));
                continue;
            }
            // A project that could not be fetched becomes an empty map, so the title falls back to
            // the file name and slug and icon stay null.
            var project = PROJECT.getOrDefault(Json.str(version.get("project_id")), Map.of());
            item.put("projectId", version.get("project_id"));
            item.put("versionId", version.get("id"));
            item.put("version", version.get("version_number"));
            item.put("title", Json.str(project.get("title"), prettyName((String) item.get("file"))));
            item.put("slug", project.get("slug"));
            item.put("icon", project.get("icon_url"));
        }
    }

    /**
     * Sends one request per folder: mods use the caller's loader, shaderpacks "iris" and
     * resourcepacks "minecraft". A failed folder does not stop the others.
     */
    private static void checkUpdates(List<Map<String, Object>> items, Map<String, List<String>> byDir, String gameVersion, String loader) {
        for (var group : byDir.entrySet()) {
            try {
                String wantedLoader = switch (group.getKey()) {
                    case "mods" -> loader;
                    case "shaderpacks" -> "iris";
                    default -> "minecraft";
                };
                var result = Json.obj(Json.parse(Net.post("https://api.modrinth.com/v2/version_files/update", Json.write(Map.of("hashes", group.getValue(), "algorithm", "sha1", "loaders", List.of(wantedLoader), "game_versions", List.of(gameVersion))))));
                // Every item is checked against this folder's result; items of other folders find
                // no entry for their hash and are left as they are.
                for (var item : items) {
                    var update = Json.obj(result.get(item.get("sha1")));
                    // An update is recorded only when the suggested version id differs from the
                    // installed one.
                    if (!update.isEmpty() && item.get("versionId") != null && !update.get("id").equals(item.get("versionId"))) {
                        item.put("update", update.get("id"));
                        item.put("updateName", update.get("version_number"));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Example: "sodium-fabric_0.5.8+mc1.20.jar.disabled" loses ".jar.disabled", and "-", "_" and
     * "+" become spaces, giving "sodium fabric 0.5.8 mc1.20"; the extension match is
     * case-sensitive.
     */
    static String prettyName(String file) {
        return file.replaceAll("\\.(jar|zip)(\\.disabled)?$", "").replaceAll("[-_+]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * First tries the version cache alone; only if no file matches does it hash the folder again
     * and run identify, which may query Modrinth.
     */
    static boolean hasProject(Path gameDir, String dir, String projectId) {
        for (var path : files(gameDir, dir)) {
            try {
                var version = VERSION.get(sha1(path));
                if (version != null && projectId.equals(version.get("project_id"))) return true;
            } catch (Exception ignored) {
            }
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (var path : files(gameDir, dir)) {
            try {
                Map<String, Object> item = new HashMap<>();
                item.put("file", path.getFileName().toString());
                item.put("sha1", sha1(path));
                items.add(item);
            } catch (Exception ignored) {
            }
        }
        identify(items);
        return items.stream().anyMatch(item -> projectId.equals(item.get("projectId")));
    }

    /**
     * Only identification matters here, so the game version is empty and updates are not checked;
     * the set holds both slugs and project ids, so either can be matched.
     */
    static Set<String> installedKeys(Path gameDir) {
        Set<String> keys = new HashSet<>();
        for (var item : list(gameDir, "", "fabric", false)) {
            if (item.get("slug") != null) keys.add((String) item.get("slug"));
            if (item.get("projectId") != null) keys.add((String) item.get("projectId"));
        }
        return keys;
    }

    /**
     * Reads only the cache: returns the URL of the file entry whose sha1 equals this one, ignoring
     * case, and only if it is under Modrinth's CDN prefix; otherwise null.
     */
    static String downloadUrl(String sha1) {
        var version = VERSION.get(sha1);
        if (version == null) return null;
        for (var file : Json.arr(version.get("files"))) {
            Map<String, Object> fileInfo = Json.obj(file);
            var url = Json.str(fileInfo.get("url"));
            if (sha1.equalsIgnoreCase(Json.str(Json.obj(fileInfo.get("hashes")).get("sha1"), "")) && url != null && url.startsWith("https://cdn.modrinth.com/")) return url;
        }
        return null;
    }

    /**
     * Only files already in VERSION can match, so files never identified are kept; errors on one
     * file are ignored.
     */
    static void removeProject(Path gameDir, String dir, String projectId) {
        for (var path : files(gameDir, dir)) {
            try {
                var version = VERSION.get(sha1(path));
                if (version != null && projectId.equals(version.get("project_id"))) Files.deleteIfExists(path);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only the listed folders and a plain file name without separators or a leading dot are
     * accepted, which keeps the path inside that folder.
     */
    static Path resolve(Path gameDir, String dir, String file) {
        if (!DIRS.contains(dir) || file == null || file.contains("/") || file.contains("\\") || file.startsWith(".")) {
            throw new IllegalArgumentException("bad file");
        }
        Path path = gameDir.resolve(dir).resolve(file);
        if (!Files.isRegularFile(path)) throw new IllegalArgumentException("File not found: " + file);
        return path;
    }

    static void toggle(Path gameDir, String dir, String file) throws Exception {
        Path path = resolve(gameDir, dir, file);
        // 9 is the length of ".disabled": "a.jar.disabled" becomes "a.jar" and "a.jar" becomes
        // "a.jar.disabled"; an existing file with the target name is overwritten.
        Files.move(path, file.endsWith(".disabled") ? path.resolveSibling(file.substring(0, file.length() - 9)) : path.resolveSibling(file + ".disabled"), StandardCopyOption.REPLACE_EXISTING);
    }

    static Map<String, Object> delete(Path gameDir, String dir, String file) throws Exception {
        Path path = resolve(gameDir, dir, file);
        // The hash needs the file, so the version is looked up before deleting; an unknown file
        // returns an empty map.
        Map<String, Object> version = VERSION.getOrDefault(sha1(path), Map.of());
        Files.delete(path);
        return version;
    }
}
