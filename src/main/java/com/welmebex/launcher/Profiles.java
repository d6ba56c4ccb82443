package com.welmebex.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The launcher's profiles: the built-in ones first, then the user's own, stored in home/profiles.json. */
final class Profiles {
    /** The mods a new Fabric profile starts with. */
    static final List<String> BASE_MODS = List.of("fabric-api");
    static final List<String> LOADERS = List.of("vanilla", "fabric", "legacy-fabric");

    /** Memory is in MB; pack is "welmebex-list:<id>" for a profile bound to a WelmeBex-List pack, else "". */
    record Profile(String id, String name, String mc, String loader, String loaderVersion,
                   List<String> mods, int memory, String icon, String pack, long created) {
        /** Every loader that runs Fabric mods, including legacy Fabric and Quilt. */
        boolean fabric() { return loader.contains("fabric") || "quilt".equals(loader); }

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id); m.put("name", name); m.put("mc", mc); m.put("loader", loader);
            m.put("loaderVersion", loaderVersion); m.put("mods", mods); m.put("memory", memory);
            m.put("icon", icon); m.put("pack", pack); m.put("created", created);
            m.put("builtin", builtin(id));
            return m;
        }

        static Profile of(Map<String, Object> m) {
            List<String> mods = new ArrayList<>();
            for (Object o : Json.arr(m.get("mods"))) mods.add(String.valueOf(o));
            return new Profile(Json.str(m.get("id")), Json.str(m.get("name"), ""), Json.str(m.get("mc"), ""),
                    Json.str(m.get("loader"), "vanilla"), Json.str(m.get("loaderVersion"), ""), mods,
                    (int) Json.num(m.get("memory")), Json.str(m.get("icon"), ""), Json.str(m.get("pack"), ""),
                    Json.num(m.get("created")));
        }
    }

    /** The built-in profiles: a Fabric one for each version the default pack knows, and legacy 1.8.9. */
    static final List<Profile> BUILTIN = builtinProfiles();

    private static List<Profile> builtinProfiles() {
        List<Profile> out = new ArrayList<>();
        for (String mc : List.of("26.4", "26.3", "26.2", "26.1.2")) {
            out.add(new Profile("welmebex-" + mc, "WelmeBex " + mc, mc, "fabric", "", BASE_MODS, 4096, "", "", 0));
        }
        out.add(new Profile("welmebex-legacy-1.8.9", "WelmeBex Legacy 1.8.9", "1.8.9", "legacy-fabric", "",
                BASE_MODS, 2048, "", "", 0));
        return List.copyOf(out);
    }

    static boolean builtin(String id) {
        return BUILTIN.stream().anyMatch(p -> p.id().equals(id));
    }

    final Path file;

    Profiles(Path home) { this.file = home.resolve("profiles.json"); }

    /** Built-in profiles first (as the user last edited them), then the user's own in creation order. */
    synchronized List<Profile> list() {
        Map<String, Profile> stored = new LinkedHashMap<>();
        try {
            if (Files.isRegularFile(file))
                for (Object o : Json.arr(Json.parse(Files.readString(file)))) {
                    Profile p = Profile.of(Json.obj(o));
                    if (p.id() != null) stored.put(p.id(), p);
                }
        } catch (Exception e) {
            MsAuth.log("Profiles unreadable, using the built-in ones: " + e.getMessage());
        }
        List<Profile> out = new ArrayList<>();
        for (Profile b : BUILTIN) out.add(stored.getOrDefault(b.id(), b));
        for (Profile p : stored.values()) if (!builtin(p.id())) out.add(p);
        return out;
    }

    synchronized Profile get(String id) {
        for (Profile p : list()) if (p.id().equals(id)) return p;
        throw new IllegalArgumentException("No such profile: " + id);
    }

    /** Creates a profile when its id is new, otherwise replaces the stored one. */
    synchronized Profile save(Profile p) throws Exception {
        if (p.name().isBlank()) throw new IllegalArgumentException("A profile needs a name");
        if (p.mc().isBlank()) throw new IllegalArgumentException("A profile needs a Minecraft version");
        if (!LOADERS.contains(p.loader())) throw new IllegalArgumentException("Unknown loader: " + p.loader());
        List<Profile> all = list();
        boolean replaced = false;
        for (int k = 0; k < all.size(); k++)
            if (all.get(k).id().equals(p.id())) { all.set(k, p); replaced = true; }
        if (!replaced) all.add(p);
        write(all);
        return p;
    }

    synchronized void delete(String id) throws Exception {
        if (builtin(id)) throw new IllegalArgumentException("Built-in profiles can't be deleted");
        List<Profile> all = list();
        if (!all.removeIf(p -> p.id().equals(id))) throw new IllegalArgumentException("No such profile: " + id);
        write(all);
    }

    /** A new id for a profile the user creates. */
    static String newId() { return UUID.randomUUID().toString(); }

    private void write(List<Profile> all) throws Exception {
        Bootstrap.atomic(file, Json.write(all.stream().map(Profile::toMap).toList()));
    }
}
