/*
 * Drives the launcher's settings features, mostly by posting JSON to /api/ routes on a Page and
 * checking the decoded answers; a few tests call launcher classes directly with no page. The
 * helper error sends a body that must be refused with status 400 and returns the error text. The
 * helper ownProfile saves a user profile and creates its instance folder under the page's home, so
 * that file-based steps have a real directory to write into. Tests that read or write instance
 * files create such a profile first, and for feedback and crash sharing they also select it.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/** Skins, feedback, crash share and the settings page. Skins, sending and sharing need the stand-ins. */
class SettingsTest {
    /**
     * Posts body to /api/<route>, requires a 400 answer and returns the error field of the JSON
     * reply; the raw reply is the assertion message, so an unexpected status shows what the server
     * said.
     */
    static String error(Page page, String route, Object body) throws Exception {
        var r = page.send("POST", "/api/" + route, Json.write(body));
        assertEquals(400, r.statusCode(), r.body());
        return Json.str(Json.obj(Json.parse(r.body())).get("error"));
    }

    /**
     * Saves a new fabric 1.21.4 profile and returns the id the server assigns; the folder is
     * created by hand because saving alone is not relied on to make it, and the crash, space-saver
     * and servers.dat tests write into it.
     */
    static String ownProfile(Page page, String name) throws Exception {
        String id = Json.str(Json.obj(page.post("profiles/save", Map.of("name", name, "mc", "1.21.4", "loader", "fabric"))).get("id"));
        Files.createDirectories(page.home.resolve("instances").resolve(id));
        return id;
    }

    @Test
    void skinsByNameAndUuidWithArmModelAndNoSkinForAnUnknownPlayer() throws Exception {
        try (Page page = new Page()) {
            // The model comes back as the string slim or classic, and the skin itself comes back
            // as a PNG data URL.
            var slim = Json.obj(page.post("skins/get", Map.of("name", "WelmeAlex")));
            assertEquals("slim", slim.get("model"));
            assertTrue(Json.str(slim.get("png")).startsWith("data:image/png;base64,"));
            String uuid = page.ui.skins.uuid("WelmeSteve");
            // skins/fresh is given a UUID in its name field, so the route must accept either a
            // player name or a UUID.
            var classic = Json.obj(page.post("skins/fresh", Map.of("name", uuid)));
            assertEquals("classic", classic.get("model"));
            // An unknown player is answered with a JSON null rather than a 400, so post yields
            // null here.
            assertNull(page.post("skins/get", Map.of("name", "NoSuchPlayer42")));
        }
    }

