/*
 * Exercises sign-in and play through the page's HTTP routes, on a fresh Page per test, plus direct
 * calls to the rules the play job rests on. The helpers chain the routes in the order the page
 * needs. signIn starts the account task, waits for it and returns the account list. play starts a
 * play task and returns its final snapshot. The tests then inspect the launcher's home on disk and
 * the Ui's in-memory accounts and profiles to confirm what each job left behind.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Sign-in and play through the page, against the stand-ins. */
class PlayTest {
    /**
     * The start answer must carry a code before the task is awaited. The returned map is the
     * accounts/list answer, with its accounts array and selected uuid. Each call adds another
     * account.
     */
    static Map<String, Object> signIn(Page page) throws Exception {
        var started = Json.obj(page.post("accounts/signin", Map.of()));
        assertNotNull(started.get("code"));
        assertEquals("done", page.await(started).get("state"));
        return Json.obj(page.post("accounts/list", Map.of()));
    }

    /**
     * Returns the task's final snapshot whatever its state, so callers check state and detail
     * themselves.
     */
    static Map<String, Object> play(Page page, Map<String, Object> body) throws Exception {
        return page.await(page.post("play/start", body));
    }

    @Test
    void signInShowsTheCodeStoresTheAccountAndListsItWithoutTokens() throws Exception {
        try (Page page = new Page()) {
            var started = Json.obj(page.post("accounts/signin", Map.of()));
            // Besides the code, the start answer gives an https address for the user to open.
            assertTrue(Json.str(started.get("address")).startsWith("https://"));
            var task = page.await(started);
            assertEquals("done", task.get("state"), Json.str(task.get("detail")));
            var only = Json.obj(Json.arr(Json.obj(page.post("accounts/list", Map.of())).get("accounts")).get(0));
            // Listed accounts expose only name and uuid; any extra key, such as a token, fails
            // this equality.
            assertEquals(java.util.Set.of("name", "uuid"), only.keySet());
            // The finished task's detail names the signed-in account.
            assertTrue(Json.str(task.get("detail")).contains(Json.str(only.get("name"))));
            // The new account becomes the one selected in the Ui's account store.
            assertEquals(only.get("uuid"), page.ui.accounts.selected().uuid());
        }
    }

    @Test
    void playStartsTheGameWithTheProfilesMemoryAccountAndQuickPlay() throws Exception {
        // A CopyOnWriteArrayList is used because the play task may append to it while this thread
        // reads.
        List<String> log = new CopyOnWriteArrayList<>();
        // The previous logger is kept and put back in finally, so later tests log as before.
        var before = MsAuth.LOG;
        MsAuth.LOG = log::add;
        try (Page page = new Page()) {
            String name = Json.str(Json.obj(Json.arr(signIn(page).get("accounts")).get(0)).get("name"));
            var p = Json.obj(page.post("profiles/save", Map.of("name", "Plain", "mc", "1.21.11", "loader", "vanilla", "memory", 1536)));
            var done = play(page, Map.of("id", p.get("id"), "server", "play.example.org"));
            assertEquals("done", done.get("state"), Json.str(done.get("detail")));
            assertEquals(Game.exitHint(0), done.get("detail"));
            // The launch command is the first logged entry naming -Xmx. Each flag's value sits on
            // its own line, indented two spaces, and the contains checks below rely on that
            // layout.
            String command = log.stream().filter(l -> l.contains("-Xmx")).findFirst().orElseThrow();
            assertTrue(command.contains("-Xmx1536m"));
            assertTrue(command.contains("--username\n  " + name + "\n"));
            assertTrue(command.contains("--version\n  1.21.11\n"));
            // The access token is logged as <hidden>, never as its value.
            assertTrue(command.contains("--accessToken\n  <hidden>"));
            // The server passed to play/start becomes the final argument pair.
            assertTrue(command.endsWith("--quickPlayMultiplayer\n  play.example.org"));
            // The game directory is the profile's folder under instances, named by its id.
            assertTrue(command.contains(page.home.resolve("instances").resolve(Json.str(p.get("id"))).toString()));
            // Vanilla before 1.13: LWJGL 2's natives come from their classifier jar, extracted for the game.
            var old = Json.obj(page.post("profiles/save", Map.of("name", "Old", "mc", "1.8.9", "loader", "vanilla")));
            var oldDone = play(page, Map.of("id", old.get("id")));
            assertEquals("done", oldDone.get("state"), Json.str(oldDone.get("detail")));
            // The extracted natives land under data/natives/<version> in the home, not inside the
            // instance.
            assertTrue(Files.exists(page.home.resolve("data/natives/1.8.9/liblwjgl64.so")));
        } finally {
            MsAuth.LOG = before;
        }
    }

