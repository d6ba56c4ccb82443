/*
 * Exercises the launcher's content routes end to end: browsing Modrinth through the launcher,
 * installing, updating, toggling and deleting mods, previewing and installing .mrpack modpacks,
 * and importing game folders. Each test opens a Page in try-with-resources, so its server and home
 * folder last only for that test. The static helpers write profiles, zips and packs to disk. The
 * tests then post to /api routes, await any background job the route starts, and check both the
 * JSON replies and the files under home/instances.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Content, modpacks and imports; the Modrinth ones run against the stand-ins (stubs/run). */
class ContentTest {
    /**
     * Saves a new Fabric profile named "Mods" for 26.3 and returns the saved JSON; its "id" is
     * also the folder name under home/instances that the tests inspect.
     */
    static Map<String, Object> fabricProfile(Page page) throws Exception {
        return Json.obj(page.post("profiles/save", Map.of("name", "Mods", "mc", "26.3", "loader", "fabric")));
    }

    /**
     * Uses send rather than post so a refused request can be checked: it asserts the status is
     * 400, with the reply body as the failure message, and returns the "error" text from the JSON
     * reply.
     */
    static String error(Page page, String route, Object body) throws Exception {
        var r = page.send("POST", "/api/" + route, Json.write(body));
        assertEquals(400, r.statusCode(), r.body());
        return Json.str(Json.obj(Json.parse(r.body())).get("error"));
    }