    /** A 64px skin whose right arm is 3px (slim) or 4px (classic) wide on every face. */
    static byte[] skin(int armWidth) throws Exception {
        // Paints columns from x 40 on rows 20 to 31 in four faces of widths 4, armWidth, 4 and
        // armWidth; with 3 the run ends at x 53 (40+4+3+4+3 = 54 exclusive), leaving columns 54
        // and 55 transparent, while with 4 it fills up to x 55.
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int x = 40;
        // x is not reset between faces, so each face starts in the column after the previous one.
        for (int w : new int[] {4, armWidth, 4, armWidth}) {
            for (int i = 0; i < w; i++, x++) for (int y = 20; y < 32; y++) im.setRGB(x, y, 0xff336699);
        }
        var out = new ByteArrayOutputStream();
        // Encoded to PNG in memory because Skins.fromPng takes file bytes, not an image.
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    @Test
    void slimArmsAreToldByTheEmptyColumnBehindTheArm() throws Exception {
        // The 3px skin, whose columns 54 and 55 stay fully transparent, must read as slim; the 4px
        // skin fills them and must not.
        assertTrue(Skins.fromPng(skin(3)).slim());
        assertFalse(Skins.fromPng(skin(4)).slim());
        // Bytes that are not a PNG must not throw; they are expected to read as not slim.
        assertFalse(Skins.fromPng(new byte[] {1, 2, 3}).slim());
    }

    @Test
    void feedbackSendsWithTypesAndRefusesAShortTitle() throws Exception {
        try (Page page = new Page()) {
            // feedback/types must offer at least one type.
            assertFalse(Json.arr(Json.obj(page.post("feedback/types", Map.of())).get("types")).isEmpty());
            page.post("profiles/select", Map.of("id", ownProfile(page, "Reporting")));
            // An empty contact is accepted, and the sent field of the answer must be true.
            assertEquals(true, Json.obj(page.post("feedback/send", Map.of("type", "bug", "title", "Crash on start",
                    "body", "It stops.", "contact", ""))).get("sent"));
            // The title " ab " has 4 characters but is refused, so the 3-character minimum is
            // expected to count only after the surrounding spaces are trimmed (2 left).
            assertEquals("Please write a short title (at least 3 characters).",
                    error(page, "feedback/send", Map.of("type", "bug", "title", " ab ", "body", "x")));
        }
    }

    @Test
    void feedbackLimitsAreCheckedBeforeAnythingIsSent() {
        // No Page is opened here, so each limit must fail before anything is sent; each call
        // breaks exactly one limit by one character (151 over 150, 3801 over 3800, 201 for the
        // contact) while the others stay valid.
        String ok = "Title";
        assertEquals("The title is too long (at most 150 characters).", assertThrows(IllegalStateException.class,
                () -> Feedback.send("bug", "t".repeat(151), "", "", null)).getMessage());
        assertEquals("The description is too long (at most 3800 characters).", assertThrows(IllegalStateException.class,
                () -> Feedback.send("bug", ok, "b".repeat(3801), "", "short excerpt")).getMessage());
        assertEquals("The contact field is too long.", assertThrows(IllegalStateException.class,
                () -> Feedback.send("bug", ok, "", "c".repeat(201), null)).getMessage());
    }

    @Test
    void newestCrashReportIsSharedAndNoReportHasNothingToShare() throws Exception {
        try (Page page = new Page()) {
            String id = ownProfile(page, "Crashy");
            page.post("profiles/select", Map.of("id", id));
            // Before any crash-reports folder exists, sharing is refused with a hint to start the
            // game.
            assertEquals("There is nothing to share yet. Start the game first.", error(page, "crash/share", Map.of()));
            Path reports = Files.createDirectories(page.home.resolve("instances").resolve(id).resolve("crash-reports"));
            Files.writeString(reports.resolve("crash-old-client.txt"), "---- Minecraft Crash Report ----\nold");
            // The old report is backdated to 1000 ms after the epoch, so the report written next
            // is newer by modification time however quickly the two writes happen.
            Files.setLastModifiedTime(reports.resolve("crash-old-client.txt"), java.nio.file.attribute.FileTime.fromMillis(1000));
            Files.writeString(reports.resolve("crash-new-client.txt"), "---- Minecraft Crash Report ----\nnew one");
            // Only the scheme of the returned URL is checked; which of the two reports was sent is
            // not asserted.
            var shared = Json.obj(page.post("crash/share", Map.of()));
            assertTrue(Json.str(shared.get("url")).startsWith("https://"), shared.toString());
        }
    }

    @Test
    void aLongCrashReportIsCutToItsTailFromTheFirstWholeLine() throws Exception {
        Path dir = Files.createTempDirectory("crash");
        Path log = dir.resolve("big.txt");
        String tail = "\nlast line of the report\n";
        // The file is MAX_BYTES x's, then "partial\nwhole" and the 25-character tail, so it is 38
        // characters over the limit; a tail of the last MAX_BYTES characters begins 38 characters
        // into the x run, in the middle of the line that ends with "partial", so the result is
        // expected to start at "whole", the first whole line after the cut.
        Files.writeString(log, "x".repeat(CrashShare.MAX_BYTES) + "partial\nwhole" + tail);
        String read = CrashShare.read(log);
        assertEquals("whole" + tail, read.substring(read.length() - ("whole" + tail).length()));
        // Only the first 20 characters go into the failure message, to keep it short.
        assertTrue(read.startsWith("whole"), read.substring(0, 20));
        // One line longer than the limit has no whole line to start from; the result must still be
        // exactly MAX_BYTES characters, so the tail is kept rather than emptied.
        Files.writeString(log, "y".repeat(CrashShare.MAX_BYTES + 5));
        assertEquals(CrashShare.MAX_BYTES, CrashShare.read(log).length());
    }

    @Test
    void spaceSaverSettingsAndFreeSpaceNow() throws Exception {
        try (Page page = new Page()) {
            // Defaults are enabled with 3 days; the days compare as a Long because the JSON
            // decoder gives integers as Long.
            assertEquals(Map.of("enabled", true, "days", 3L), page.post("spacesaver/settings", Map.of()));
            // Asking for 90 days gives back 60, so the saved value is expected to be capped at 60.
            assertEquals(60L, Json.obj(page.post("spacesaver/save", Map.of("enabled", false, "days", 90))).get("days"));
            Path inst = page.home.resolve("instances").resolve(ownProfile(page, "Idle"));
            Files.createDirectories(inst.resolve("logs"));
            // "log " repeated 50 times is 200 bytes, which is the freed count asserted below.
            Files.writeString(inst.resolve("logs").resolve("latest.log"), "log ".repeat(50));
            Files.createDirectories(inst.resolve("saves").resolve("World"));
            Files.writeString(inst.resolve("saves").resolve("World").resolve("level.dat"), "world");
            // freed must equal exactly the 200 log bytes: the logs folder goes, while the 5-byte
            // world save is kept, as the next two lines check.
            assertEquals(200L, Json.obj(page.post("spacesaver/run", Map.of())).get("freed"));
            assertFalse(Files.exists(inst.resolve("logs")));
            assertTrue(Files.exists(inst.resolve("saves").resolve("World").resolve("level.dat")));
        }
    }

    @Test
    void onlyIdleProfilesNotBeingPlayedAreOffloadedByThemselves() throws Exception {
        try (Page page = new Page()) {
            Path old = page.home.resolve("instances").resolve(ownProfile(page, "Old"));
            Path recent = page.home.resolve("instances").resolve(ownProfile(page, "Recent"));
            Path playing = page.home.resolve("instances").resolve(ownProfile(page, "Playing"));
            // Ten days before now in milliseconds (86,400,000 per day), written as decimal text.
            String longAgo = String.valueOf(System.currentTimeMillis() - 10 * 86_400_000L);
            for (Path p : List.of(old, recent, playing)) {
                Files.createDirectories(p.resolve(".cache"));
                Files.writeString(p.resolve(".cache").resolve("c"), "cache");
                // Only recent gets the current time; old and playing both look ten days idle.
                Files.writeString(p.resolve(".last-played"), p == recent ? String.valueOf(System.currentTimeMillis()) : longAgo);
            }
            var ui = page.ui;
            String playingId = playing.getFileName().toString();
            // run is called directly with playing's id in the set of running profiles; 5 is the
            // byte length of "cache", so exactly one cache folder was freed: playing is excluded
            // by the set and recent is too new.
            assertEquals(5, ui.spaceSaver.run(ui.profiles.list(), Set.of(playingId), false));
            assertFalse(Files.exists(old.resolve(".cache")));
            assertTrue(Files.exists(recent.resolve(".cache")));
            assertTrue(Files.exists(playing.resolve(".cache")));
        }
    }

    @Test
    void restoreWritesOnlyIntoTheContentFolders() throws Exception {
        Path inst = Files.createTempDirectory("instance");
        Files.createDirectories(inst.resolve("mods"));
        Files.writeString(inst.resolve("mods").resolve("present.jar"), "kept");
        // An empty url can't be fetched: any entry that got past the path check would throw.
        List<Map<String, Object>> manifest = new java.util.ArrayList<>();
        // Each path tries a different way out: a parent directory, a parent hidden after mods/, a
        // folder other than mods, a hidden file name, a backslash separator, the content folder
        // itself, and a file already present; none may be written.
        for (String path : List.of("../evil.jar", "mods/../../evil.jar", "config/evil.jar", "mods/.evil.jar",
                "mods/..\\evil.jar", "mods", "mods/present.jar"))
            manifest.add(Map.of("path", path, "sha1", "00", "url", ""));
        // The manifest is stored under SpaceSaver.OFFLOADED inside the instance, where restore
        // reads it.
        Files.writeString(inst.resolve(SpaceSaver.OFFLOADED), Json.write(manifest));
        SpaceSaver.restore(inst, null);
        // The manifest is removed after restoring even though every entry was refused.
        assertFalse(Files.exists(inst.resolve(SpaceSaver.OFFLOADED)));
        assertFalse(Files.exists(inst.resolve("config")));
        // A file next to the instance folder is where both ../evil.jar and mods/../../evil.jar
        // would land.
        assertFalse(Files.exists(inst.getParent().resolve("evil.jar")));
        // present.jar must keep its contents even though the manifest lists it.
        assertEquals("kept", Files.readString(inst.resolve("mods").resolve("present.jar")));
    }

    static List<String> addresses(Path servers) {
        // Returns the ip of each servers.dat entry in file order, so lists can be compared by
        // order.
        return ServersDat.read(servers).stream().map(ServersDat.Entry::ip).toList();
    }

    @Test
    void sharedServerListIsAddedRenamedReorderedAndRemovedInEveryProfile() throws Exception {
        try (Page page = new Page()) {
            Path a = page.home.resolve("instances").resolve(ownProfile(page, "A")).resolve("servers.dat");
            Path b = page.home.resolve("instances").resolve(ownProfile(page, "B")).resolve("servers.dat");
            // Sync is switched on with servers included, so the sync routes below are expected to
            // change the servers.dat of both A and B.
            page.post("sync/save", Map.of("enabled", true, "keys", true, "game", true, "mod", true, "servers", true));
            // added lists the names of the profiles that received the entry, in profile order.
            assertEquals(List.of("A", "B"), Json.obj(page.post("sync/add", Map.of("name", "Home", "address", "play.example.net"))).get("added"));
            // An empty server name is accepted.
            page.post("sync/add", Map.of("name", "", "address", "other.example.net"));
            assertEquals("Enter a server address", error(page, "sync/add", Map.of("name", "x", "address", " ")));
            // Duplicates are found regardless of case: the upper-cased host counts as the server
            // already listed.
            assertEquals("This server is already in your list", error(page, "sync/add", Map.of("name", "x", "address", "PLAY.example.net")));
            // edit finds the entry by its old address and reports 2 changes, one per profile; B's
            // file must then show the new name.
            assertEquals(2L, Json.obj(page.post("sync/edit", Map.of("old", "play.example.net", "name", "Home 2", "address", "mc.example.net:25566"))).get("changed"));
            assertEquals("Home 2", ServersDat.read(b).get(0).name());
            // order gives the addresses from top to bottom, and both files must follow it.
            page.post("sync/order", Map.of("order", List.of("other.example.net", "mc.example.net:25566")));
            assertEquals(List.of("other.example.net", "mc.example.net:25566"), addresses(a));
            assertEquals(List.of("other.example.net", "mc.example.net:25566"), addresses(b));
            // removed counts 2, one per profile file.
            assertEquals(2L, Json.obj(page.post("sync/remove", Map.of("address", "other.example.net"))).get("removed"));
            // sync/servers returns the shared list as plain address strings.
            assertEquals(List.of("mc.example.net:25566"), page.post("sync/servers", Map.of()));
            assertEquals(List.of("mc.example.net:25566"), addresses(b));
        }
    }

    @Test
    void serversDatKeepsEverythingItDoesNotEdit() throws Exception {
        // Writes a servers.dat by hand in NBT form, holding tags the launcher never edits, so the
        // test can check that they survive.
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        // Root compound (tag 10) with an empty name; writeUTF's 2-byte length prefix matches the
        // NBT string form, so writeUTF writes the names and values.
        out.writeByte(10); out.writeUTF("");
        // A byte tag before the list, which must be kept untouched.
        out.writeByte(1); out.writeUTF("before"); out.writeByte(7);
        // List tag 9 named servers, holding 1 element of type 10 (compound).
        out.writeByte(9); out.writeUTF("servers"); out.writeByte(10); out.writeInt(1);
        // The one server compound also carries icon and acceptTextures, which editing name and ip
        // must not drop.
        out.writeByte(8); out.writeUTF("icon"); out.writeUTF("iVBORw0KGgo");
        out.writeByte(8); out.writeUTF("name"); out.writeUTF("Hub");
        out.writeByte(1); out.writeUTF("acceptTextures"); out.writeByte(1);
        out.writeByte(8); out.writeUTF("ip"); out.writeUTF("Hub.example.net");
        // End tag closing the server compound.
        out.writeByte(0);
        // An int tag after the list, then the end tag of the root.
        out.writeByte(3); out.writeUTF("after"); out.writeInt(42);
        out.writeByte(0);
        Path file = Files.createTempDirectory("servers").resolve("servers.dat");
        Files.write(file, bytes.toByteArray());
        // add returns the number of entries added: 1 for a new address.
        assertEquals(1, ServersDat.add(file, "New", "new.example.net"));
        // The same address in another case is a duplicate, so nothing is added.
        assertEquals(0, ServersDat.add(file, "Again", "NEW.example.net"));
        // Removing the entry just added must give back the original file byte for byte, which the
        // next line checks.
        assertEquals(1, ServersDat.remove(file, Set.of("new.example.net")));
        assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(file));
        // The stored ip starts with a capital letter and the lookup key does not, so edit must
        // match it regardless of case.
        assertEquals(1, ServersDat.edit(file, "hub.example.net", "Hub 2", "hub2.example.net"));
        var hub = ServersDat.read(file).get(0);
        assertEquals(List.of("Hub 2", "hub2.example.net"), List.of(hub.name(), hub.ip()));
        // raw holds the entry's own bytes; ISO-8859-1 maps each byte to one char, so tag names and
        // values can be searched as text.
        String raw = new String(hub.raw(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(raw.contains("iVBORw0KGgo") && raw.contains("acceptTextures"));
        String all = new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(all.contains("before") && all.contains("after"));
        // An order naming only the server already first changes nothing, so 0 is returned.
        assertEquals(0, ServersDat.order(file, List.of("hub2.example.net")));
    }

    @Test
    void gpuPreferenceIsUnavailableOffWindows() throws Exception {
        try (Page page = new Page()) {
            // Off Windows the state reads as not available with a preference of -1.
            var state = Json.obj(page.post("gpu/state", Map.of()));
            assertEquals(false, state.get("available"));
            assertEquals(-1L, state.get("preference"));
            // Setting a preference while it is unavailable answers with the same state rather than
            // an error.
            assertEquals(state, page.post("gpu/set", Map.of("on", true)));
        }
    }
}