    @Test
    void addWelmebexPutsTheBundledOrFeedJarIntoAFabricProfile() throws Exception {
        try (Page page = new Page()) {
            // A built-in profile id gets the jar named after it, and that jar in mods must declare
            // the welmebex mod id.
            assertEquals("welmebex-26.4.jar", Json.obj(page.post("play/addWelmebex", Map.of("id", "welmebex-26.4"))).get("added"));
            assertTrue(Ui.hasModId(page.home.resolve("instances/welmebex-26.4/mods/welmebex-26.4.jar"), "welmebex"));
            var legacy = page.send("POST", "/api/play/addWelmebex", Json.write(Map.of("id", "welmebex-legacy-1.8.9")));
            // The legacy 1.8.9 built-in is refused with 400.
            assertEquals(400, legacy.statusCode());
            var p = Json.obj(page.post("profiles/save", Map.of("name", "Old", "mc", "1.20.1", "loader", "fabric")));
            var none = page.send("POST", "/api/play/addWelmebex", Json.write(Map.of("id", p.get("id"))));
            // The refusal body is a JSON object whose error names the profile's Minecraft version.
            assertEquals("No build for Minecraft 1.20.1 yet", Json.obj(Json.parse(none.body())).get("error"));
        }
    }

    @Test
    void aBoundProfileShowsItsPackOutdatedUntilPlaySyncsIt() throws Exception {
        try (Page page = new Page()) {
            signIn(page);
            var packs = Json.arr(page.post("play/packs", Map.of()));
            // Every pack offered here comes from the list source.
            assertTrue(packs.stream().allMatch(o -> "list".equals(Json.obj(o).get("source"))));
            String pack = Json.str(Json.obj(packs.stream().filter(o -> Json.obj(o).get("id").equals("pvp-lite")).findFirst().orElseThrow()).get("id"));
            var p = Json.obj(page.post("profiles/save", Map.of("name", "PvP", "mc", "26.2", "loader", "fabric", "memory", 2048)));
            String id = Json.str(p.get("id"));
            // Binding stores the pack as PackSync.PREFIX plus its id. The profile then reports
            // outdated until a play syncs it.
            assertEquals(PackSync.PREFIX + pack, Json.obj(page.post("play/bind", Map.of("id", id, "pack", pack))).get("pack"));
            assertEquals(true, outdated(page, id));
            var done = play(page, Map.of("id", id));
            assertEquals("done", done.get("state"), Json.str(done.get("detail")));
            assertEquals(false, outdated(page, id));
            // The pack's baseline is kept: its Minecraft version replaced the profile's.
            assertEquals("26.3", page.ui.profiles.get(id).mc());
            // The sync also installed the pack's mod, found by the named project id among the
            // instance's mods.
            assertTrue(Content.hasProject(page.home.resolve("instances").resolve(id), "mods", "AANobbMI"));
        }
    }

