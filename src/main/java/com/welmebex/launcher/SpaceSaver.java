package com.welmebex.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Space saver: frees disk space from idle profiles by deleting caches and mods that can be
 *  restored, and removes shared runtimes no kept profile uses. Worlds, configs and screenshots
 *  are never touched. */
final class SpaceSaver {
    /**
     * Its existence marks a profile as offloaded; it lists what restore() must bring back.
     */
    static final String OFFLOADED = ".offloaded.json";

    /** Pure caches inside an instance, safe to regenerate. Deliberately NOT here: saves, configs,
     *  options.txt, screenshots, resourcepacks/shaderpacks, user-added jars. */
    static final List<String> CACHES = List.of(
        "logs", "crash-reports", ".cache", ".fabric", "debug", ".mixin.out",
        "downloads", "cache", ".aot");

    final Path home;

    SpaceSaver(Path home) { this.home = home; }

    Path settingsFile() { return home.resolve("space-saver.json"); }

    /** Defaults: on, 3 days idle. */
    Map<String, Object> settings() {
        Map<String, Object> s = new LinkedHashMap<>(Map.of("enabled", true, "days", 3L));
        // Stored keys override the defaults; an unreadable or missing file leaves the defaults.
        try { s.putAll(Json.obj(Json.parse(Files.readString(settingsFile())))); } catch (Exception ignored) {}
        return s;
    }

    void save(boolean enabled, long days) throws Exception {
        // days is clamped to 1-60; for example 0 is stored as 1 and 90 as 60.
        Bootstrap.atomic(settingsFile(), Json.write(Map.of("enabled", enabled,
            "days", Math.max(1, Math.min(60, days)))));
    }

    /** Time of the last launch in epoch millis. Reads `.last-played`, falls back to the folder's
     *  mtime, then to now. */
    static long lastPlayed(Path profile) {
        // Any read or parse failure falls through to the folder mtime.
        try { return Long.parseLong(Files.readString(profile.resolve(".last-played")).trim()); }
        catch (Exception e) {
            try { return Files.getLastModifiedTime(profile).toMillis(); }
            catch (Exception e2) { return System.currentTimeMillis(); }
        }
    }

    static boolean offloaded(Path profile) { return Files.exists(profile.resolve(OFFLOADED)); }

