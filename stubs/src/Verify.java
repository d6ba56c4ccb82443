// Stands in for the WelmeBex service's account verification on launcher.example, as EloAuth speaks it:
// POST /api/auth/challenge {name} -> {serverId} (a fresh random id for that player), then
// POST /api/auth/verify {name, serverId} -> {token} once the session-server stand-in (Sessions, in-process)
// has that player joined to that server id, as hasJoined would answer; the token goes into Service's social token registry.

import com.sun.net.httpserver.HttpExchange;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Verify {
    /** Player name (lowercase) -> the server id the service handed out last; each is used once. */
    static final Map<String, String> CHALLENGES = new ConcurrentHashMap<>();

    /** Answers /api/auth/*; false for any other path, so Service answers it. */
    static boolean handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/api/auth/")) return false;
        Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(Stubs.body(ex)));
        String name = Stubs.Json.str(b.get("name"), "");
        Sessions.Player p = Sessions.player(name);
        if (p == null) { Stubs.json(ex, 404, Stubs.map("error", "Unknown player")); return true; }
        String key = p.name().toLowerCase();
        if (path.equals("/api/auth/challenge")) {
            String serverId = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            CHALLENGES.put(key, serverId);
            Stubs.json(ex, 200, Stubs.map("serverId", serverId));
        } else if (path.equals("/api/auth/verify")) {
            String serverId = CHALLENGES.remove(key);
            String joined = Sessions.JOINS.get(key);
            if (serverId == null || !serverId.equals(Stubs.Json.str(b.get("serverId"), "")) || !serverId.equals(joined)) {
                Stubs.json(ex, 403, Stubs.map("error", "Not joined"));
                return true;
            }
            String token = "wb-" + UUID.randomUUID().toString().replace("-", "");
            Service.addToken(token, p.name());
            Stubs.json(ex, 200, Stubs.map("token", token));
        } else Stubs.json(ex, 404, Stubs.map("error", "Not found"));
        return true;
    }
}
