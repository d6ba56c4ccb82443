/*
 * Checks the launcher's local web server and its profile store. The root page and /api/tasks are
 * served over GET, and unknown API routes answer 404. Profiles saved through the API are written
 * under the page's home, so a new Ui on the same home reads them back. Built-in profiles count
 * toward every list and cannot be deleted.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class UiTest {
    @Test
    void startServesThePageAndTheTaskList() throws Exception {
        try (Page page = new Page()) {
            var html = page.send("GET", "/", null);
            assertEquals(200, html.statusCode());
            assertTrue(html.body().contains("WelmeBex Launcher"));
            var tasks = page.send("GET", "/api/tasks", null);
            assertEquals(200, tasks.statusCode());
            assertTrue(Json.parse(tasks.body()) instanceof List);
            // A task started and finished in the test process shows up by name in the next
            // /api/tasks listing.
            Task.start("Checking", "").done("fine");
            assertTrue(page.send("GET", "/api/tasks", null).body().contains("\"Checking\""));
            assertEquals(404, page.send("POST", "/api/nothing/here", "{}").statusCode());
        }
    }

    @Test
    void profilesAreCreatedEditedDeletedAndSurviveARestart() throws Exception {
        // Declared outside the try so that they remain usable after the page is closed.
        Object id;
        java.nio.file.Path home;
        try (Page page = new Page()) {
            home = page.home;
            var builtins = Json.arr(page.post("profiles/list", Map.of()));
            assertEquals(Profiles.BUILTIN.size(), builtins.size());
            var made = Json.obj(page.post("profiles/save", Map.of("name", "Mine", "mc", "1.21.4", "loader", "fabric", "memory", 3072)));
            id = made.get("id");
            // A new profile gets Profiles.BASE_MODS as its mod list.
            assertEquals(Profiles.BASE_MODS, made.get("mods"));
            page.post("profiles/save", Map.of("id", id, "name", "Renamed", "mc", "1.21.4", "loader", "fabric", "memory", 2048));
            // The forge loader is refused with 400, and the error names the loader.
            var bad = page.send("POST", "/api/profiles/save", Json.write(Map.of("name", "x", "mc", "1.21", "loader", "forge")));
            assertEquals(400, bad.statusCode());
            assertEquals("Unknown loader: forge", Json.obj(Json.parse(bad.body())).get("error"));
        }
        // A new Ui on the same home must see the rename and the 2048 memory, so both were written
        // to disk.
        Ui restarted = new Ui(home);
        var mine = restarted.profiles.get((String) id);
        assertEquals("Renamed", mine.name());
        assertEquals(2048, mine.memory());
        // The list holds every built-in profile plus the one user profile.
        assertEquals(Profiles.BUILTIN.size() + 1, restarted.profiles.list().size());
        restarted.profiles.delete((String) id);
        // After delete, even a freshly built Ui cannot find the id; get throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Ui(home).profiles.get((String) id));
        // Built-in ids cannot be deleted.
        assertThrows(IllegalArgumentException.class, () -> restarted.profiles.delete("welmebex-legacy-1.8.9"));
    }

    @Test
    void builtinProfilesAreKnownById() {
        assertTrue(Profiles.builtin("welmebex-legacy-1.8.9"));
        assertFalse(Profiles.builtin("my-own"));
        assertTrue(Profiles.BUILTIN.stream().allMatch(p -> p.fabric()));
        // Exactly one built-in profile is not covered by DefaultPack.applies.
        assertTrue(Profiles.BUILTIN.stream().filter(DefaultPack::applies).count() == Profiles.BUILTIN.size() - 1);
    }
}
