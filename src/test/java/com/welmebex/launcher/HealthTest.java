/*
 * Tests the health routes that inspect the selected Fabric profile: the mod check, the optimizer,
 * the conflict solver, and their undo steps. Mods are jars that hold only a fabric.mod.json, so
 * every check works from that metadata alone. profile() saves and selects a profile, because the
 * health routes act on the selected one. texts() returns the problem texts in the order the server
 * lists them.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class HealthTest {
    /** A mod jar holding only its fabric.mod.json. */
    static void jar(Path mods, String file, String json) throws Exception {
        // newOutputStream truncates an existing file, so calling jar again with the same name
        // rewrites that mod's metadata.
        Files.createDirectories(mods);
        try (var zip = new ZipOutputStream(Files.newOutputStream(mods.resolve(file)))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A new Fabric profile on the page, selected; gives its mods folder. */
    static Path profile(Page page, String name) throws Exception {
        // Selecting the profile is required: every health route below works on the selected
        // profile. The returned mods folder may not exist until jar creates it.
        var made = Json.obj(page.post("profiles/save", Map.of("name", name, "mc", "26.3", "loader", "fabric")));
        page.post("profiles/select", Map.of("id", made.get("id")));
        return page.home.resolve("instances").resolve((String) made.get("id")).resolve("mods");
    }

    static List<Object> texts(Page page) throws Exception {
        return Json.arr(Json.obj(page.post("health/check", Map.of())).get("problems")).stream()
                .map(p -> Json.obj(p).get("text")).toList();
    }

    @Test
    void modCheckShowsABreakAndAMissingDependencyAndNothingOnAHealthyProfile() throws Exception {
        try (Page page = new Page()) {
            Path mods = profile(page, "Broken");
            jar(mods, "leaves.jar", "{\"id\":\"leaves\",\"name\":\"Leaves\",\"version\":\"2.0.0\",\"breaks\":{\"render\":\"<0.6.5\"}}");
            jar(mods, "render.jar", "{\"id\":\"render\",\"name\":\"Render\",\"version\":\"0.6.0\"}");
            jar(mods, "menu.jar", "{\"id\":\"menu\",\"name\":\"Menu\",\"version\":\"13.0.2\",\"depends\":{\"api\":\"*\"}}");
            // Render 0.6.0 falls inside Leaves' "<0.6.5" breaks range, and Menu depends on api,
            // which no jar provides. Problems name each mod by its display name and version.
            assertEquals(List.of("Leaves 2.0.0 does not work with Render 0.6.0.", "Menu 13.0.2 needs api, which is not installed."),
                    texts(page));
            profile(page, "Fine");
            // The check follows the newly selected, empty profile, so the Broken profile's
            // problems no longer show.
            assertEquals(List.of(), texts(page));
        }
    }

    @Test
    void optimizerProposesTheCatalogsModsInstallsTheChosenAndUndoes() throws Exception {
        try (Page page = new Page()) {
            Path mods = profile(page, "Fast");
            var plan = Json.obj(page.post("health/optimize", Map.of()));
            var titles = Json.arr(plan.get("items")).stream().map(i -> Json.obj(i).get("title")).toList();
            assertTrue(titles.containsAll(List.of("Sodium", "Lithium", "FerriteCore", "Entity Culling")), titles.toString());
            // Applying only these two keys installs just two mods, even though the plan offered
            // more.
            var done = page.await(page.post("health/optimize-apply", Map.of("keys", List.of("mod:gvQqBUqZ", "mod:uXXizFIs"))));
            assertEquals("2 mods added", done.get("detail"));
            try (var files = Files.list(mods)) { assertEquals(2, files.count()); }
            // The undo info remembers which mods the optimizer added, by title, in the order they
            // were installed.
            assertEquals(List.of("Lithium", "FerriteCore"), Json.obj(Json.obj(page.post("health/undo-info", Map.of())).get("optimizer")).get("added"));
            // Undo removes exactly the two files it added, and the mods folder is empty again.
            assertEquals(2L, Json.obj(page.post("health/optimize-undo", Map.of())).get("removed"));
            try (var files = Files.list(mods)) { assertEquals(0, files.count()); }
        }
    }

    @Test
    void dependencyAndBreaksRangesDecideWhatIsAProblem() throws Exception {
        try (Page page = new Page()) {
            Path mods = profile(page, "Ranges");
            jar(mods, "lib.jar", "{\"id\":\"lib\",\"version\":\"1.5.0\"}");
            // a range not met, a range that cannot be read (counts as met), a Minecraft range met by 26.3
            jar(mods, "a.jar", "{\"id\":\"a\",\"version\":\"1\",\"depends\":{\"lib\":\">=2.0\",\"minecraft\":\"26.x\"}}");
            jar(mods, "b.jar", "{\"id\":\"b\",\"version\":\"1\",\"depends\":{\"lib\":\">=2.0 || 1.x\"}}");
            // breaks: outside the range, an empty list, and a range the Minecraft version hits
            jar(mods, "c.jar", "{\"id\":\"c\",\"version\":\"1\",\"breaks\":{\"lib\":\"<1.0\",\"a\":[],\"minecraft\":\">=26.3\"}}");
            // the any-version wildcard breaks every version; the loader is not checked while its version is unknown
            jar(mods, "d.jar", "{\"id\":\"d\",\"version\":\"1\",\"breaks\":{\"b\":\"*\"},\"depends\":{\"fabricloader\":\">=9\"}}");
            // Three problems remain: lib 1.5.0 misses ">=2.0", Minecraft 26.3 hits c's ">=26.3",
            // and "*" breaks b. b's unreadable range and d's loader dependency raise nothing.
            assertEquals(List.of("a 1 needs lib 2.0 or newer, but lib 1.5.0 is installed.",
                    "c 1 does not work with Minecraft 26.3.", "d 1 does not work with b 1."), texts(page));
        }
    }

    @Test
    void solverOffersOptionsAppliesOneAndUndoes() throws Exception {
        try (Page page = new Page()) {
            Path mods = profile(page, "Solve");
            jar(mods, "leaves.jar", "{\"id\":\"leaves\",\"name\":\"Leaves\",\"version\":\"2.0.0\",\"breaks\":{\"render\":\"<0.6.5\"}}");
            jar(mods, "render.jar", "{\"id\":\"render\",\"name\":\"Render\",\"version\":\"0.6.0\"}");
            var solved = Json.obj(page.post("health/solve", Map.of()));
            var problem = Json.obj(Json.arr(solved.get("problems")).get(0));
            // For Leaves breaking Render, the first option is to turn Leaves off, and fix-all
            // picks that same single step.
            var first = Json.obj(Json.arr(problem.get("options")).get(0));
            assertEquals("Turn off Leaves", first.get("label"));
            assertEquals(List.of("Turn off Leaves"), Json.obj(solved.get("fixAll")).get("labels"));
            // An option is chosen by the problem's key and the option's index in its list.
            var done = page.await(page.post("health/solve-apply", Map.of("problem", problem.get("key"), "option", 0)));
            assertEquals("done", done.get("state"), String.valueOf(done.get("detail")));
            assertEquals("Leaves turned off", done.get("detail"));
            // Turning a mod off renames its jar with a .disabled suffix, after which the check
            // finds no problems.
            assertTrue(Files.exists(mods.resolve("leaves.jar.disabled")));
            assertEquals(List.of(), texts(page));
            assertEquals(true, Json.obj(Json.obj(page.post("health/undo-info", Map.of())).get("conflicts")).get("available"));
            page.post("health/solve-undo", Map.of());
            assertTrue(Files.exists(mods.resolve("leaves.jar")));
            assertEquals(1, texts(page).size());
            // A key that matches no current problem is refused with 400.
            var stale = page.send("POST", "/api/health/solve-apply", Json.write(Map.of("problem", "nothing", "option", 0)));
            assertEquals(400, stale.statusCode());
            // A later action fails after Leaves was turned off: the receipt still lets undo turn it back on.
            var p = page.ui.profiles.get(page.ui.selected);
            // Builds the solver context directly for Minecraft 26.3, with no known loader version
            // and the running Java, so apply can be called with a hand-made list of steps.
            var ctx = ConflictSolver.context(p, mods.getParent(), new ModCheck.Env("26.3", null, ModCheck.Env.currentJava()), ConflictSolver.ONLINE);
            // This version id comes from another project's listing, so using it as a sodium
            // version makes the second step fail after the first step has already run.
            String lithium = Json.str(Json.obj(Json.arr(Json.parse(Modrinth.get("project/lithium/version"))).get(0)).get("id"));
            var failed = assertThrows(IllegalStateException.class, () -> ConflictSolver.apply(ctx, List.of(
                    Map.of("type", "disable", "file", "leaves.jar", "title", "Leaves"),
                    Map.of("type", "install", "project", "sodium", "version", lithium, "title", "Sodium"))));
            assertEquals("Sodium: that version does not fit 26.3", failed.getMessage());
            assertTrue(Files.exists(mods.resolve("leaves.jar.disabled")));
            page.post("health/solve-undo", Map.of());
            assertTrue(Files.exists(mods.resolve("leaves.jar")));
        }
    }

    @Test
    void solverRefusesAnOptionThatStartsANewConflict() throws Exception {
        try (Page page = new Page()) {
            Path mods = profile(page, "Refuse");
            jar(mods, "needy.jar", "{\"id\":\"needy\",\"name\":\"Needy\",\"version\":\"1\",\"depends\":{\"helperlib\":\"*\"}}");
            // The helperlib provider sits in a disabled jar, so turning it back on is the first
            // fix offered.
            jar(mods, "helper.jar.disabled", "{\"id\":\"helperlib\",\"name\":\"Helper\",\"version\":\"1\"}");
            assertEquals("Turn Helper back on", firstLabel(page));
            // turned back on, Helper would break Other: that option is no longer offered
            jar(mods, "helper.jar.disabled", "{\"id\":\"helperlib\",\"name\":\"Helper\",\"version\":\"1\",\"breaks\":{\"other\":\"*\"}}");
            jar(mods, "other.jar", "{\"id\":\"other\",\"name\":\"Other\",\"version\":\"1\"}");
            assertEquals("Turn off Needy", firstLabel(page));
        }
    }

    static Object firstLabel(Page page) throws Exception {
        var problem = Json.obj(Json.arr(Json.obj(page.post("health/solve", Map.of())).get("problems")).get(0));
        // Returns the label of the first option offered for the first problem that health/solve
        // reports.
        return Json.obj(Json.arr(problem.get("options")).get(0)).get("label");
    }

    @Test
    void optimizerUndoRestoresOptionsLeftAsItSetThem() throws Exception {
        try (Page page = new Page()) {
            // The instance folder is the parent of the mods folder; it is created so options.txt
            // can be written before any mod exists.
            Path dir = profile(page, "Options").getParent();
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("options.txt"), "fov:0.5\nparticles:0\n");
            var plan = Json.obj(page.post("health/optimize", Map.of()));
            var keys = Json.arr(plan.get("items")).stream().map(i -> Json.obj(i).get("key")).filter(k -> ((String) k).startsWith("opt:")).toList();
            // Only the two option settings the plan proposes for this file are offered: particles
            // at 0, and entityShadows, which is absent; fov is left alone.
            assertEquals(List.of("opt:entityShadows", "opt:particles"), keys);
            var done = page.await(page.post("health/optimize-apply", Map.of("keys", keys)));
            assertEquals("2 settings changed", done.get("detail"));
            // particles is changed in place, entityShadows is appended at the end, and the other
            // lines keep their order.
            assertEquals("fov:0.5\nparticles:1\nentityShadows:false\n", Files.readString(dir.resolve("options.txt")));
            // a value changed by hand since the apply is kept
            Files.writeString(dir.resolve("options.txt"), "fov:0.5\nparticles:2\nentityShadows:false\n");
            // Undo drops entityShadows, which is still as the optimizer set it, and reports one
            // option restored; the hand-edited particles value stays.
            assertEquals(1L, Json.obj(page.post("health/optimize-undo", Map.of())).get("options"));
            assertEquals("fov:0.5\nparticles:2\n", Files.readString(dir.resolve("options.txt")));
            // After the undo, no optimizer undo is available any more.
            assertEquals(false, Json.obj(Json.obj(page.post("health/undo-info", Map.of())).get("optimizer")).get("available"));
        }
    }
}
