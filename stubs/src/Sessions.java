// Stands in for Mojang's player services: api.mojang.com (name -> UUID, at the path Skins.uuid calls),
// sessionserver.mojang.com (profile with a base64 "textures" property; /session/minecraft/join and
// /session/minecraft/hasJoined working for real) and the skin PNGs on textures.minecraft.net, drawn here.

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class Sessions {
    record Player(String name, String uuid, boolean slim, byte[] skin, String skinUrl) {}

    /** The known players by lowercase name: one classic skin, one slim. */
    static final Map<String, Player> PLAYERS = new LinkedHashMap<>();
    /** Minecraft access token -> player name (filled by Microsoft.java's sign-in, or by other stand-ins). */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Player name (lowercase) -> serverId of their last join. */
    static final Map<String, String> JOINS = new ConcurrentHashMap<>();

    static void build() throws Exception {
        for (Object[] e : new Object[][] {{"WelmeSteve", false}, {"WelmeAlex", true}}) {
            String name = (String) e[0];
            boolean slim = (Boolean) e[1];
            // Every player gets the offline-mode UUID, a name-based version 3 UUID made from
            // "OfflinePlayer:" plus the name, while real Mojang accounts carry random version 4
            // UUIDs.
            String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            byte[] png = skin(slim, name.hashCode());
            String url = Stubs.publish("https://textures.minecraft.net/texture/" + Stubs.hex("SHA-256", png), png);
            PLAYERS.put(name.toLowerCase(), new Player(name, uuid, slim, png, url));
        }
    }

    /** Lets another stand-in hand out a Minecraft access token for a known player. */
    static void addToken(String accessToken, String name) { TOKENS.put(accessToken, name); }

    static Player player(String nameOrUuid) {
        if (nameOrUuid == null) return null;
        String k = nameOrUuid.replace("-", "").toLowerCase();
        for (Player p : PLAYERS.values()) if (p.name().equalsIgnoreCase(k) || p.uuid().equals(k)) return p;
        return null;
    }

    /** A 64x64 skin: head, body, legs and arms filled; a slim one leaves columns 54-55 of rows 20-31 empty. */
    static byte[] skin(boolean slim, int seed) throws Exception {
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Color base = new Color(0xFF000000 | (seed & 0xFFFFFF), true);
        int[][] boxes = {{0, 0, 32, 16}, {16, 16, 40, 32}, {0, 16, 16, 32}, {40, 16, 56, 32}, {16, 48, 32, 64}, {32, 48, 48, 64}};
        for (int[] b : boxes)
            for (int x = b[0]; x < b[2]; x++)
                for (int y = b[1]; y < b[3]; y++) im.setRGB(x, y, (x + y) % 7 == 0 ? base.darker().getRGB() : base.getRGB());
        if (slim) {
            // Slim arms are 3 pixels wide, so the last two columns of the arm block stay transparent.
            for (int x = 54; x < 56; x++) for (int y = 20; y < 32; y++) im.setRGB(x, y, 0);
            for (int x = 50; x < 52; x++) for (int y = 16; y < 20; y++) im.setRGB(x, y, 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static Map<String, Object> profile(Player p) {
        Map<String, Object> skin = Stubs.map("url", p.skinUrl().replace("https://", "http://"));
        if (p.slim()) skin.put("metadata", Stubs.map("model", "slim"));
        String textures = Stubs.Json.write(Stubs.map("timestamp", System.currentTimeMillis(), "profileId", p.uuid(),
            "profileName", p.name(), "textures", Stubs.map("SKIN", skin)));
        // The textures property never carries a signature here, while the real session server adds
        // one to hasJoined answers and when unsigned=false is asked for.
        return Stubs.map("id", p.uuid(), "name", p.name(), "properties", List.of(Stubs.map("name", "textures",
            "value", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)))));
    }

    /** api.mojang.com: GET /api/users/profiles/minecraft/<name>. */
    static void api(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String prefix = "/api/users/profiles/minecraft/";
        if (!path.startsWith(prefix)) { Stubs.json(ex, 404, Stubs.map("errorMessage", "Not found")); return; }
        // The lookup also matches a UUID, while the real api.mojang.com name route only takes a
        // player name.
        Player p = player(path.substring(prefix.length()));
        if (p == null) Stubs.json(ex, 404, Stubs.map("path", path, "errorMessage", "Couldn't find any profile with name " + path.substring(prefix.length())));
        else Stubs.json(ex, 200, Stubs.map("id", p.uuid(), "name", p.name()));
    }

    /** sessionserver.mojang.com: profile, join, hasJoined. */
    static void session(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/session/minecraft/profile/")) {
            Player p = player(path.substring("/session/minecraft/profile/".length()));
            if (p == null || path.length() - "/session/minecraft/profile/".length() < 32) Stubs.send(ex, 204, "application/json", new byte[0]);
            else Stubs.json(ex, 200, profile(p));
        } else if (path.equals("/session/minecraft/join") && ex.getRequestMethod().equals("POST")) {
            Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
            String name = TOKENS.get(Stubs.Json.str(b.get("accessToken"), ""));
            Player p = player(name);
            if (p == null || !p.uuid().equals(Stubs.Json.str(b.get("selectedProfile"), "").replace("-", ""))) {
                Stubs.json(ex, 403, Stubs.map("error", "ForbiddenOperationException", "errorMessage", "Invalid token"));
                return;
            }
            JOINS.put(p.name().toLowerCase(), Stubs.Json.str(b.get("serverId"), ""));
            Stubs.send(ex, 204, "application/json", new byte[0]);
        } else if (path.equals("/session/minecraft/hasJoined")) {
            Map<String, String> q = Stubs.query(ex);
            Player p = player(q.get("username"));
            String joined = p == null ? null : JOINS.get(p.name().toLowerCase());
            if (joined == null || !joined.equals(q.get("serverId"))) Stubs.send(ex, 204, "application/json", new byte[0]);
            else Stubs.json(ex, 200, profile(p));
        } else Stubs.json(ex, 404, Stubs.map("error", "Not found"));
    }
}
