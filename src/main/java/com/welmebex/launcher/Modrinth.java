package com.welmebex.launcher;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Modrinth API proxy and content installer. */
final class Modrinth {
    static final String API = "https://api.modrinth.com/v2/";

    /**
     * Form-encodes for both path segments and query values, so a space becomes "+" and a slash
     * becomes "%2F".
     */
    static String q(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    /** Short-lived GET cache: entries are reused for two minutes, the cache is emptied past 400 entries. */
    private record Cached(long at, String body) {}
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();
    static String get(String path) throws Exception {
        Cached c = CACHE.get(path);
        // The cache key is the relative API path. An entry counts as fresh for 120000 ms after it
        // was stored.
        if (c != null && System.currentTimeMillis() - c.at < 120_000) return c.body;
        // If the request throws, nothing is cached, so the next call retries.
        String body = Net.get(API + path);
        // The whole map is emptied rather than evicting old entries. Because the size is checked
        // before the put, the map can briefly hold 401 entries.
        if (CACHE.size() > 400) CACHE.clear();
        CACHE.put(path, new Cached(System.currentTimeMillis(), body));
        return body;
    }

    /**
     * The character check runs first, then the path must start with one of the listed prefixes.
     * For example, "search?query=sodium" passes, while "project/../user" and "search?x=<" are
     * rejected.
     */
    static boolean allowed(String q) {
        if (q == null || q.contains("..") || q.contains("//") || !q.matches("[A-Za-z0-9_/?=&%.,:\\-\\[\\]\"+ ]+"))
            return false;
        return q.startsWith("search?") || q.startsWith("project/") || q.startsWith("projects?")
                || q.startsWith("version/") || q.startsWith("tag/category")
                || q.startsWith("tag/game_version") || q.startsWith("team/");
    }

    /**
     * Any other loader value, including vanilla, falls back to fabric.
     */
    static List<String> modLoaders(Profiles.Profile p) {
        return switch (p.loader()) {
            case "legacy-fabric" -> List.of("legacy-fabric");
            case "quilt" -> List.of("quilt", "fabric");   // quilt runs fabric mods
            case "neoforge" -> List.of("neoforge");
            case "forge" -> List.of("forge");
            default -> List.of("fabric");
        };
    }

    /**
     * Other project types map to null, which install rejects.
     */
    static String dirFor(String projectType) {
        return switch (projectType) {
            case "mod" -> "mods";
            case "resourcepack" -> "resourcepacks";
            case "shader" -> "shaderpacks";
            default -> null;
        };
    }

    /** Install one Modrinth project (the newest compatible release, or exact version id) into the
     *  content folder of this profile. Required dependencies are installed too. Returns item info. */
    static Map<String, Object> install(String projectIdOrSlug, String versionId,
                                       Profiles.Profile prof, Path gameDir,
                                       Set<String> done, Task task) throws Exception {
        // The lookup accepts either an id or a slug. The id from the response is used from here
        // on, so a slug and its id count as the same project.
        var project = Json.obj(Json.parse(get("project/" + q(projectIdOrSlug))));
        String id = Json.str(project.get("id"));
        String type = Json.str(project.get("project_type"), "mod");
        String slug = Json.str(project.get("slug"), projectIdOrSlug);
        // Because the done set is shared across the recursion, dependency cycles stop here instead
        // of recursing forever.
        if (!done.add(id)) return Map.of("slug", slug, "type", type);   // already handled in this run
        String dir = dirFor(type);
        if (dir == null)
            throw new IllegalStateException(Json.str(project.get("title")) + " is a " + type + " and can't be added to a profile");
        // Mods need fabric (including legacy + quilt): on vanilla the jars would sit there and never load.
        if (type.equals("mod") && !prof.fabric()) throw new IllegalStateException("Mods need a Fabric profile, " + prof.name() + " is vanilla");

        if (task != null) task.step("Resolving " + Json.str(project.get("title"), slug), -1);
        Map<String, Object> version;
        if (versionId != null && !versionId.isBlank()) {
            version = Json.obj(Json.parse(get("version/" + q(versionId))));
        } else {
            // Mods filter by the profile's loaders, shaders by iris, everything else by minecraft.
            String loaders = switch (type) {
                // Written as a JSON array, for example ["quilt","fabric"], then URL-encoded.
                case "mod" -> Json.write(modLoaders(prof));
                case "shader" -> "[\"iris\"]";
                default -> "[\"minecraft\"]";
            };
            // For mc 1.20.1 the filter is game_versions=["1.20.1"].
            List<Object> versions = Json.arr(Json.parse(get("project/" + q(id) + "/version?loaders=" + q(loaders)
                    + "&game_versions=" + q("[\"" + prof.mc() + "\"]"))));
            // Non-mod content falls back to any loader for this game version.
            if (versions.isEmpty() && !type.equals("mod"))
                versions = Json.arr(Json.parse(get("project/" + q(id) + "/version?game_versions=" + q("[\"" + prof.mc() + "\"]"))));
            if (versions.isEmpty())
                throw new IllegalStateException(Json.str(project.get("title"), slug) + " has no "
                        + (type.equals("mod") ? "Fabric " : "") + "build for " + prof.mc());
            version = null;
            for (Object v : versions) {                       // newest first; prefer a release build
                var m = Json.obj(v);
                if ("release".equals(m.get("version_type"))) { version = m; break; }
            }
            // If there is no release build, the first entry (a beta or alpha) is used.
            if (version == null) version = Json.obj(versions.get(0));
        }
        // An explicit version id may belong to another project, so the owner is checked. Listed
        // versions go through the same check.
        if (!id.equals(version.get("project_id")))
            throw new IllegalStateException("Mod version is incompatible with " + prof.mc() + " / " + prof.loader());
        // A mod version must name at least one of the profile's loaders. Other content only needs
        // the game version.
        if (!Json.arr(version.get("game_versions")).contains(prof.mc())
                || (type.equals("mod") && Json.arr(version.get("loaders")).stream().noneMatch(modLoaders(prof)::contains)))
            throw new IllegalStateException("Mod version is incompatible with " + prof.mc() + " / " + prof.loader());

        // primary file of the version (or just the first one)
        Map<String, Object> file = null;
        // If several files are flagged primary, the last one wins. If the files list is empty,
        // get(0) below throws.
        for (Object f : Json.arr(version.get("files"))) {
            var m = Json.obj(f);
            if (Boolean.TRUE.equals(m.get("primary"))) file = m;
        }
        if (file == null) file = Json.obj(Json.arr(version.get("files")).get(0));

        Path folder = gameDir.resolve(dir);

        String name = Json.str(file.get("filename"));
        // The file name comes from the API; reject anything that could leave the content folder.
        if (name == null || name.contains("/") || name.contains("\\") || name.startsWith("."))
            throw new IllegalStateException("Bad file name from Modrinth");
        if (task != null) task.step("Downloading " + name, -1);
        Path dest = folder.resolve(name);
        // The download is verified against the SHA-512 from the version data. It lands on a hidden
        // name first, so a failed download keeps the former files.
        Path staged = folder.resolve("." + name);
        Net.file(Json.str(file.get("url")), staged, "SHA-512", Json.str(Json.obj(file.get("hashes")).get("sha512")));
        // Updating: drop former files of this project.
        Content.removeProject(gameDir, dir, id);
        Files.move(staged, dest, StandardCopyOption.REPLACE_EXISTING);
        // Keep the version + project metadata so the contents view can show real names and update.
        Content.remember(dest, Json.str(Json.obj(file.get("hashes")).get("sha1")), version, project);

        // Install required dependencies too.
        for (Object d : Json.arr(version.get("dependencies"))) {
            var dep = Json.obj(d);
            if (!"required".equals(dep.get("dependency_type"))) continue;
            String depId = Json.str(dep.get("project_id"));
            // Some dependencies name only a version, which costs one more API call to find the
            // project.
            if (depId == null && dep.get("version_id") != null)
                depId = Json.str(Json.obj(Json.parse(get("version/" + q(Json.str(dep.get("version_id"))))))
                        .get("project_id"));
            // Presence is only checked in mods/. Dependencies already installed there are skipped.
            if (depId != null && !Content.hasProject(gameDir, "mods", depId)) {
                // Only IllegalStateException is caught. Network or parse errors from a dependency
                // abort the whole install.
                try { install(depId, null, prof, gameDir, done, task); }
                // an incompatible dependency is skipped, the main project stays installed
                catch (IllegalStateException e) { System.err.println("Dependency skipped: " + e.getMessage()); }
            }
        }
        // Shaders need the iris mod. Check actual presence in mods/ rather than relying on the done set,
        // which can also contain projects that were skipped and never installed.
        if (type.equals("shader") && prof.fabric() && !Content.hasProject(gameDir, "mods", "YL57xq9U"))
            install("iris", null, prof, gameDir, done, task);
        return Map.of("slug", slug, "type", type);
    }
}
