package com.welmebex.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The signed-in Microsoft accounts, in home/accounts.json, and which one is chosen. */
final class Accounts {
    final Path file;

    Accounts(Path home) { this.file = home.resolve("accounts.json"); }

    private Map<String, Object> read() throws Exception {
        return Files.isRegularFile(file) ? Json.obj(Json.parse(Files.readString(file))) : new LinkedHashMap<>();
    }

    synchronized List<MsAuth.Session> list() throws Exception {
        List<MsAuth.Session> out = new ArrayList<>();
        for (Object o : Json.arr(read().get("accounts"))) {
            Map<String, Object> m = Json.obj(o);
            out.add(new MsAuth.Session(Json.str(m.get("name"), ""), Json.str(m.get("uuid"), ""),
                    Json.str(m.get("mcToken"), ""), Json.str(m.get("refreshToken"), ""), Json.str(m.get("xuid"), "")));
        }
        return out;
    }

    /** The chosen account, or the first one when none is chosen; null when nobody is signed in. */
    synchronized MsAuth.Session selected() throws Exception {
        String uuid = Json.str(read().get("selected"), "");
        List<MsAuth.Session> all = list();
        return all.stream().filter(s -> s.uuid().equals(uuid)).findFirst().orElse(all.isEmpty() ? null : all.get(0));
    }

    /** Stores a sign-in (replacing the same player's older one) and chooses it. */
    synchronized void put(MsAuth.Session s) throws Exception {
        List<MsAuth.Session> all = list();
        all.removeIf(a -> a.uuid().equals(s.uuid()));
        all.add(s);
        write(all, s.uuid());
    }

    synchronized void select(String uuid) throws Exception {
        if (list().stream().noneMatch(s -> s.uuid().equals(uuid))) throw new IllegalArgumentException("No such account");
        write(list(), uuid);
    }

    synchronized void remove(String uuid) throws Exception {
        List<MsAuth.Session> all = list();
        all.removeIf(s -> s.uuid().equals(uuid));
        String chosen = Json.str(read().get("selected"), "");
        write(all, chosen.equals(uuid) ? "" : chosen);
    }

    private void write(List<MsAuth.Session> all, String selected) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (MsAuth.Session s : all) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", s.name()); m.put("uuid", s.uuid()); m.put("mcToken", s.mcToken());
            m.put("refreshToken", s.refreshToken()); m.put("xuid", s.xuid());
            rows.add(m);
        }
        Bootstrap.atomic(file, Json.write(Map.of("selected", selected, "accounts", rows)));
    }
}