    @Test
    void playGivesABuiltInProfileItsWholeDefaultSet() throws Exception {
        try (Page page = new Page()) {
            signIn(page);
            var done = play(page, Map.of("id", "welmebex-26.4"));
            assertEquals("done", done.get("state"), Json.str(done.get("detail")));
            // Reads the instance's installed mods as 26.4 fabric content and keeps only their
            // slugs.
            var slugs = Content.list(page.home.resolve("instances/welmebex-26.4"), "26.4", "fabric", false).stream()
                    .map(m -> Json.str(m.get("slug"))).toList();
            // Every slug that DefaultPack.configured gives for the profile must be installed; the
            // failure message shows what was found.
            assertTrue(slugs.containsAll(DefaultPack.configured(page.ui.profiles.get("welmebex-26.4"))), slugs.toString());
        }
    }

    @Test
    void playKeepsTheOnlinePinsOfDefaultModsAndGoesOnPastOneThatFails() throws Exception {
        try (Page page = new Page()) {
            signIn(page);
            // The online 26.2 list names its mods by slug and pins Sodium 0.6.0 and a Mod Menu build
            // for another Minecraft version; Mod Menu is the user's own install before the first play.
            assertEquals("done", page.await(page.post("content/install", Map.of("profile", "welmebex-26.2", "project", "modmenu"))).get("state"));
            Path dir = page.home.resolve("instances/welmebex-26.2");
            assertEquals("done", play(page, Map.of("id", "welmebex-26.2")).get("state"));
            // After the first play both pinned versions are installed, including the one that
            // replaced the user's earlier install.
            assertEquals(Map.of("sodium", "0.6.0", "modmenu", "13.0.2"), versions(dir, "sodium", "modmenu"));
            // Removing every jar whose name starts with lithium makes the next play install it
            // again. That play must still end done, with lithium back and the other pin kept.
            try (var jars = Files.list(dir.resolve("mods"))) {
                for (Path jar : jars.filter(j -> j.getFileName().toString().startsWith("lithium")).toList()) Files.delete(jar);
            }
            assertEquals("done", play(page, Map.of("id", "welmebex-26.2")).get("state"));
            assertEquals(Map.of("sodium", "0.6.0", "lithium", "0.14.7"), versions(dir, "sodium", "lithium"));
        }
    }

    /**
     * Maps each requested slug found among dir's 26.2 fabric mods to its version. Slugs that are
     * not installed are left out, so a missing mod fails the map equality.
     */
    static Map<String, Object> versions(Path dir, String... slugs) {
        var out = new java.util.HashMap<String, Object>();
        for (var m : Content.list(dir, "26.2", "fabric", false))
            if (List.of(slugs).contains(m.get("slug"))) out.put(Json.str(m.get("slug")), m.get("version"));
        return out;
    }

    @Test
    void aPinThatFailedToInstallIsTriedAgainAtTheNextSync() throws Exception {
        Path dir = Files.createTempDirectory("welmebex-pack");
        // A profile already bound to pack moving, built directly rather than through the page.
        var p = new Profiles.Profile("pack", "Pack", "26.3", "fabric", "", List.of(), 2048, "", PackSync.PREFIX + "moving", 0);
        // Modrinth.get returns the project's version list, and the 11.0.3 entry supplies the
        // project and version ids to pin.
        var older = Json.arr(Json.parse(Modrinth.get("project/modmenu/version"))).stream().map(Json::obj)
                .filter(v -> "11.0.3".equals(v.get("version_number"))).findFirst().orElseThrow();
        var menu = Map.of("project", older.get("project_id"), "version", older.get("id"));
        // First sync: version 1 on 26.3 names the project without pinning a version.
        p = PackSync.sync(p, dir, Map.of("id", "moving", "version", "1", "mc", "26.3", "mods", List.of(Map.of("project", menu.get("project")))), null);
        // The pack moves to 1.21.11 and pins a build for it: on the profile's 26.3 that install fails.
        var moved = Map.<String, Object>of("id", "moving", "version", "2", "mc", "1.21.11", "mods", List.of(menu));
        p = PackSync.sync(p, dir, moved, null);
        // Even though the pinned install failed, the profile moves to the pack's Minecraft
        // version.
        assertEquals("1.21.11", p.mc());
        // A copy with only the version raised to 3 triggers another sync. The pin that failed
        // before must now be installed, found by its versionId under 1.21.11.
        var next = new java.util.HashMap<>(moved);
        next.put("version", "3");
        PackSync.sync(p, dir, next, null);
        assertTrue(Content.list(dir, "1.21.11", "fabric", false).stream().anyMatch(m -> menu.get("version").equals(m.get("versionId"))));
    }

