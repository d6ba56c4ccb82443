package com.welmebex.launcher;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Verifies the chosen Minecraft account with the WelmeBex service. The service picks a server id,
 * the launcher joins it on the session server (as a game joining a server would), and the service
 * checks that join itself; the game token never leaves for the service.
 */
final class EloAuth {
    /** "verifying" while a check runs; afterwards "verified" or what went wrong. */
    volatile String state = "not verified";
    /** The service's token for the verified account; null until a check passes. */
    volatile String token;
    /** The account the token belongs to, so choosing another account verifies again. */
    private volatile String uuid = "";

    /** Starts a check in the background unless the chosen account is verified (or being verified) already. */
    synchronized void ensure(Accounts accounts, boolean force) {
        if ("verifying".equals(state)) return;
        MsAuth.Session s;
        try {
            s = accounts.selected();
        } catch (Exception e) {
            state = e.getMessage() == null ? e.toString() : e.getMessage();
            return;
        }
        if (s == null) {
            token = null;
            state = "Not verified with WelmeBex yet. Sign in with Microsoft first.";
            return;
        }
        if (!force && token != null && uuid.equals(s.uuid())) return;
        state = "verifying";
        Thread t = new Thread(() -> verify(s), "welmebex-verify");
        t.setDaemon(true);
        t.start();
    }

    private void verify(MsAuth.Session s) {
        try {
            String serverId = Json.str(Json.obj(Json.parse(Net.post(Queue.BASE + "/api/auth/challenge",
                    Json.write(Map.of("name", s.name()))))).get("serverId"), "");
            if (serverId.isEmpty()) throw new IOException("WelmeBex sent no server id");
            join(s).join(serverId);
            String t = Json.str(Json.obj(Json.parse(Net.post(Queue.BASE + "/api/auth/verify",
                    Json.write(Map.of("name", s.name(), "serverId", serverId))))).get("token"), "");
            if (t.isEmpty()) throw new IOException("WelmeBex sent no token");
            token = t;
            uuid = s.uuid();
            state = "verified";
        } catch (Exception e) {
            token = null;
            state = "WelmeBex verification failed: " + (e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** A session-server join with the account's game token, for the server id the other side checks. */
    static McLink.Join join(MsAuth.Session s) {
        return serverId -> {
            HttpResponse<String> r = Net.HTTP.send(HttpRequest.newBuilder(URI.create(Skins.MOJANG_SESSION + "/session/minecraft/join"))
                    .timeout(Duration.ofSeconds(15)).header("Content-Type", "application/json").header("User-Agent", Net.UA)
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(Map.of("accessToken", s.mcToken(),
                            "selectedProfile", s.uuid().replace("-", ""), "serverId", serverId)))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // 204 is the session server's yes; a rejected or expired game token answers 403.
            if (r.statusCode() / 100 != 2) throw new IOException("The session server refused the join (HTTP " + r.statusCode() + ")");
        };
    }
}
