// Stands in for the WelmeBex service at launcher.example: /api/report/types and /api/report (Feedback),
// /api/social/<friends|clan|chat|poll|presence> with the auth token checked (Social), /api/client/modpacks
// (PackSync, DefaultPack; packs from stubs/catalog.json) and /skin/<name|uuid> (Skins' fallback).
// Social state lives in memory. Tokens come from TOKENS, filled through addToken by the stand-in that
// hands them out (WelmeBex verification).

import com.sun.net.httpserver.HttpExchange;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class Service {
    static final List<Object> TYPES = List.of(Stubs.map("key", "bug", "label", "Bug"), Stubs.map("key", "suggestion", "label", "Suggestion"),
        Stubs.map("key", "feature", "label", "Feature request"), Stubs.map("key", "crash", "label", "Crash"));
    static final List<Map<String, Object>> REPORTS = new CopyOnWriteArrayList<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** Lets another stand-in (the verification flow) register a social auth token for a player name. */
    static void addToken(String token, String player) { TOKENS.put(token, player); }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (Verify.handle(ex)) return;
        if (path.equals("/api/report/types")) Stubs.json(ex, 200, Stubs.map("types", TYPES));
        else if (path.equals("/api/report") && ex.getRequestMethod().equals("POST")) report(ex);
        else if (path.startsWith("/api/social/") && ex.getRequestMethod().equals("POST")) social(ex, path.substring("/api/social/".length()));
        else if (path.equals("/api/client/modpacks")) Stubs.json(ex, 200, Stubs.map("packs", packs()));
        else if (path.startsWith("/skin/")) {
            Sessions.Player p = Sessions.player(path.substring(6));
            if (p == null) Stubs.json(ex, 404, Stubs.map("error", "No skin"));
            else Stubs.send(ex, 200, "image/png", p.skin());
        } else Stubs.json(ex, 404, Stubs.map("error", "Not found"));
    }

    static void report(HttpExchange ex) throws Exception {
        Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
        String type = Stubs.Json.str(b.get("type"), ""), title = Stubs.Json.str(b.get("title"), "");
        long hourAgo = System.currentTimeMillis() - 3600_000;
        if (REPORTS.stream().filter(r -> (Long) r.get("at") > hourAgo).count() >= 20) { Stubs.json(ex, 429, Stubs.map("error", "Too many reports")); return; }
        if (TYPES.stream().noneMatch(t -> Stubs.Json.obj(t).get("key").equals(type))) { Stubs.json(ex, 400, Stubs.map("error", "Unknown report type.")); return; }
        if (title.strip().length() < 3) { Stubs.json(ex, 400, Stubs.map("error", "The title is too short.")); return; }
        if (!Stubs.Json.str(b.get("website"), "").isEmpty()) { Stubs.json(ex, 400, Stubs.map("error", "Report refused.")); return; }
        Map<String, Object> r = new LinkedHashMap<>(b);
        r.put("at", System.currentTimeMillis());
        REPORTS.add(r);
        System.out.println("[launcher.example] report #" + REPORTS.size() + " (" + type + "): " + title);
        Stubs.json(ex, 201, Stubs.map("ok", true, "id", (long) REPORTS.size()));
    }

    /** The catalog's pack lists; a pinned version number is given as that build's Modrinth version id. */
    static List<Object> packs() throws Exception {
        Map<String, Object> catalog = Stubs.Json.obj(Stubs.Json.parse(Files.readString(Stubs.dir.resolve("catalog.json"))));
        List<Object> out = new ArrayList<>();
        for (Object o : Stubs.Json.arr(catalog.get("packs"))) {
            Map<String, Object> pack = new LinkedHashMap<>(Stubs.Json.obj(o));
            List<Object> mods = new ArrayList<>();
            for (Object mo : Stubs.Json.arr(pack.get("mods"))) {
                Map<String, Object> m = Stubs.Json.obj(mo);
                // A pack may name a project by id or by slug, as the launcher's own lists do.
                Map<String, Object> known = Modrinth.project((String) m.get("project"));
                String project = (String) m.get("project"), number = Stubs.Json.str(m.get("version"), "");
                String vid = number.isEmpty() ? "" : Modrinth.versionId((String) known.get("id"), number);
                if (!vid.isEmpty() && !Modrinth.BY_ID.containsKey(vid)) throw new IllegalStateException("catalog pack pins unknown " + project + " " + number);
                mods.add(Stubs.map("project", project, "version", vid, "title", Stubs.Json.str(m.get("title"), (String) known.get("title"))));
            }
            pack.put("mods", mods);
            out.add(pack);
        }
        return out;
    }

    // ---- social: friends, clans, chat, poll, presence ----

    static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    record Clan(String tag, String[] name, String[] color, Map<String, String> members, Set<String> invites, Set<String> allies, Set<String> enemies) {}

    /** FRIENDS.get(a).get(b): "friend", "outgoing" (a asked b) or "incoming" (b asked a). */
    static final Map<String, Map<String, String>> FRIENDS = new LinkedHashMap<>();
    static final Map<String, Clan> CLANS = new LinkedHashMap<>();
    static final Map<String, List<Object>> INBOX = new LinkedHashMap<>();
    static final Set<String> ONLINE = new LinkedHashSet<>();
    static long messages;

    static synchronized void social(HttpExchange ex, String ep) throws Exception {
        Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
        String me = TOKENS.get(Stubs.Json.str(b.get("auth_token"), ""));
        if (me == null) { Stubs.json(ex, 401, Stubs.map("error", "Invalid or expired token")); return; }
        String action = Stubs.Json.str(b.get("action"), ""), player = Stubs.Json.str(b.get("player"), "");
        try {
            if (ep.equals("presence")) {
                if (action.equals("offline")) ONLINE.remove(me); else ONLINE.add(me);
                Stubs.json(ex, 200, Stubs.map("ok", true));
                return;
            }
            ONLINE.add(me);
            Object answer = switch (ep) {
                case "friends" -> friends(me, action, player);
                case "clan" -> clan(me, action, player, b);
                case "chat" -> chat(me, action, player, Stubs.Json.str(b.get("message"), ""));
                case "poll" -> poll(me, Stubs.Json.str(b.get("friends_hash"), ""));
                default -> throw new Refused(404, "Unknown endpoint");
            };
            Stubs.json(ex, 200, answer);
        } catch (Refused r) {
            Stubs.json(ex, r.status, Stubs.map("error", r.getMessage()));
        }
    }

    /** A player the service knows: a known Minecraft player or anyone holding a token. */
    static String known(String name) throws Refused {
        for (String n : TOKENS.values()) if (n.equalsIgnoreCase(name)) return n;
        Sessions.Player p = Sessions.player(name);
        if (p == null || name.isBlank()) throw new Refused(404, "Player not found");
        return p.name();
    }

    static Map<String, String> rel(String a) { return FRIENDS.computeIfAbsent(a, k -> new LinkedHashMap<>()); }

    static List<Object> friendList(String me) {
        List<Object> out = new ArrayList<>();
        rel(me).forEach((n, d) -> out.add(Stubs.map("name", n, "direction", d, "online", ONLINE.contains(n))));
        return out;
    }

    static Object friends(String me, String action, String player) throws Refused {
        if (action.equals("list") || action.equals("status")) return Stubs.map("friends", friendList(me));
        String other = known(player);
        if (other.equals(me)) throw new Refused(400, "You can't add yourself");
        String d = rel(me).get(other);
        switch (action) {
            case "add" -> {
                if ("friend".equals(d)) throw new Refused(409, "You are already friends");
                if ("incoming".equals(d)) { rel(me).put(other, "friend"); rel(other).put(me, "friend"); }
                else { rel(me).put(other, "outgoing"); rel(other).put(me, "incoming"); }
            }
            case "accept" -> {
                if (!"incoming".equals(d)) throw new Refused(404, "No friend request from " + other);
                rel(me).put(other, "friend"); rel(other).put(me, "friend");
            }
            case "deny", "remove" -> {
                if (d == null || action.equals("deny") && !d.equals("incoming")) throw new Refused(404, "Nothing to " + action);
                rel(me).remove(other); rel(other).remove(me);
            }
            default -> throw new Refused(400, "Unknown action");
        }
        return Stubs.map("ok", true, "friends", friendList(me));
    }

    static Clan clanOf(String name) {
        for (Clan c : CLANS.values()) if (c.members().containsKey(name)) return c;
        return null;
    }

    static Map<String, Object> view(Clan c) {
        List<Object> members = new ArrayList<>();
        c.members().forEach((n, r) -> members.add(Stubs.map("name", n, "role", r, "online", ONLINE.contains(n))));
        return Stubs.map("tag", c.tag(), "name", c.name()[0], "color", c.color()[0], "members", members,
            "allies", new ArrayList<>(c.allies()), "enemies", new ArrayList<>(c.enemies()));
    }

    static List<Object> invitesOf(String me) {
        List<Object> out = new ArrayList<>();
        for (Clan c : CLANS.values()) if (c.invites().contains(me)) out.add(Stubs.map("tag", c.tag(), "name", c.name()[0]));
        return out;
    }

    static Object clan(String me, String action, String player, Map<String, Object> b) throws Refused {
        Clan mine = clanOf(me);
        String tag = Stubs.Json.str(b.get("tag"), "").toUpperCase();
        switch (action) {
            case "status" -> { return Stubs.map("clan", mine == null ? null : view(mine), "role", mine == null ? null : mine.members().get(me), "pending_invites", invitesOf(me)); }
            case "pending_invites" -> { return Stubs.map("pending_invites", invitesOf(me)); }
            case "info" -> {
                Clan c = tag.isEmpty() ? mine : CLANS.get(tag);
                if (c == null) throw new Refused(404, "Clan not found");
                return Stubs.map("clan", view(c));
            }
            case "create" -> {
                if (mine != null) throw new Refused(400, "You are already in a clan");
                if (!tag.matches("[A-Z0-9]{2,5}")) throw new Refused(400, "The tag must be 2 to 5 letters or digits");
                if (CLANS.containsKey(tag)) throw new Refused(409, "That tag is taken");
                Map<String, String> members = new LinkedHashMap<>();
                members.put(me, "owner");
                Clan c = new Clan(tag, new String[] {Stubs.Json.str(b.get("name"), tag)}, new String[] {"#55ffff"}, members, new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
                CLANS.put(tag, c);
                return Stubs.map("ok", true, "clan", view(c));
            }
            case "accept", "decline" -> {
                Clan c = CLANS.get(tag);
                if (c == null || !c.invites().remove(me)) throw new Refused(404, "No invite from " + tag);
                if (action.equals("accept")) {
                    if (mine != null) throw new Refused(400, "You are already in a clan");
                    c.members().put(me, "member");
                }
                return Stubs.map("ok", true);
            }
        }
        if (mine == null) throw new Refused(400, "You are not in a clan");
        String role = mine.members().get(me);
        boolean lead = role.equals("owner") || role.equals("officer");
        switch (action) {
            case "members" -> { return Stubs.map("members", view(mine).get("members")); }
            case "relations" -> { return Stubs.map("allies", new ArrayList<>(mine.allies()), "enemies", new ArrayList<>(mine.enemies())); }
            case "leave" -> {
                if (role.equals("owner") && mine.members().size() > 1) throw new Refused(400, "Transfer the clan before leaving");
                mine.members().remove(me);
                if (mine.members().isEmpty()) CLANS.remove(mine.tag());
                return Stubs.map("ok", true);
            }
            case "color" -> {
                if (!lead) throw new Refused(403, "Only the clan's leaders can do that");
                String color = Stubs.Json.str(b.get("color"), "");
                if (!color.matches("#[0-9a-fA-F]{6}")) throw new Refused(400, "Colors look like #55ffff");
                mine.color()[0] = color;
                return Stubs.map("ok", true, "clan", view(mine));
            }
            case "ally_add", "ally_remove", "enemy_add", "enemy_remove" -> {
                if (!lead) throw new Refused(403, "Only the clan's leaders can do that");
                if (!CLANS.containsKey(tag) || tag.equals(mine.tag())) throw new Refused(404, "Clan not found");
                Set<String> set = action.startsWith("ally") ? mine.allies() : mine.enemies();
                if (action.endsWith("add")) { set.add(tag); (action.startsWith("ally") ? mine.enemies() : mine.allies()).remove(tag); }
                else set.remove(tag);
                return Stubs.map("ok", true, "allies", new ArrayList<>(mine.allies()), "enemies", new ArrayList<>(mine.enemies()));
            }
        }
        String other = known(player);
        String otherRole = mine.members().get(other);
        switch (action) {
            case "invite" -> {
                if (!lead) throw new Refused(403, "Only the clan's leaders can do that");
                if (otherRole != null || clanOf(other) != null) throw new Refused(409, other + " is already in a clan");
                mine.invites().add(other);
            }
            case "kick" -> {
                if (!lead || otherRole == null || otherRole.equals("owner") || role.equals("officer") && otherRole.equals("officer")) throw new Refused(403, "You can't kick " + other);
                mine.members().remove(other);
            }
            case "promote", "demote" -> {
                if (!role.equals("owner") || otherRole == null || otherRole.equals("owner")) throw new Refused(403, "Only the owner can change roles");
                mine.members().put(other, action.equals("promote") ? "officer" : "member");
            }
            case "transfer" -> {
                if (!role.equals("owner") || otherRole == null) throw new Refused(403, "Only the owner can transfer the clan to a member");
                mine.members().put(other, "owner");
                mine.members().put(me, "officer");
            }
            default -> throw new Refused(400, "Unknown action");
        }
        return Stubs.map("ok", true, "clan", view(mine));
    }

    static Object chat(String me, String action, String player, String message) throws Refused {
        if (message.isBlank()) throw new Refused(400, "Empty message");
        List<String> to = new ArrayList<>();
        if (action.equals("pm")) {
            String other = known(player);
            if (!"friend".equals(rel(me).get(other))) throw new Refused(403, "You can only message friends");
            to.add(other);
        } else if (action.equals("clan")) {
            Clan c = clanOf(me);
            if (c == null) throw new Refused(400, "You are not in a clan");
            for (String n : c.members().keySet()) if (!n.equals(me)) to.add(n);
        } else throw new Refused(400, "Unknown action");
        for (String n : to)
            INBOX.computeIfAbsent(n, k -> new ArrayList<>()).add(Stubs.map("id", "m" + (++messages), "type", action, "from_name", me,
                "to", action.equals("pm") ? n : clanOf(me).tag(), "message", message, "created_at", java.time.Instant.now().toString()));
        return Stubs.map("ok", true, "delivered", (long) to.size());
    }

    static Object poll(String me, String friendsHash) {
        List<Object> friends = friendList(me);
        String hash = Stubs.hex("SHA-1", Stubs.utf8(Stubs.Json.write(friends))).substring(0, 12);
        List<Object> inbox = INBOX.remove(me);
        Map<String, Object> out = Stubs.map("messages", inbox == null ? List.of() : inbox, "friends_hash", hash, "pending_invites", invitesOf(me));
        // Friends are left out when the caller already has this list.
        if (!hash.equals(friendsHash)) out.put("friends", friends);
        return out;
    }
}