    /**
     * Reads one profile's outdated flag from profiles/list, and throws if the id is not listed.
     */
    static Object outdated(Page page, String id) throws Exception {
        return Json.arr(page.post("profiles/list", Map.of())).stream().map(Json::obj)
                .filter(m -> id.equals(m.get("id"))).findFirst().orElseThrow().get("outdated");
    }

    // ---- rules the jobs rest on ----

    @Test
    void theFeedRefusesATamperedEnvelopeAndKeepsTheLastGoodOne() throws Exception {
        // Fetches the current signed envelope over HTTPS, capped at MAX_FEED bytes.
        String good = new String(ModFeed.https(ModFeed.FEED, ModFeed.MAX_FEED, Duration.ofSeconds(10)), StandardCharsets.UTF_8);
        var envelope = Json.obj(Json.parse(good));
        // One more byte in the payload: the signature no longer holds.
        byte[] payload = Base64.getDecoder().decode(Json.str(envelope.get("payload")));
        envelope.put("payload", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(payload, payload.length + 1)));
        String tampered = Json.write(envelope);
        // A one-element array lets the fetch lambda see the switch from the good text to the
        // tampered text.
        String[] serve = {good};
        Path dir = Files.createTempDirectory("welmebex-feed");
        // The fetcher serves the chosen text for the feed URI and passes every other URI on to
        // ModFeed.https.
        ModFeed feed = new ModFeed(dir, Bootstrap.publicKey(), (uri, cap, timeout) ->
                uri.equals(ModFeed.FEED) ? serve[0].getBytes(StandardCharsets.UTF_8) : ModFeed.https(uri, cap, timeout), "0.15.87");
        assertTrue(feed.refresh(Duration.ofSeconds(10), 20_000, 0));
        assertFalse(feed.entries().isEmpty());
        // A verified refresh is saved to mods.json exactly as received.
        assertEquals(good, Files.readString(dir.resolve("mods.json")));
        serve[0] = tampered;
        // The tampered refresh reports false, and the last good envelope stays in use.
        assertFalse(feed.refresh(Duration.ofSeconds(10), 20_000, 0));
        assertEquals(good, feed.feed().envelope());
        // parse itself rejects the tampered text with a SignatureException.
        assertThrows(java.security.SignatureException.class, () -> feed.parse(tampered, 0));
    }

    @Test
    void playRenewsTheChosenAccountAndAnUnknownOneIsRefused() throws Exception {
        try (Page page = new Page()) {
            String first = Json.str(Json.obj(Json.arr(signIn(page).get("accounts")).get(0)).get("uuid"));
            // A second sign-in adds an account and makes it the selected one.
            var both = signIn(page);
            String second = Json.str(both.get("selected"));
            assertNotEquals(first, second);
            // Selecting an unknown uuid is refused with 400.
            assertEquals(400, page.send("POST", "/api/accounts/select", Json.write(Map.of("uuid", "nobody"))).statusCode());
            page.post("accounts/select", Map.of("uuid", first));
            var tokens = tokens(page);
            var p = Json.obj(page.post("profiles/save", Map.of("name", "Plain", "mc", "1.21.11", "loader", "vanilla")));
            assertEquals("done", play(page, Map.of("id", p.get("id"))).get("state"));
            var renewed = tokens(page);
            // Play renewed only the selected account's token; the other account's token is
            // unchanged.
            assertNotEquals(tokens.get(first), renewed.get(first));
            assertEquals(tokens.get(second), renewed.get(second));
            assertEquals(first, Json.obj(page.post("accounts/list", Map.of())).get("selected"));
            page.post("accounts/remove", Map.of("uuid", first));
            // Removing the selected account moves the selection to the one that is left.
            assertEquals(second, Json.obj(page.post("accounts/list", Map.of())).get("selected"));
        }
    }

    static Map<String, String> tokens(Page page) throws Exception {
        var out = new java.util.HashMap<String, String>();
        // Maps each stored account's uuid to its mcToken. These are read straight from the Ui,
        // since accounts/list never exposes tokens.
        for (var s : page.ui.accounts.list()) out.put(s.uuid(), s.mcToken());
        return out;
    }

    @Test
    void playRestoresFirstAndWritesLastPlayedOnlyWhenTheGameStarted() throws Exception {
        try (Page page = new Page()) {
            signIn(page);
            var wrong = Json.obj(page.post("profiles/save", Map.of("name", "Wrong", "mc", "1.21.11", "loader", "legacy-fabric")));
            // Legacy Fabric on any version but 1.8.9 ends the task in error with that message.
            var refused = play(page, Map.of("id", wrong.get("id")));
            assertEquals("error", refused.get("state"));
            assertEquals("Legacy Fabric is only available for Minecraft 1.8.9", refused.get("detail"));
            // A refused play writes no .last-played marker.
            assertFalse(Files.exists(page.home.resolve("instances").resolve(Json.str(wrong.get("id"))).resolve(".last-played")));

            // Fabric refuses a mod whose dependency is missing; play shows the mod check's problem for it.
            var menu = Json.obj(page.post("profiles/save", Map.of("name", "Menu", "mc", "26.3", "loader", "fabric")));
            // HealthTest.jar writes a mod jar with the given metadata, which depends on api that
            // nothing installed provides.
            HealthTest.jar(page.home.resolve("instances").resolve(Json.str(menu.get("id"))).resolve("mods"), "menu.jar",
                    "{\"id\":\"menu\",\"name\":\"Menu\",\"version\":\"1.0\",\"depends\":{\"api\":\"*\"}}");
            var fabricRefused = play(page, Map.of("id", menu.get("id")));
            assertEquals("Menu 1.0 needs api, which is not installed.", fabricRefused.get("detail"));

            Path legacy = page.home.resolve("instances/welmebex-legacy-1.8.9");
            Files.createDirectories(legacy);
            // Marks the legacy instance's perf jar as offloaded, to be restored under the bundled
            // jar's name.
            Files.writeString(legacy.resolve(SpaceSaver.OFFLOADED),
                    Json.write(List.of(Map.of("path", "mods/welmebex-perf-1.8.9.jar", "bundled", "welmebex-perf-1.8.9.jar"))));
            // The feed's newer jar comes back, not the older bundled one.
            ModFeed.beforePlay(null);
            // After beforePlay, jar gives bytes that must differ from the bundled ones, so the
            // check after play can tell which copy came back.
            byte[] fresh = ModFeed.jar("welmebex-perf-1.8.9.jar");
            assertFalse(java.util.Arrays.equals(ModFeed.bundled("welmebex-perf-1.8.9.jar"), fresh));
            long before = System.currentTimeMillis();
            var done = play(page, Map.of("id", "welmebex-legacy-1.8.9"));
            assertEquals("done", done.get("state"), Json.str(done.get("detail")));
            // Play put back the feed's bytes, cleared the offloaded state, and stamped a
            // last-played time no earlier than the one taken just before play.
            assertArrayEquals(fresh, Files.readAllBytes(legacy.resolve("mods/welmebex-perf-1.8.9.jar")));
            assertFalse(SpaceSaver.offloaded(legacy));
            assertTrue(SpaceSaver.lastPlayed(legacy) >= before);
        }
    }
}
