/*
 * Drives the Paper server features through the page's routes: create, list and delete; start and
 * stop with console logs; players and bans; plugins and features; and sharing through
 * HomeRootHosting. Starts and stops finish in the background, so the helpers poll servers/list
 * until a condition holds. The last tests call the config, status, plugin and link-code rules
 * directly.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ServersTest {
    /**
     * Every server is created on port 25600 with ram 1024 and sandbox off; the answer is the
     * created server's row.
     */
    static Map<String, Object> create(Page page, String name, String version) throws Exception {
        return Json.obj(page.post("servers/create", Map.of("name", name, "version", version, "port", 25600, "ram", 1024, "sandbox", "off")));
    }

    /**
     * Finds one server's row in servers/list by id, and throws if the server is gone.
     */
    static Map<String, Object> listed(Page page, Object id) throws Exception {
        return Json.arr(page.post("servers/list", Map.of())).stream().map(Json::obj)
                .filter(s -> id.equals(s.get("id"))).findFirst().orElseThrow();
    }

    /** Starts the server as the page does and waits until Paper printed its Done line. */
    static void start(Page page, Object id) throws Exception {
        assertEquals("done", page.await(page.post("servers/start", Map.of("id", id))).get("state"));
        // The start task ends before the server is up, so the row is polled until its state reads
        // RUNNING.
        until(page, id, s -> "RUNNING".equals(s.get("state")));
    }

    /**
     * Like Predicate, but allowed to throw, so checks can call the page.
     */
    interface Check { boolean test(Map<String, Object> server) throws Exception; }

    static Map<String, Object> until(Page page, Object id, Check done) throws Exception {
        // 300 polls 100 ms apart give about 30 seconds; on timeout, the last row goes into the
        // failure message.
        for (int i = 0; i < 300; i++) {
            Map<String, Object> s = listed(page, id);
            if (done.test(s)) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("server " + id + " never got there: " + listed(page, id));
    }

    static String console(Page page, Object id) throws Exception {
        // Returns every log line from index 0 as the list's text, for contains checks.
        return Json.arr(Json.obj(page.post("servers/logs", Map.of("id", id, "since", 0))).get("logs")).toString();
    }

    @Test
    void serversAreCreatedListedAndDeleted() throws Exception {
        try (Page page = new Page()) {
            // The versions route answers exactly ServerManager.SUPPORTED_VERSIONS.
            assertEquals(ServerManager.SUPPORTED_VERSIONS, page.post("servers/versions", Map.of()));
            var a = create(page, "Friends", "26.3");
            // A blank name and an unsupported version fall back to the default name and 26.3.
            var b = create(page, "", "9.9");
            assertEquals("My Paper Server", b.get("name"));
            assertEquals("26.3", b.get("version"));
            var row = listed(page, a.get("id"));
            assertEquals("STOPPED", row.get("state"));
            // A new server is stopped, with no active sandbox and sharing off.
            assertEquals("none", row.get("sandboxActive"));
            assertEquals("off", Json.obj(row.get("homeroot")).get("state"));
            page.post("servers/delete", Map.of("id", b.get("id")));
            assertEquals(1, Json.arr(page.post("servers/list", Map.of())).size());
            // Deleting removes the server's folder under servers.
            assertFalse(Files.exists(page.home.resolve("servers").resolve((String) b.get("id"))));
            // Deleting the same id a second time answers 400 with Unknown server.
            var gone = page.send("POST", "/api/servers/delete", Json.write(Map.of("id", b.get("id"))));
            assertEquals(400, gone.statusCode());
            assertTrue(gone.body().contains("Unknown server"));
            // A servers.json cut short is refused, not overwritten with the one new server.
            Path file = page.home.resolve("servers/servers.json");
            // Keeping only the first 40 characters leaves the JSON unfinished.
            String cut = Files.readString(file).substring(0, 40);
            Files.writeString(file, cut);
            assertTrue(page.send("POST", "/api/servers/create", Json.write(Map.of("name", "Lost"))).body().contains("Failed to read servers.json"));
            // The file still holds exactly the cut text, unchanged by the refused create.
            assertEquals(cut, Files.readString(file));
        }
    }

    @Test
    void aServerStartsTakesCommandsAndStops() throws Exception {
        try (Page page = new Page()) {
            Object id = create(page, "Console", "1.21.11").get("id");
            // A stop while Paper still downloads: no server process comes up after it.
            var early = page.post("servers/start", Map.of("id", id));
            // A stop during the download answers STOPPING at once.
            assertEquals("STOPPING", Json.obj(page.post("servers/stop", Map.of("id", id))).get("state"));
            page.await(early);
            until(page, id, s -> "STOPPED".equals(s.get("state")));
            // The half-second wait gives a late process time to appear; the state must still be
            // STOPPED afterwards.
            Thread.sleep(500);
            assertEquals("STOPPED", listed(page, id).get("state"));
            start(page, id);
            assertTrue(console(page, id).contains("Starting Paper 1.21.11 on port 25600"));
            // A running server cannot be deleted.
            var refused = page.send("POST", "/api/servers/delete", Json.write(Map.of("id", id)));
            assertEquals(400, refused.statusCode());
            assertTrue(refused.body().contains("Cannot delete a running server. Stop it first."));
            page.post("servers/command", Map.of("id", id, "command", "list"));
            // total marks the log length before the stop, so the lines after it must include the
            // echoed stop command.
            var since = Json.obj(page.post("servers/logs", Map.of("id", id, "since", 0))).get("total");
            page.post("servers/stop", Map.of("id", id));
            until(page, id, s -> "STOPPED".equals(s.get("state")));
            // The answer to the list command reached the console log.
            assertTrue(console(page, id).contains("There are 0 of a max of 20 players online"));
            assertTrue(Json.arr(Json.obj(page.post("servers/logs", Map.of("id", id, "since", since))).get("logs")).contains("> stop"));
        }
    }

    @Test
    void playersAreOppedBannedAndPardonedAlsoWhileStopped() throws Exception {
        try (Page page = new Page()) {
            Object id = create(page, "Players", "26.2").get("id");
            start(page, id);
            page.post("servers/command", Map.of("id", id, "command", "join Griefer"));
            page.post("servers/player", Map.of("id", id, "action", "op", "name", "WelmeAlex"));
            page.post("servers/player", Map.of("id", id, "action", "ban", "name", "Griefer", "value", "griefing"));
            page.post("servers/player", Map.of("id", id, "action", "ban", "name", "Mallory"));
            // The test waits for the ban to show in the console before reading the players.
            until(page, id, s -> console(page, id).contains("Banned Mallory"));
            var players = Json.arr(Json.obj(page.post("servers/players", Map.of("id", id))).get("players"));
            // Only the op is listed, offline and with op true; the banned names are absent.
            assertEquals(List.of(Map.of("name", "WelmeAlex", "online", false, "op", true)), players);
            page.post("servers/pardon", Map.of("id", id, "name", "Mallory"));
            until(page, id, s -> console(page, id).contains("Unbanned Mallory"));
            page.post("servers/stop", Map.of("id", id));
            until(page, id, s -> "STOPPED".equals(s.get("state")));
            var bans = Json.arr(Json.obj(page.post("servers/bans", Map.of("id", id))).get("bans"));
            // The stopped server's bans keep the reason given at ban time.
            assertEquals("griefing", Json.obj(bans.get(0)).get("reason"));
            // Stopped: the pardon edits banned-players.json itself.
            var after = Json.obj(page.post("servers/pardon", Map.of("id", id, "name", "griefer")));
            assertEquals(List.of(), after.get("bans"));
        }
    }

    @Test
    void pluginsAreFoundInstalledSwitchedAndDeleted() throws Exception {
        try (Page page = new Page()) {
            Object id = create(page, "Plugins", "26.3").get("id");
            // The first search hit is installed, and the task's detail is the jar's file name.
            var hits = Json.arr(Json.obj(page.post("servers/plugin-search", Map.of("id", id, "query", "voice"))).get("hits"));
            String slug = Json.str(Json.obj(hits.get(0)).get("slug"));
            var installed = page.await(page.post("servers/plugin-install", Map.of("id", id, "slug", slug)));
            assertEquals("done", installed.get("state"));
            var plugins = Json.arr(Json.obj(page.post("servers/plugins", Map.of("id", id))).get("plugins"));
            // The installed plugin is reported under the voicechat feature.
            assertEquals("voicechat", Json.obj(plugins.get(0)).get("feature"));
            assertEquals(installed.get("detail"), Json.obj(plugins.get(0)).get("file"));
            assertEquals("done", page.await(page.post("servers/feature", Map.of("id", id, "feature", "crossplay", "enable", true))).get("state"));
            assertEquals(true, Json.obj(page.post("servers/features", Map.of("id", id))).get("crossplay"));
            assertEquals("done", page.await(page.post("servers/feature", Map.of("id", id, "feature", "crossplay", "enable", false))).get("state"));
            var off = Json.obj(page.post("servers/features", Map.of("id", id)));
            // Turning crossplay off clears both geyser and floodgate but leaves voicechat on.
            assertEquals(List.of(false, false, true), List.of(off.get("geyser"), off.get("floodgate"), off.get("voicechat")));
            // Deleting the only jar leaves both plugins and installed empty.
            var left = Json.obj(page.post("servers/plugin-delete", Map.of("id", id, "file", installed.get("detail"))));
            assertEquals(List.of(), left.get("plugins"));
            assertEquals(List.of(), left.get("installed"));
        }
    }

    @Test
    void aSharedServerLinksGoesOnlineAndKeepsNoToken() throws Exception {
        try (Page page = new Page()) {
            // Stores an account directly, finishing a sign-in without going through the page.
            page.ui.accounts.put(MsAuth.finish(MsAuth.start()));
            Object id = create(page, "Shared", "26.3").get("id");
            Object old = create(page, "Old", "1.21.11").get("id");
            // A share name that starts with a hyphen is refused with 400.
            var bad = page.send("POST", "/api/servers/share-save", Json.write(Map.of("id", id, "share", true, "name", "-x")));
            assertEquals(400, bad.statusCode());
            page.post("servers/share-save", Map.of("id", id, "share", true, "name", "my-world"));
            // The 1.21.11 server is shared without a name, to check what its start reports.
            page.post("servers/share-save", Map.of("id", old, "share", true));
            start(page, id);
            // Polls until the sharing status reports online, then checks the address, the link and
            // the empty problem.
            var hr = Json.obj(until(page, id, s -> Json.obj(s.get("homeroot")).get("online").equals(true)).get("homeroot"));
            assertEquals("my-world.welmebex.top", hr.get("address"));
            assertEquals(true, hr.get("linked"));
            assertEquals("", hr.get("problem"));
            Path server = page.home.resolve("servers").resolve((String) id);
            // Starting the shared server installed the link plugin built for its Paper version.
            assertTrue(Files.exists(server.resolve("plugins/homeroot-link-paper-26.3-0.3.1.jar")));
            page.post("servers/stop", Map.of("id", id));
            until(page, id, s -> "STOPPED".equals(s.get("state")));
            String config = Files.readString(HomeRootHosting.configFile(server));
            // After the stop, the config keeps the chosen name quoted and holds no account_token.
            assertTrue(config.contains("name: \"my-world\"") && !config.contains("account_token"), config);
            start(page, old);
            // On 1.21.11, sharing reports a problem instead of going online.
            assertEquals("HomeRoot is not available for Paper 1.21.11.", Json.obj(listed(page, old).get("homeroot")).get("problem"));
            page.post("servers/stop", Map.of("id", old));
            // Turning the setting off echoes back only enabled false, and the server rows then
            // show sharing disabled.
            assertEquals(Map.of("enabled", false), page.post("settings/homeroot", Map.of("enabled", false)));
            assertEquals(false, Json.obj(listed(page, id).get("homeroot")).get("enabled"));
        }
    }

    // ---- the rules the jobs rest on ----

    @Test
    void mergeConfigKeepsForeignLinesAndStripTokenRemovesOnlyAnHrToken(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // Both top-level name lines are replaced by a single new line, while the indented line
        // stays. voicechat, in the removal set, is dropped, and trailing blank lines go. enabled,
        // absent at top level, is appended at the end.
        String merged = HomeRootHosting.mergeConfig("# mine\nname: old\nname: twice\n  enabled: nested\nvoicechat: false\nkeep: 1\n\n\n",
                Map.of("name", "\"new\"", "enabled", "true"), Set.of("voicechat"));
        assertEquals("# mine\nname: \"new\"\n  enabled: nested\nkeep: 1\nenabled: true\n", merged);
        // A token containing a quote and a newline is refused, so it cannot add lines to the
        // config.
        assertThrows(IllegalArgumentException.class, () -> HomeRootHosting.configValues("hr_a\"\nx: 1", "", true, true));
        HomeRootHosting.writeConfig(dir, HomeRootHosting.configValues("hr_abcdefgh12", "", true, false), Set.of());
        Path file = HomeRootHosting.configFile(dir);
        assertTrue(Files.readString(file).contains("account_token: \"hr_abcdefgh12\""));
        // stripToken reports true after removing a token that starts with hr_.
        assertTrue(HomeRootHosting.stripToken(dir));
        // The keys written alongside the token stay, in their order.
        assertEquals("enabled: true\nvoicechat: true\ngeyser: false\n", Files.readString(file));
        Files.writeString(file, "account_token: \"other\"\n");
        // A token without the hr_ prefix is left in place and false is returned; a missing folder
        // also gives false.
        assertFalse(HomeRootHosting.stripToken(dir));
        assertFalse(HomeRootHosting.stripToken(dir.resolve("missing")));
    }

    @Test
    void parseStatusDropsWhatItCannotTrust() {
        var ok = HomeRootHosting.parseStatus("{\"state\":\"online\",\"online\":true,\"address\":\"my-world.welmebex.top\",\"linked\":true,"
                + "\"tunnels\":{\"voicechat\":{\"address\":\"my-world.welmebex.top:24454\"},\"geyser\":{\"address\":\"my-world.homeroot.top:80\"}},\"updated\":5}");
        // The geyser tunnel's address on another domain comes back empty, while the voicechat one
        // is kept.
        assertEquals(new HomeRootHosting.Status("online", true, "my-world.welmebex.top", true, "my-world.welmebex.top:24454", "", 5), ok);
        // An unknown state reads as unknown, an address on another domain is blanked, and online
        // ends up false.
        var bad = HomeRootHosting.parseStatus("{\"state\":\"<b>\",\"online\":true,\"address\":\"x.elotiers.top\"}");
        assertEquals("unknown", bad.state());
        assertEquals("", bad.address());
        assertFalse(bad.online());
    }

    @Test
    void safeJarAndDescribe(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        assertTrue(ServerPlugins.safeJar("Geyser-Spigot.jar"));
        // Path traversal, backslashes, hidden names, non-jar names and null are all refused.
        for (String f : new String[]{"../x.jar", "a\\b.jar", ".hidden.jar", "notes.txt", null})
            assertFalse(ServerPlugins.safeJar(f), f);
        Path jar = dir.resolve("p.jar");
        try (var z = new ZipOutputStream(Files.newOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("plugin.yml"));
            z.write("name: Legacy\n".getBytes());
            z.putNextEntry(new ZipEntry("paper-plugin.yml"));
            // paper-plugin.yml wins over plugin.yml. Only top-level keys count and empty values
            // are skipped. The first non-empty value of a key is kept with its quotes removed, so
            // version is 1.2 and not 9, and a lone quote stays as it is.
            z.write("name: 'Modern'\n  version: nested\nversion:\nversion: \"1.2\"\nversion: 9\n:x\ndescription: '\n".getBytes());
        }
        assertEquals(Map.of("name", "Modern", "version", "1.2", "description", "'"), ServerPlugins.describe(jar));
        // A missing file gives an empty map rather than an exception.
        assertEquals(Map.of(), ServerPlugins.describe(dir.resolve("missing.jar")));
    }

    @Test
    void mcLinkCodeIsReadFromTheReasonAndNeverShownInAnError() throws Exception {
        // The code is taken from after the homeroot-login-code: marker and stops before the !.
        assertEquals("hr_Ab-9_x", McLink.code("{\"text\":\"Signed in. homeroot-login-code:hr_Ab-9_x!\"}"));
        var e = assertThrows(IOException.class, () -> McLink.code("{\"text\":\"Nope \",\"extra\":[{\"text\":\"hr_secret1\"}]}"));
        // The refusal text joins text with its extra parts, and everything from hr_ on is cut to
        // hr_…, so a code never reaches the message.
        assertEquals("HomeRoot refused the sign-in: Nope hr_…", e.getMessage());
        // A null reason gives the no-reason message.
        assertEquals("HomeRoot refused the sign-in: no reason given", assertThrows(IOException.class, () -> McLink.code(null)).getMessage());
    }
}
