// Stands in for the Modrinth API (api.modrinth.com/v2: search, project, project/<id>/version, version,
// projects, version_files, version_files/update, tag/category, tag/game_version, team/<id>/members) and
// cdn.modrinth.com. Everything comes from stubs/catalog.json: each version's file (mod jar with a
// fabric.mod.json, plugin jar with plugin.yml, resource pack, shader pack, .mrpack) is built here and hashed.

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds an in-memory copy of the Modrinth API from a catalog map and serves it over HTTP. build()
 * has to run before api() or search(), because every route reads only the static maps that build()
 * fills. For each project it makes the version files, publishes them to the CDN stub and indexes
 * each version by id and by both hashes, keeping versions newest first so index 0 is the latest.
 * mrpack() reads those same maps, so a modpack's listed projects must come earlier in the catalog.
 */
final class Modrinth {
    static final Set<String> PLUGIN_LOADERS = Set.of("paper", "spigot", "bukkit", "purpur", "folia");
    /** Projects (API shape) by id, versions (API shape, newest first) by project id, versions by id and by file hash. */
    static final Map<String, Map<String, Object>> PROJECTS = new LinkedHashMap<>();
    static final Map<String, List<Map<String, Object>>> VERSIONS = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> BY_ID = new LinkedHashMap<>(), BY_HASH = new LinkedHashMap<>();

    static String versionId(String projectId, String number) { return Stubs.hex("SHA-1", Stubs.utf8(projectId + "/" + number)).substring(0, 8); }

