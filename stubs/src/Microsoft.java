// Stands in for Microsoft and Xbox sign-in as MsAuth reads it: login.microsoftonline.com (device code;
// token polling answers authorization_pending once, then a token; refresh tokens), user.auth.xboxlive.com,
// xsts.auth.xboxlive.com, and api.minecraftservices.com (login_with_xbox, /minecraft/profile,
// /minecraft/profile/lookup/name/<name>). Each sign-in is the next known player (Sessions.PLAYERS) in turn.

import com.sun.net.httpserver.HttpExchange;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Microsoft {
    /** device code -> polls so far and its player. */
    static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    static final Map<String, Integer> POLLS = new ConcurrentHashMap<>();
    /** Every token handed out (Microsoft, refresh, Xbox, XSTS) -> player name. */
    static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    static final AtomicInteger NEXT = new AtomicInteger();

    static String token(String kind, String player) {
        String t = kind + "-" + UUID.randomUUID().toString().replace("-", "");
        ISSUED.put(t, player);
        return t;
    }

    static void login(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> f = Stubs.form(Stubs.body(ex));
        if (path.endsWith("/oauth2/v2.0/devicecode")) {
            if (f.getOrDefault("client_id", "").isBlank()) { Stubs.json(ex, 400, Stubs.map("error", "invalid_request", "error_description", "client_id is missing")); return; }
            List<Sessions.Player> players = new ArrayList<>(Sessions.PLAYERS.values());
            String code = "device-" + UUID.randomUUID();
            DEVICES.put(code, players.get(NEXT.getAndIncrement() % players.size()).name());
            String user = code.substring(7, 15).toUpperCase();
            Stubs.json(ex, 200, Stubs.map("device_code", code, "user_code", user, "verification_uri", "https://www.microsoft.com/link",
                "expires_in", 900L, "interval", 1L, "message", "To sign in, use a web browser to open https://www.microsoft.com/link and enter the code " + user));
        } else if (path.endsWith("/oauth2/v2.0/token")) {
            String grant = f.getOrDefault("grant_type", "");
            String player;
            if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
                player = DEVICES.get(f.getOrDefault("device_code", ""));
                if (player == null) { Stubs.json(ex, 400, Stubs.map("error", "expired_token", "error_description", "The device code expired.")); return; }
                // The first poll finds the user has not entered the code yet.
                if (POLLS.merge(f.get("device_code"), 1, Integer::sum) == 1) {
                    Stubs.json(ex, 400, Stubs.map("error", "authorization_pending", "error_description", "The user has not yet entered the code."));
                    return;
                }
                DEVICES.remove(f.get("device_code"));
            } else if (grant.equals("refresh_token")) {
                player = f.get("refresh_token") == null || !f.get("refresh_token").startsWith("refresh-") ? null : ISSUED.get(f.get("refresh_token"));
                if (player == null) { Stubs.json(ex, 400, Stubs.map("error", "invalid_grant", "error_description", "The refresh token is not valid.")); return; }
            } else { Stubs.json(ex, 400, Stubs.map("error", "unsupported_grant_type", "error_description", "Unsupported grant " + grant)); return; }
            Stubs.json(ex, 200, Stubs.map("token_type", "Bearer", "scope", "XboxLive.signin offline_access", "expires_in", 3600L,
                "access_token", token("ms", player), "refresh_token", token("refresh", player)));
        } else Stubs.json(ex, 404, Stubs.map("error", "not_found"));
    }

    static void xbl(HttpExchange ex) throws Exception {
        Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
        String ticket = Stubs.Json.str(Stubs.Json.obj(b.get("Properties")).get("RpsTicket"), "").replaceFirst("^d=", "");
        String player = ticket.startsWith("ms-") ? ISSUED.get(ticket) : null;
        if (player == null) { Stubs.send(ex, 401, "application/json", new byte[0]); return; }
        // The issue and expiry times are fixed values rather than the current time and a near
        // expiry, so Xbox tokens from this stub never expire, unlike the real service.
        Stubs.json(ex, 200, Stubs.map("IssueInstant", "2025-01-01T00:00:00Z", "NotAfter", "2099-01-01T00:00:00Z",
            "Token", token("xbl", player), "DisplayClaims", Stubs.map("xui", List.of(Stubs.map("uhs", uhs(player))))));
    }

    static void xsts(HttpExchange ex) throws Exception {
        Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
        List<Object> tokens = Stubs.Json.arr(Stubs.Json.obj(b.get("Properties")).get("UserTokens"));
        String t = tokens.isEmpty() ? "" : String.valueOf(tokens.get(0));
        String player = t.startsWith("xbl-") ? ISSUED.get(t) : null;
        // Every rejected user token gets this same XErr and redirect here, while the real XSTS
        // service returns different XErr codes for different causes.
        if (player == null) { Stubs.json(ex, 401, Stubs.map("Identity", "0", "XErr", 2148916233L, "Message", "", "Redirect", "https://start.ui.xboxlive.com/CreateAccount")); return; }
        Stubs.json(ex, 200, Stubs.map("IssueInstant", "2025-01-01T00:00:00Z", "NotAfter", "2099-01-01T00:00:00Z", "Token", token("xsts", player),
            "DisplayClaims", Stubs.map("xui", List.of(Stubs.map("xid", String.valueOf(2535400000000000L + Math.abs(player.hashCode() % 100000)), "uhs", uhs(player))))));
    }

    static String uhs(String player) { return Stubs.hex("SHA-1", Stubs.utf8(player)).substring(0, 19); }

    static void services(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/authentication/login_with_xbox")) {
            String identity = Stubs.Json.str(Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex))).get("identityToken"), "");
            // "XBL3.0 x=<uhs>;<xsts token>": both parts must belong to the same player.
            String xsts = identity.contains(";") ? identity.substring(identity.indexOf(';') + 1) : "";
            String player = xsts.startsWith("xsts-") ? ISSUED.get(xsts) : null;
            if (player == null || !identity.startsWith("XBL3.0 x=" + uhs(player) + ";")) {
                Stubs.json(ex, 401, Stubs.map("path", path, "errorMessage", "Invalid app registration"));
                return;
            }
            String access = "mc-" + UUID.randomUUID().toString().replace("-", "");
            Sessions.addToken(access, player);
            Stubs.json(ex, 200, Stubs.map("username", UUID.nameUUIDFromBytes(Stubs.utf8(player)).toString(), "roles", List.of(),
                "access_token", access, "token_type", "Bearer", "expires_in", 86400L));
        } else if (path.equals("/minecraft/profile")) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            Sessions.Player p = auth.startsWith("Bearer ") ? Sessions.player(Sessions.TOKENS.get(auth.substring(7))) : null;
            if (p == null) { Stubs.json(ex, 401, Stubs.map("path", path, "errorType", "UNAUTHORIZED")); return; }
            Stubs.json(ex, 200, Stubs.map("id", p.uuid(), "name", p.name(), "skins", List.of(Stubs.map("id", p.uuid(), "state", "ACTIVE",
                "url", p.skinUrl().replace("https://", "http://"), "variant", p.slim() ? "SLIM" : "CLASSIC")), "capes", List.of()));
        } else if (path.startsWith("/minecraft/profile/lookup/name/")) {
            String name = path.substring("/minecraft/profile/lookup/name/".length());
            Sessions.Player p = name.matches("[A-Za-z0-9_]{1,16}") ? Sessions.player(name) : null;
            if (p == null) Stubs.json(ex, 404, Stubs.map("path", path, "errorMessage", "Couldn't find any profile with name " + name));
            else Stubs.json(ex, 200, Stubs.map("id", p.uuid(), "name", p.name()));
        } else Stubs.json(ex, 404, Stubs.map("path", path, "errorMessage", "Not found"));
    }
}