    static long size(Path dir) {
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            // Files that vanish or cannot be sized count as 0; a failed walk gives 0.
            return s.filter(Files::isRegularFile).mapToLong(p -> { try { return Files.size(p); } catch (IOException e) { return 0; }})
                .sum();
        } catch (IOException e) { return 0; }
    }

    /** Offload caches and restorable mods for every profile that needs it. Returns bytes freed.
     *  @param running profile ids that must not be touched.
     *  @param forced  clean every profile now, ignoring the idle threshold. */
    long run(List<Profiles.Profile> profiles, Set<String> running, boolean forced) {
        long days = Json.num(settings().get("days"));
        // For example days = 3 puts the cutoff 259,200,000 ms before now.
        long cutoff = System.currentTimeMillis() - Math.max(1, days) * 86_400_000;
        long freed = 0;
        Set<String> keptMc = new HashSet<>(); // Minecraft versions of profiles left in place
        for (Profiles.Profile p : profiles) {
            Path dir = home.resolve("instances").resolve(p.id());
            if (!Files.isDirectory(dir)) continue;
            boolean idle = forced || lastPlayed(dir) < cutoff;
            // Only the kept profiles' versions protect shared runtimes below.
            if (running.contains(p.id()) || !idle) { keptMc.add(p.mc()); continue; }
            // One profile's failure is logged and does not stop the others.
            try { freed += offload(p, dir); } catch (Exception e) {
                MsAuth.log("Space saver skipped " + p.name() + ": " + e.getMessage());
            }
        }
        // Shared runtimes go only when no kept profile uses their version (and, unless forced,
        // when they have not been modified since the cutoff).
        for (String sub : List.of("versions", "natives")) {
            try (Stream<Path> s = Files.list(home.resolve("data").resolve(sub))) {
                for (Path d : s.toList()) {
                    String n = d.getFileName().toString();
                    // The version may appear as the whole name, a prefix, an infix or a suffix
                    // (e.g. fabric-loader-0.16.10-1.21.1).
                    if (keptMc.stream().anyMatch(mc -> n.equals(mc) || n.startsWith(mc + "-")
                            || n.contains("-" + mc + "-") || n.endsWith("-" + mc))
                        || !forced && lastModified(d) > cutoff) continue;
                    // Size is taken before deletion; a partial delete still counts the full size.
                    long sz = size(d);
                    deleteTree(d);
                    freed += sz;
                }
            } catch (IOException ignored) {}
        }
        return freed;
    }

    static long lastModified(Path dir) {
        try { return Files.getLastModifiedTime(dir).toMillis(); }
        catch (IOException e) { return 0; }
    }

    /** Delete one profile's pure caches and the mods that can be restored later, recording the
     *  mods in the offload manifest. Returns bytes freed. Everything else is untouched. */
    long offload(Profiles.Profile p, Path dir) throws Exception {
        long freed = 0;
        for (String c : CACHES) {
            Path target = dir.resolve(c);
            long sz = size(target);
            if (sz > 0) { deleteTree(target); freed += sz; }
        }
        // Restorable mods leave disk and get a manifest entry so restore() can bring them back.
        List<Map<String, Object>> manifest = new ArrayList<>();
        Path manifestFile = dir.resolve(OFFLOADED);
        if (Files.exists(manifestFile))
            for (Object o : Json.arr(Json.parse(Files.readString(manifestFile)))) manifest.add(Json.obj(o));

        String loader = "legacy-fabric".equals(p.loader()) ? "legacy-fabric" : "fabric";
        try {
            for (var row : Content.list(dir, p.mc(), loader, false)) {
                String kind = Json.str(row.get("dir")), file = Json.str(row.get("file")), sha1 = Json.str(row.get("sha1"));
                // Rows without a dir, file or sha1 cannot be restored and stay on disk.
                if (kind == null || file == null || sha1 == null) continue;
                Path jar = dir.resolve(kind).resolve(file);
                String url = Content.downloadUrl(sha1);
                // The WelmeBex mod has no download URL, but its jar ships inside the launcher,
                // which can restore it.
                String bundledName = null;
                if (url == null && Ui.hasModId(jar, "welmebex")) bundledName = file.replace(".disabled", "");
                // A jar is kept when there is no download URL and no bundled copy to restore from.
                if (url == null && (bundledName == null || Ui.class.getResource("/bundled/" + bundledName) == null)) continue;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("path", kind + "/" + file);
                entry.put("sha1", sha1);
                if (url != null) entry.put("url", url); else entry.put("bundled", bundledName);
                long sz = Files.size(jar);
                entry.put("size", sz);
                manifest.add(entry);
                // The jar is deleted only after its entry is added, and the manifest is written even
                // when a later jar fails, so every deleted jar can be restored.
                Files.delete(jar);
                freed += sz;
            }
        } finally {
            // An empty manifest is never written, so a profile with no restorable mods is not marked
            // offloaded.
            if (!manifest.isEmpty()) Bootstrap.atomic(manifestFile, Json.write(manifest));
        }
        return freed;
    }

    /** Bring back everything offloaded from a profile, downloads verified by SHA-1. Paths are
     *  validated against the fixed content dirs. No-op when nothing is offloaded. */
    static void restore(Path dir, Task task) throws Exception {
        Path manifestFile = dir.resolve(OFFLOADED);
        if (!Files.exists(manifestFile)) return;
        List<?> entries = Json.arr(Json.parse(Files.readString(manifestFile)));
        int i = 0;
        for (Object o : entries) {
            Map<?, ?> entry = Json.obj(o);
            String rel = Json.str(entry.get("path"), "");
            String[] parts = rel.split("/");
            // The manifest lives in the instance, so writes are kept inside a content directory.
            if (parts.length != 2 || !Content.DIRS.contains(parts[0])
                    || parts[1].startsWith(".") || parts[1].contains("\\")) continue;
            Path dest = dir.resolve(parts[0]).resolve(parts[1]);
            // Restoring spans 0 to 0.3 of the task's progress; for example entry 5 of 10 reports
            // 0.15.
            if (task != null) task.step("Restoring " + parts[1], 0.3 * i++ / entries.size());
            // Files already present are not downloaded again.
            if (Files.exists(dest)) continue;
            String bundled = Json.str(entry.get("bundled"));
            if (bundled != null) {
                // The freshest of the bundle and the feed cache, as it was installed; a missing jar
                // is skipped silently.
                byte[] jar = ModFeed.jar(bundled);
                if (jar != null) { Files.createDirectories(dest.getParent()); Files.write(dest, jar); }
            } else Net.file(Json.str(entry.get("url")), dest, "SHA-1", Json.str(entry.get("sha1")));
        }
        // Deleted only after every entry succeeds; a failed download throws and keeps the manifest
        // for a retry.
        Files.delete(manifestFile);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parent directories.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(f);
        }
    }
}