    /**
     * Writes every entry as UTF-8 text, then creates the parent folders, because tests drop zips
     * into instance folders that may not exist yet. The order of entries in the archive follows
     * the Map and is not fixed.
     */
    static Path zip(Path file, Map<String, String> entries) throws Exception {
        var bytes = new ByteArrayOutputStream();
        // The bytes are read only after this block closes, because closing the stream writes the
        // zip's central directory; reading them inside the block would give an archive that cannot
        // be opened.
        try (var z = new ZipOutputStream(bytes)) {
            for (var e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes.toByteArray());
    }

    /** A pack with one mod file on the given download URL, for the given loader dependency. */
    static Path pack(Path file, String loader, String url) throws Exception {
        // The index names one file, mods/a.jar, with a single download URL. The loader argument
        // becomes a dependency key beside minecraft, so the caller decides whether the pack asks
        // for Fabric or something else. One override file rides along.
        return zip(file, Map.of("modrinth.index.json", Json.write(Map.of("game", "minecraft", "name", "Tiny",
                "dependencies", Map.of("minecraft", "26.3", loader, "1"),
                "files", List.of(Map.of("path", "mods/a.jar", "hashes", Map.of("sha1", "00"), "downloads", List.of(url))))),
                "overrides/options.txt", "fov:90"));
    }

    @Test
    void browseModrinth() throws Exception {
        try (Page page = new Page()) {
            // modrinth/get passes the given path on, so a search answers with an object holding
            // "hits", while a version listing answers with a bare array.
            var hits = Json.arr(Json.obj(page.post("modrinth/get", Map.of("path", "search?query=sodium"))).get("hits"));
            assertTrue(hits.stream().anyMatch(h -> "sodium".equals(Json.obj(h).get("slug"))));
            assertFalse(Json.arr(page.post("modrinth/get", Map.of("path", "project/sodium/version"))).isEmpty());
        }
    }

    @Test
    void onlyTheLaunchersOwnModrinthRequestsPass() throws Exception {
        // Rejected in turn: a parent step, an unescaped '<', a user endpoint, an empty path
        // segment and a version prefix. The accepted paths include percent-encoded facets and raw
        // brackets in a query, so the check is not a plain character filter.
        for (String bad : List.of("project/../user", "search?x=<", "user/abc", "project//x", "v2/search?q=a"))
            assertFalse(Modrinth.allowed(bad), bad);
        for (String good : List.of("search?query=sodium&facets=%5B%5D", "tag/game_version", "projects?ids=[\"a\"]", "team/x/members"))
            assertTrue(Modrinth.allowed(good), good);
        try (Page page = new Page()) {
            // A path refused by Modrinth.allowed reaches the page as a 400, and the error text
            // contains the path that was asked for.
            assertTrue(error(page, "modrinth/get", Map.of("path", "user/abc")).contains("user/abc"));
        }
    }

    @Test
    void installModsWithDependenciesAndAResourcePack() throws Exception {
        try (Page page = new Page()) {
            var p = fabricProfile(page);
            for (String project : List.of("modmenu", "clear-glass"))
                assertEquals("done", page.await(page.post("content/install", Map.of("profile", p.get("id"), "project", project))).get("state"));
            Path inst = page.home.resolve("instances").resolve((String) p.get("id"));
            // fabric-api was never asked for, so its presence shows that an install also fetches
            // the project's required dependencies.
            assertTrue(Files.list(inst.resolve("mods")).anyMatch(f -> f.getFileName().toString().startsWith("fabric-api")));
            // A resource pack is sorted into resourcepacks rather than mods.
            assertTrue(Files.list(inst.resolve("resourcepacks")).anyMatch(f -> f.getFileName().toString().startsWith("clear-glass")));
            var vanilla = Json.obj(page.post("profiles/save", Map.of("name", "Plain", "mc", "26.3", "loader", "vanilla")));
            // An install into a vanilla profile is still accepted as a request; the refusal shows
            // up only in the job's final state and detail, which names the profile and its loader.
            var refused = page.await(page.post("content/install", Map.of("profile", vanilla.get("id"), "project", "sodium")));
            assertEquals("error", refused.get("state"));
            assertEquals("Mods need a Fabric profile, Plain is vanilla", refused.get("detail"));
        }
    }

    @Test
    void listUpdateToggleAndDeleteContent() throws Exception {
        try (Page page = new Page()) {
            var p = fabricProfile(page);
            // Finds the id of the 0.6.0 release, so the install below pins an older version and
            // content/list has an update to offer.
            String old = Json.arr(page.post("modrinth/get", Map.of("path", "project/sodium/version"))).stream().map(Json::obj)
                    .filter(v -> "0.6.0".equals(v.get("version_number"))).findFirst().map(v -> Json.str(v.get("id"))).orElseThrow();
            page.await(page.post("content/install", Map.of("profile", p.get("id"), "project", "sodium", "version", old)));
            var item = Json.obj(Json.arr(page.post("content/list", Map.of("profile", p.get("id")))).get(0));
            assertEquals("Sodium", item.get("title"));
            // The list reports the newest fitting release as updateName and its id as "update",
            // which is what the next install uses.
            assertEquals("0.6.5", item.get("updateName"));
            page.await(page.post("content/install", Map.of("profile", p.get("id"), "project", item.get("projectId"), "version", item.get("update"))));
            item = Json.obj(Json.arr(page.post("content/list", Map.of("profile", p.get("id")))).get(0));
            assertEquals("0.6.5", item.get("version"));
            // Once the installed version is the newest one, "update" is null.
            assertNull(item.get("update"));
            // toggle and delete name the file by folder and file name, as content/list reported
            // them; after the toggle, the list reports the same item as disabled.
            page.post("content/toggle", Map.of("profile", p.get("id"), "dir", "mods", "file", item.get("file")));
            item = Json.obj(Json.arr(page.post("content/list", Map.of("profile", p.get("id")))).get(0));
            assertEquals(false, item.get("enabled"));
            page.post("content/delete", Map.of("profile", p.get("id"), "dir", "mods", "file", item.get("file")));
            assertTrue(Json.arr(page.post("content/list", Map.of("profile", p.get("id")))).isEmpty());
        }
    }

    @Test
    void defaultModsOfBuiltInProfilesCantBeDeletedButOwnFilesCan() throws Exception {
        try (Page page = new Page()) {
            // welmebex-26.3 is the id of a built-in profile, so its mods folder is the one whose
            // default mods are guarded.
            Path mods = page.home.resolve("instances/welmebex-26.3/mods");
            // Only the file names matter here; each jar holds one dummy entry.
            zip(mods.resolve("fabric-api-0.119.2.jar"), Map.of("x", "x"));
            zip(mods.resolve("mine.jar"), Map.of("x", "x"));
            // A file whose name matches a default mod of the built-in profile is refused, and the
            // file stays on disk.
            assertTrue(error(page, "content/delete", Map.of("profile", "welmebex-26.3", "dir", "mods", "file", "fabric-api-0.119.2.jar"))
                    .contains("default mods"));
            assertTrue(Files.exists(mods.resolve("fabric-api-0.119.2.jar")));
            page.post("content/delete", Map.of("profile", "welmebex-26.3", "dir", "mods", "file", "mine.jar"));
            assertFalse(Files.exists(mods.resolve("mine.jar")));
            // A file name that climbs out of the mods folder is refused as "bad file", before any
            // deletion.
            assertEquals("bad file", error(page, "content/delete", Map.of("profile", "welmebex-26.3", "dir", "mods", "file", "../profiles.json")));
        }
    }

    @Test
    void previewAndInstallTheStandInsModpack() throws Exception {
        try (Page page = new Page()) {
            // Takes the first listed version of the pack project and downloads its first file,
            // checked against the SHA-512 from the version listing.
            var version = Json.obj(Json.arr(page.post("modrinth/get", Map.of("path", "project/welmebex-starter/version"))).get(0));
            var file = Json.obj(Json.arr(version.get("files")).get(0));
            Path pack = page.home.resolve("starter.mrpack");
            Net.file(Json.str(file.get("url")), pack, "SHA-512", Json.str(Json.obj(file.get("hashes")).get("sha512")));
            var preview = Json.obj(page.post("mrpack/preview", Map.of("path", pack.toString())));
            assertEquals("WelmeBex Starter", preview.get("name"));
            assertEquals("fabric", preview.get("loader"));
            // The count comes from JSON, so it is a Long, and it matches the three files the
            // install places below.
            assertEquals(3L, preview.get("mods"));
            var started = Json.obj(page.post("mrpack/install", Map.of("path", pack.toString())));
            assertEquals("done", page.await(started).get("state"));
            // The install reply carries the new profile, and the id read from it names both the
            // profile held by the UI and its instance folder.
            var profile = Profiles.Profile.of(Json.obj(started.get("profile")));
            assertEquals("26.3", page.ui.profiles.get(profile.id()).mc());
            Path inst = page.home.resolve("instances").resolve(profile.id());
            assertEquals(3, Files.list(inst.resolve("mods")).count());
            // options.txt lands at the instance root, not in a subfolder.
            assertTrue(Files.exists(inst.resolve("options.txt")));
        }
    }

    @Test
    void forgePacksUnsafePathsAndOtherHostsAreRefused() throws Exception {
        try (Page page = new Page()) {
            Path forge = pack(page.home.resolve("forge.mrpack"), "forge", "https://cdn.modrinth.com/a.jar");
            // A pack that depends on a loader other than Fabric is refused at install, with a
            // message naming that loader.
            assertEquals("This pack needs forge, the launcher runs Fabric and vanilla packs",
                    error(page, "mrpack/install", Map.of("path", forge.toString())));
            Path elsewhere = pack(page.home.resolve("elsewhere.mrpack"), "fabric-loader", "https://files.example/a.jar");
            // A file whose only download is on a host outside the allowed list fails even the
            // preview, and the error names the file's path inside the pack.
            assertEquals("No download from an allowed host for mods/a.jar", error(page, "mrpack/preview", Map.of("path", elsewhere.toString())));
            // Neither refusal left a profile behind; only the built-in profiles remain.
            assertEquals(Profiles.BUILTIN.size(), page.ui.profiles.list().size());
        }
        Path base = Path.of("/tmp/base");
        // Refused: a parent step, an absolute path, a backslash, a drive prefix, a path that
        // normalizes to base itself, one that climbs above base, and the empty string. Each throws
        // IllegalStateException.
        for (String bad : List.of("../x", "/etc/passwd", "\\x", "C:x", "mods/..", "mods/../../x", ""))
            assertThrows(IllegalStateException.class, () -> Mrpack.inside(base, bad), bad);
        // A "." segment is dropped, so a path that stays inside base resolves normally.
        assertEquals(base.resolve("mods/a.jar"), Mrpack.inside(base, "mods/./a.jar"));
    }

    @Test
    void packOpenedFromTheDesktopShowsOnThePage() throws Exception {
        try (Page page = new Page()) {
            Path pack = pack(page.home.resolve("opened.mrpack"), "fabric-loader", "https://cdn.modrinth.com/a.jar");
            var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // Runs OpenFile in a separate JVM on the same classpath, as the desktop would when a
            // pack is opened. The welmebex.port property points it at this test's server, and the
            // small heap limit keeps the child process light.
            var handler = new ProcessBuilder(java, "-Xmx64m", "-Dwelmebex.port=" + page.server.getAddress().getPort(),
                    "-cp", System.getProperty("java.class.path"), "com.welmebex.launcher.OpenFile", pack.toString())
                    .redirectErrorStream(true).start();
            // The handler must exit with 0 before the page is asked for the pack.
            assertEquals(0, handler.waitFor());
            var opened = Json.obj(page.post("mrpack/opened", Map.of()));
            assertEquals("Tiny", opened.get("name"));
            assertEquals(pack.toString(), opened.get("path"));
            // A second call gives null, so an opened pack is handed to the page once.
            assertNull(page.post("mrpack/opened", Map.of()));
            assertEquals(Game.osName(), Json.obj(page.post("fileassoc/status", Map.of())).get("os"));
        }
    }

    @Test
    void importAPrismInstanceAndTheMinecraftFolder() throws Exception {
        // Both the scan and the import read user.home, which is global to the JVM; it is pointed
        // at a scratch folder and restored in finally so that later tests see the real value.
        String realHome = System.getProperty("user.home");
        try (Page page = new Page()) {
            Path scratch = Files.createTempDirectory("welmebex-user");
            System.setProperty("user.home", scratch.toString());
            // Lays out another launcher's instance under the scratch home, with its game files
            // under a minecraft subfolder.
            Path prism = scratch.resolve(".local/share/PrismLauncher/instances/Skyblock");
            Files.createDirectories(prism.resolve("minecraft/saves/World"));
            // The name and MaxMemAlloc set here come back as the profile's name and memory of
            // 3072.
            Files.writeString(prism.resolve("instance.cfg"), "name=Skyblock\nMaxMemAlloc=3072\n");
            // The component list gives the Minecraft version and the Fabric loader version.
            Files.writeString(prism.resolve("mmc-pack.json"), "{\"components\":[{\"uid\":\"net.minecraft\",\"version\":\"26.3\"},"
                    + "{\"uid\":\"net.fabricmc.fabric-loader\",\"version\":\"0.16.14\"}]}");
            zip(prism.resolve("minecraft/mods/lithium.jar"), Map.of("fabric.mod.json", "{\"id\":\"lithium\",\"version\":\"0.14.7\"}"));
            Files.writeString(prism.resolve("minecraft/saves/World/level.dat"), "world");
            Path dotMc = scratch.resolve(".minecraft");
            Files.createDirectories(dotMc.resolve("mods"));
            // 26.2 appears only in this folder name, so the default folder's Minecraft version
            // must be read from its installed loader version folder.
            Files.createDirectories(dotMc.resolve("versions/fabric-loader-0.16.14-26.2"));
            Files.writeString(dotMc.resolve("options.txt"), "fov:80");

            var found = Json.arr(page.post("import/scan", Map.of()));
            // The instance is listed before the default folder, and the keys i0 and i1 follow that
            // order.
            assertEquals(List.of("Skyblock", "Minecraft (default folder)"), found.stream().map(f -> Json.obj(f).get("name")).toList());
            // With worlds true the saves are copied along; the second import copies without them.
            assertEquals("done", page.await(page.post("import/run", Map.of("key", "i0", "worlds", true))).get("state"));
            assertEquals("done", page.await(page.post("import/run", Map.of("key", "i1", "worlds", false))).get("state"));
            // Imported profiles are appended after the built-ins, in the order they were imported.
            var mine = page.ui.profiles.list().subList(Profiles.BUILTIN.size(), Profiles.BUILTIN.size() + 2);
            assertEquals(List.of("Skyblock", "26.3", 3072), List.of(mine.get(0).name(), mine.get(0).mc(), mine.get(0).memory()));
            Path inst = page.home.resolve("instances").resolve(mine.get(0).id());
            // Files from the instance's minecraft subfolder land at the root of the new launcher
            // instance.
            assertTrue(Files.exists(inst.resolve("mods/lithium.jar")) && Files.exists(inst.resolve("saves/World/level.dat")));
            assertEquals("26.2", mine.get(1).mc());
            assertEquals("fov:80", Files.readString(page.home.resolve("instances").resolve(mine.get(1).id()).resolve("options.txt")));
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    @Test
    void importRequestOfTheSelectedProfileIsImportedThenCleared() throws Exception {
        String realHome = System.getProperty("user.home");
        try (Page page = new Page()) {
            // A home with nothing in it keeps the scan from finding real folders, so the only
            // entry is the request.
            System.setProperty("user.home", page.home.resolve("nobody").toString());
            var p = fabricProfile(page);
            Path inst = page.home.resolve("instances").resolve((String) p.get("id"));
            Path game = Files.createDirectories(page.home.resolve("elsewhere/mods"));
            zip(game.resolve("sodium.jar"), Map.of("fabric.mod.json", "{\"id\":\"sodium\",\"version\":\"0.6.5\"}"));
            Files.createDirectories(inst);
            // A fresh request in the instance folder points gameDir at the folder above mods and
            // names the game.
            Files.writeString(Importer.requestFile(inst), Json.write(Map.of("created", System.currentTimeMillis(),
                    "gameDir", game.getParent().toString(), "name", "Utilities game", "mc", "26.3")));
            // Selecting the profile is what makes its request visible to the scan, which lists it
            // first under the key "request".
            page.post("profiles/select", Map.of("id", p.get("id")));
            var found = Json.obj(Json.arr(page.post("import/scan", Map.of())).get(0));
            assertEquals(List.of("request", "Utilities game", true), List.of(found.get("key"), found.get("name"), found.get("ok")));
            assertEquals("done", page.await(page.post("import/run", Map.of("key", "request"))).get("state"));
            // After a successful import the request file is deleted, so it is not offered again.
            assertFalse(Files.exists(Importer.requestFile(inst)));
            // fabricProfile took the slot right after the built-ins, so the imported profile is
            // the one after it.
            assertEquals("Utilities game", page.ui.profiles.list().get(Profiles.BUILTIN.size() + 1).name());
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    @Test
    void importRequestsAreCheckedBeforeAnythingIsCopied() throws Exception {
        Path root = Files.createTempDirectory("welmebex-request");
        Path inst = Files.createDirectories(root.resolve("instances/x"));
        Path game = Files.createDirectories(root.resolve("game/mods"));
        // fromRequest takes the current time as an argument, so the age cases are exact and do not
        // depend on the clock.
        long now = System.currentTimeMillis();
        // A LinkedHashMap keeps the cases in order, so a failure message points at the first one
        // that broke; each case writes over the same request file.
        Map<Object, Boolean> cases = new java.util.LinkedHashMap<>();
        // request -> whether the file is kept after the refusal
        cases.put(Map.of("created", now - Importer.REQUEST_MAX_AGE_MS - 1, "gameDir", game.getParent().toString()), false);
        cases.put(Map.of("created", now + 10 * 60_000, "gameDir", game.getParent().toString()), false);
        // The remaining cases are refused but leave the file in place: a relative gameDir, one
        // with a ".." step, the root that contains the instance itself, and the mods folder given
        // in place of its parent.
        cases.put(Map.of("created", now, "gameDir", "game"), true);
        cases.put(Map.of("created", now, "gameDir", root + "/game/../game"), true);
        cases.put(Map.of("created", now, "gameDir", root.toString()), true);
        cases.put(Map.of("created", now, "gameDir", game.toString()), true);
        for (var c : cases.entrySet()) {
            Files.writeString(Importer.requestFile(inst), Json.write(c.getKey()));
            assertNull(Importer.fromRequest(inst, now), c.getKey().toString());
            assertEquals(c.getValue(), Files.exists(Importer.requestFile(inst)), c.getKey().toString());
        }
        // The created time and gameDir are valid, but the extra field pads the file past 17000
        // bytes; such a request is refused and deleted.
        Files.writeString(Importer.requestFile(inst), "{\"created\":" + now + ",\"gameDir\":\"" + game.getParent() + "\",\"x\":\"" + "y".repeat(17000) + "\"}");
        assertNull(Importer.fromRequest(inst, now));
        assertFalse(Files.exists(Importer.requestFile(inst)));
    }
}
