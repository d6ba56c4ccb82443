package com.welmebex.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds a profile to a live WelmeBex-List modpack. A sync diffs the profile's
 * installed mods against the list and only touches what changed.
 */
final class PackSync {
    static final String PREFIX = "welmebex-list:";

    private static volatile List<Object> packs = List.of();
    private static volatile long fetched;

    static boolean managed(Profiles.Profile p) {
        return p.pack() != null && p.pack().startsWith(PREFIX);
    }

    /** Refetches the pack list at most once a minute, so this may block on the network. */
    static Map<String, Object> pack(String id) {
        // A failed fetch leaves fetched unchanged, so the next call retries at once and keeps
        // serving the last good list in the meantime.
        if (System.currentTimeMillis() - fetched > 60_000) {
            try {
                packs = Json.arr(Json.obj(Json.parse(Net.get(Queue.BASE + "/api/client/modpacks"))).get("packs"));
                fetched = System.currentTimeMillis();
            } catch (Exception ignored) {
            }
        }
        for (Object o : packs) {
            Map<String, Object> m = Json.obj(o);
            // Only entries whose source is "list" match, so an id from another source is never
            // bound.
            if (id.equals(m.get("id")) && "list".equals(m.get("source"))) return m;
        }
        return null;
    }

    static Map<String, Object> state(Path dir) {
        try {
            return Json.obj(Json.parse(Files.readString(dir.resolve(".pack.json"))));
        } catch (Exception e) {
            // A missing or unreadable state file reads as empty, and the next sync then reinstalls
            // everything.
            return Map.of();
        }
    }

    static boolean outdated(Profiles.Profile p, Path dir) {
        if (!managed(p)) return false;
        Map<String, Object> d = pack(p.pack().substring(PREFIX.length()));
        return d != null && !Json.str(d.get("version"), "").equals(Json.str(state(dir).get("version"), ""));
    }

    /**
     * Reconcile the installed mods with the list. Returns the profile (adopting the
     * pack's MC/loader baseline when those changed).
     */
    static Profiles.Profile sync(Profiles.Profile p, Path dir, Map<String, Object> d, Task t) throws Exception {
        String version = Json.str(d.get("version"), "");
        Map<String, Object> st = state(dir);
        // Skip only when the version is unchanged and the mods folder still exists; a deleted
        // folder forces a full resync.
        if (version.equals(Json.str(st.get("version"), "")) && Files.isDirectory(dir.resolve("mods"))) return p;

        Set<String> oldProjects = new LinkedHashSet<>();
        for (Object o : Json.arr(st.get("projects"))) if (o instanceof String s) oldProjects.add(s);
        Map<String, String> oldPinned = new LinkedHashMap<>();
        for (Object o : Json.arr(st.get("pinned"))) {
            Map<String, Object> m = Json.obj(o);
            oldPinned.put(Json.str(m.get("project"), ""), Json.str(m.get("version"), ""));
        }

        List<Object> mods = Json.arr(d.get("mods"));
        Set<String> next = new LinkedHashSet<>();
        for (Object o : mods) next.add(Json.str(Json.obj(o).get("project"), ""));

        Files.createDirectories(dir.resolve("mods"));

        // Removals: only projects this pack manages (user's own mods are untouched).
        for (String project : oldProjects) {
            // Projects that were never recorded in the old state are never removed, so mods the
            // user added stay in place.
            if (!next.contains(project)) {
                if (t != null) t.step("Removing " + project, -1);
                Content.list(dir, p.mc(), "fabric", false); // rescan the mods folder before removing
                Content.removeProject(dir, "mods", project);
            }
        }

        // Installs/updates. `installed` is shared by every install of this sync.
        Set<String> installed = new HashSet<>();
        int i = 0;
        List<Object> newPinned = new ArrayList<>();
        for (Object o : mods) {
            Map<String, Object> m = Json.obj(o);
            String project = Json.str(m.get("project"), "");
            String want = Json.str(m.get("version"), "");
            if (t != null) t.step("Installing " + Json.str(m.get("title"), project),
                (double) i++ / Math.max(1, mods.size()) * 0.9);
            boolean present = Content.hasProject(dir, "mods", project);
            // A mod is reinstalled when its pin changed; an unpinned mod is only installed when it
            // is missing.
            boolean changed = !want.isBlank() && !want.equals(oldPinned.get(project));
            if (!present || changed) {
                try {
                    Modrinth.install(project, want.isBlank() ? null : want, p, dir, installed, null);
                } catch (Exception e) {
                    // A failing mod is logged and skipped; the rest of the pack still installs. Its pin
                    // is not recorded, so the next sync tries it again.
                    MsAuth.log("Pack " + p.name() + ": " + project + " skipped: " + e.getMessage());
                    continue;
                }
            }
            if (!want.isBlank()) newPinned.add(Map.of("project", project, "version", want));
        }

        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("pack", Json.str(d.get("id"), ""));
        manifest.put("version", version);
        manifest.put("projects", new ArrayList<>(next));
        manifest.put("pinned", newPinned);
        // The state is written even when some mods were skipped, so those mods are retried only if
        // missing or when the pack version changes.
        Bootstrap.atomic(dir.resolve(".pack.json"), Json.write(manifest));

        // Adopt the pack's baseline.
        String newLoaderVersion = Json.str(d.get("loader_version"), "");
        // Loader version falls back to an empty string, not the profile's value, so a pack without
        // loader_version clears it.
        String newMc = Json.str(d.get("mc"), p.mc());
        if (!newMc.equals(p.mc()) || !newLoaderVersion.equals(p.loaderVersion())) {
            p = new Profiles.Profile(p.id(), p.name(), newMc, p.loader(), newLoaderVersion,
                p.mods(), p.memory(), p.icon(), p.pack(), p.created());
        }
        return p;
    }
}