    static void build(Map<String, Object> catalog) throws Exception {
        List<Object> defaultGames = Stubs.Json.arr(catalog.get("game_versions"));
        long day = 0;
        for (Object o : Stubs.Json.arr(catalog.get("projects"))) {
            Map<String, Object> c = Stubs.Json.obj(o);
            String id = (String) c.get("id"), type = (String) c.get("type");
            List<Map<String, Object>> versions = new ArrayList<>();
            Set<String> loaders = new LinkedHashSet<>(), games = new LinkedHashSet<>();
            for (Object vo : Stubs.Json.arr(c.get("versions"))) {
                Map<String, Object> cv = Stubs.Json.obj(vo);
                String number = (String) cv.get("number");
                List<Object> vLoaders = Stubs.Json.arr(cv.getOrDefault("loaders", c.getOrDefault("loaders", List.of("fabric"))));
                List<Object> vGames = Stubs.Json.arr(cv.getOrDefault("game_versions", c.getOrDefault("game_versions", defaultGames)));
                byte[] file = file(c, cv, vLoaders, vGames);
                String ext = type.equals("modpack") ? ".mrpack" : type.equals("resourcepack") || type.equals("shader") ? ".zip" : ".jar";
                String vid = versionId(id, number);
                String filename = Stubs.Json.str(cv.get("file"), c.get("slug") + "-" + number.replace('+', '-') + ext);
                String url = Stubs.publish("https://cdn.modrinth.com/data/" + id + "/versions/" + vid + "/" + filename, file);
                List<Object> deps = new ArrayList<>();
                for (Object r : Stubs.Json.arr(cv.get("requires")))
                    deps.add(Stubs.map("version_id", null, "project_id", r, "file_name", null, "dependency_type", "required"));
                Map<String, Object> fileInfo = Stubs.map("hashes", Stubs.map("sha1", Stubs.hex("SHA-1", file), "sha512", Stubs.hex("SHA-512", file)),
                    "url", url, "filename", filename, "primary", true, "size", (long) file.length, "file_type", null);
                String date = java.time.LocalDate.of(2025, 1, 1).plusDays(day++) + "T12:00:00Z";
                Map<String, Object> v = Stubs.map("id", vid, "project_id", id, "author_id", "WeLmEbEx", "featured", false,
                    "name", c.get("title") + " " + number, "version_number", number, "changelog", "Stand-in build " + number,
                    "changelog_url", null, "date_published", date, "downloads", 100L * (versions.size() + 1), "version_type", Stubs.Json.str(cv.get("type"), "release"),
                    "status", "listed", "requested_status", null, "files", List.of(fileInfo), "dependencies", deps, "game_versions", vGames, "loaders", vLoaders);
                versions.add(0, v);
                BY_ID.put(vid, v);
                BY_HASH.put(Stubs.hex("SHA-1", file), v);
                BY_HASH.put(Stubs.hex("SHA-512", file), v);
                for (Object l : vLoaders) loaders.add((String) l);
                for (Object g : vGames) games.add((String) g);
            }
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> v : versions) ids.add(0, v.get("id"));
            Map<String, Object> p = Stubs.map("id", id, "slug", c.get("slug"), "project_type", type, "team", "team" + id,
                "title", c.get("title"), "description", c.get("description"), "body", c.get("description"),
                "categories", c.get("categories"), "additional_categories", List.of(), "client_side", type.equals("plugin") ? "unsupported" : "required",
                "server_side", type.equals("mod") || type.equals("plugin") ? "optional" : "unsupported", "downloads", 1000L * (PROJECTS.size() + 1),
                "followers", 10L * (PROJECTS.size() + 1), "icon_url", null, "color", null, "status", "approved", "license", Stubs.map("id", "MIT", "name", "MIT"),
                "published", "2024-06-01T12:00:00Z", "updated", versions.get(0).get("date_published"),
                "versions", ids, "game_versions", new ArrayList<>(games), "loaders", new ArrayList<>(loaders));
            PROJECTS.put(id, p);
            VERSIONS.put(id, versions);
        }
    }

    /** Builds one version's file from the catalog entry. */
    static byte[] file(Map<String, Object> c, Map<String, Object> cv, List<Object> loaders, List<Object> games) throws Exception {
        String type = (String) c.get("type"), number = (String) cv.get("number"), title = (String) c.get("title");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (type.equals("modpack")) return mrpack(c, cv, games);
        if (type.equals("resourcepack")) {
            entries.put("pack.mcmeta", Stubs.utf8(Stubs.Json.write(Stubs.map("pack", Stubs.map("pack_format", 46L, "description", title + " " + number)))));
            entries.put("assets/minecraft/lang/en_us.json", Stubs.utf8("{\"block.minecraft.glass\":\"Clear Glass\"}"));
        } else if (type.equals("shader")) {
            entries.put("shaders/shaders.properties", Stubs.utf8("# " + title + " " + number + "\n"));
            entries.put("shaders/composite.fsh", Stubs.utf8("#version 150\nvoid main() {}\n"));
        } else if (loaders.stream().anyMatch(PLUGIN_LOADERS::contains)) {
            String name = title.replaceAll("[^A-Za-z0-9]", "");
            entries.put("plugin.yml", Stubs.utf8("name: " + name + "\nversion: '" + number + "'\nmain: stub." + name.toLowerCase() + "." + name
                + "\napi-version: '1.21'\ndescription: " + c.get("description") + "\nauthors: [WelmeBex stand-ins]\n"));
        } else {
            Map<String, Object> depends = Stubs.map("fabricloader", ">=0.15.0", "minecraft", games.stream().map(g -> "~" + g).toList());
            Map<String, Object> mod = Stubs.map("schemaVersion", 1L, "id", c.get("modid"), "version", number, "name", title,
                "description", c.get("description"), "environment", "*", "depends", depends);
            for (var e : Stubs.Json.obj(cv.get("fabric")).entrySet()) {
                if (e.getKey().equals("depends")) depends.putAll(Stubs.Json.obj(e.getValue()));
                else mod.put(e.getKey(), e.getValue());
            }
            entries.put("fabric.mod.json", Stubs.utf8(Stubs.Json.write(mod)));
        }
        entries.put("stub.txt", Stubs.utf8(c.get("slug") + " " + number));
        return Stubs.zip(entries);
    }

    /** A .mrpack whose files are the newest fitting builds of the listed catalog projects, hosted on cdn.modrinth.com. */
    static byte[] mrpack(Map<String, Object> c, Map<String, Object> cv, List<Object> games) throws Exception {
        Map<String, Object> pack = Stubs.Json.obj(cv.get("pack"));
        String mc = (String) games.get(0);
        List<Object> files = new ArrayList<>();
        for (Object pid : Stubs.Json.arr(pack.get("projects"))) {
            Map<String, Object> p = PROJECTS.get(pid);
            String dir = switch ((String) p.get("project_type")) { case "resourcepack" -> "resourcepacks"; case "shader" -> "shaderpacks"; default -> "mods"; };
            Map<String, Object> v = VERSIONS.get(pid).stream().filter(x -> Stubs.Json.arr(x.get("game_versions")).contains(mc)
                && (!dir.equals("mods") || Stubs.Json.arr(x.get("loaders")).contains("fabric"))).findFirst().orElseThrow();
            Map<String, Object> f = Stubs.Json.obj(Stubs.Json.arr(v.get("files")).get(0));
            files.add(Stubs.map("path", dir + "/" + f.get("filename"), "hashes", f.get("hashes"),
                "env", Stubs.map("client", "required", "server", dir.equals("mods") ? "required" : "unsupported"), "downloads", List.of(f.get("url")), "fileSize", f.get("size")));
        }
        Map<String, Object> index = Stubs.map("formatVersion", 1L, "game", "minecraft", "versionId", cv.get("number"), "name", c.get("title"),
            "summary", c.get("description"), "files", files, "dependencies", Stubs.map("minecraft", mc, "fabric-loader", pack.get("fabric-loader")));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("modrinth.index.json", Stubs.utf8(Stubs.Json.write(index)));
        entries.put("overrides/options.txt", Stubs.utf8("renderDistance:8\nguiScale:2\n"));
        entries.put("overrides/config/welmebex-starter.txt", Stubs.utf8("from the WelmeBex Starter pack\n"));
        return Stubs.zip(entries);
    }

    static Map<String, Object> project(String idOrSlug) {
        if (PROJECTS.containsKey(idOrSlug)) return PROJECTS.get(idOrSlug);
        for (Map<String, Object> p : PROJECTS.values()) if (idOrSlug.equalsIgnoreCase((String) p.get("slug"))) return p;
        return null;
    }

    /** Versions of a project that name any of the loaders and any of the game versions (null = no filter). */
    static List<Map<String, Object>> versions(String projectId, List<Object> loaders, List<Object> games) {
        return VERSIONS.getOrDefault(projectId, List.of()).stream()
            .filter(v -> loaders == null || Stubs.Json.arr(v.get("loaders")).stream().anyMatch(loaders::contains))
            .filter(v -> games == null || Stubs.Json.arr(v.get("game_versions")).stream().anyMatch(games::contains)).toList();
    }

    static void notFound(HttpExchange ex) throws Exception {
        Stubs.json(ex, 404, Stubs.map("error", "not_found", "description", "the requested route does not exist"));
    }

    static List<Object> list(String json) { return json == null ? null : Stubs.Json.arr(Stubs.Json.parse(json)); }

    static void api(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/v2/")) { notFound(ex); return; }
        String[] p = path.substring(4).split("/");
        Map<String, String> q = Stubs.query(ex);
        boolean post = ex.getRequestMethod().equals("POST");
        if (p[0].equals("search") && p.length == 1) search(ex, q);
        else if (p[0].equals("project") && p.length == 2) {
            Map<String, Object> pr = project(p[1]);
            if (pr == null) notFound(ex); else Stubs.json(ex, 200, pr);
        } else if (p[0].equals("project") && p.length == 3 && p[2].equals("version")) {
            Map<String, Object> pr = project(p[1]);
            if (pr == null) notFound(ex);
            else Stubs.json(ex, 200, versions((String) pr.get("id"), list(q.get("loaders")), list(q.get("game_versions"))));
        } else if (p[0].equals("version") && p.length == 2) {
            Map<String, Object> v = BY_ID.get(p[1]);
            if (v == null) notFound(ex); else Stubs.json(ex, 200, v);
        } else if (p[0].equals("projects") && p.length == 1) {
            List<Object> out = new ArrayList<>();
            for (Object id : Stubs.Json.arr(list(q.getOrDefault("ids", "[]")))) { Map<String, Object> pr = project(String.valueOf(id)); if (pr != null) out.add(pr); }
            Stubs.json(ex, 200, out);
        } else if (p[0].equals("version_files") && post) {
            Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
            boolean update = p.length == 2 && p[1].equals("update");
            Map<String, Object> out = new LinkedHashMap<>();
            for (Object h : Stubs.Json.arr(b.get("hashes"))) {
                // Both SHA-1 and SHA-512 hashes are looked up in one map, so the request's
                // algorithm field is ignored here, whereas the real API matches only the hash type
                // that field names.
                Map<String, Object> v = BY_HASH.get(String.valueOf(h).toLowerCase());
                if (v == null) continue;
                if (!update) { out.put(String.valueOf(h), v); continue; }
                // The newest version of the same project that fits the filters.
                List<Map<String, Object>> fits = versions((String) v.get("project_id"),
                    b.containsKey("loaders") ? Stubs.Json.arr(b.get("loaders")) : null, b.containsKey("game_versions") ? Stubs.Json.arr(b.get("game_versions")) : null);
                if (!fits.isEmpty()) out.put(String.valueOf(h), fits.get(0));
            }
            Stubs.json(ex, 200, out);
        } else if (path.equals("/v2/tag/category")) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map<String, Object> pr : PROJECTS.values())
                for (Object cat : Stubs.Json.arr(pr.get("categories")))
                    out.putIfAbsent(cat + "/" + pr.get("project_type"), Stubs.map("icon", "<svg xmlns=\"http://www.w3.org/2000/svg\"></svg>", "name", cat, "project_type", pr.get("project_type"), "header", "categories"));
            Stubs.json(ex, 200, new ArrayList<>(out.values()));
        } else if (path.equals("/v2/tag/game_version")) {
            List<Object> out = new ArrayList<>();
            // Every game version gets one fixed date and the release type, unlike the real list,
            // which gives each version its own date and marks snapshots as such.
            for (String v : Mojang.VERSIONS) out.add(Stubs.map("version", v, "version_type", "release", "date", "2025-01-01T00:00:00Z", "major", v.chars().filter(ch -> ch == '.').count() == 1));
            Stubs.json(ex, 200, out);
        } else if (p[0].equals("team") && p.length == 3 && p[2].equals("members")) {
            // Any team id gets the same single owner, while the real route returns the members of
            // the team that was asked for.
            Stubs.json(ex, 200, List.of(Stubs.map("team_id", p[1], "role", "Owner", "accepted", true,
                "user", Stubs.map("id", "WeLmEbEx", "username", "welmebex-stand-ins", "avatar_url", null))));
        } else notFound(ex);
    }

    /** Search: query (words in title/slug/description), facets (AND of ORs), index (sort), offset, limit. */
    static void search(HttpExchange ex, Map<String, String> q) throws Exception {
        String query = q.getOrDefault("query", "").toLowerCase().trim();
        List<Object> facets = Stubs.Json.arr(list(q.get("facets")));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> pr : PROJECTS.values()) {
            Map<String, Object> hit = hit(pr);
            String text = (hit.get("title") + " " + hit.get("slug") + " " + hit.get("description")).toLowerCase();
            if (!query.isEmpty() && !List.of(query.split("\\s+")).stream().allMatch(text::contains)) continue;
            boolean all = true;
            for (Object group : facets) {
                boolean any = false;
                for (Object f : Stubs.Json.arr(group)) any |= facet(hit, String.valueOf(f));
                all &= any;
            }
            if (all) hits.add(hit);
        }
        Comparator<Map<String, Object>> order = switch (q.getOrDefault("index", "relevance")) {
            case "newest" -> Comparator.comparing(h -> String.valueOf(h.get("date_created")));
            case "updated" -> Comparator.comparing(h -> String.valueOf(h.get("date_modified")));
            case "follows" -> Comparator.comparing(h -> (Long) h.get("follows"));
            // Relevance here just sorts by download count, while the real search ranks relevance
            // by how well each project matches the query.
            default -> Comparator.comparing(h -> (Long) h.get("downloads"));
        };
        hits.sort(order.reversed());
        int offset = Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0")));
        int limit = Math.min(100, Math.max(0, Integer.parseInt(q.getOrDefault("limit", "10"))));
        Stubs.json(ex, 200, Stubs.map("hits", hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size())),
            "offset", (long) offset, "limit", (long) limit, "total_hits", (long) hits.size()));
    }

    static Map<String, Object> hit(Map<String, Object> pr) {
        List<Object> cats = new ArrayList<>(Stubs.Json.arr(pr.get("categories")));
        cats.addAll(Stubs.Json.arr(pr.get("loaders")));
        List<Map<String, Object>> vs = VERSIONS.get(pr.get("id"));
        return Stubs.map("project_id", pr.get("id"), "project_type", pr.get("project_type"), "slug", pr.get("slug"), "author", "welmebex-stand-ins",
            "title", pr.get("title"), "description", pr.get("description"), "categories", cats, "display_categories", cats,
            "versions", pr.get("game_versions"), "downloads", pr.get("downloads"), "follows", pr.get("followers"), "icon_url", pr.get("icon_url"),
            "date_created", pr.get("published"), "date_modified", pr.get("updated"), "latest_version", vs.get(0).get("id"),
            "license", "MIT", "client_side", pr.get("client_side"), "server_side", pr.get("server_side"), "gallery", List.of(), "color", null);
    }

    /** One facet "key:value" (also "key!=value"); plugins count as project_type:plugin by their loaders, as Modrinth files them. */
    static boolean facet(Map<String, Object> hit, String f) {
        boolean negate = f.contains("!=");
        // Only ':' and '!=' are parsed; the real facet syntax also accepts comparison operators
        // such as '>=' and '<', which this stub does not handle.
        String[] kv = f.split("!=|:", 2);
        if (kv.length < 2) return false;
        Object field = switch (kv[0]) {
            case "project_type" -> Stubs.Json.arr(hit.get("categories")).stream().anyMatch(PLUGIN_LOADERS::contains)
                ? List.of(hit.get("project_type"), "plugin") : List.of(hit.get("project_type"));
            case "categories" -> hit.get("categories");
            case "versions" -> hit.get("versions");
            case "project_id" -> List.of(hit.get("project_id"));
            default -> List.of(String.valueOf(hit.get(kv[0])));
        };
        return Stubs.Json.arr(field).contains(kv[1]) != negate;
    }
}
