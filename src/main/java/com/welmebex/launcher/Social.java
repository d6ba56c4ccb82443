/*
 * Forwards page requests for friends, clan and chat to the WelmeBex social endpoints, and keeps an
 * in-memory message feed for the page. call filters each request by endpoint, action and body key,
 * and send then adds the auth token and Minecraft version, so the page never handles the token. A
 * 401 leads to one re-authentication and retry. poll refreshes the friend and invite counts and
 * appends unseen messages to the capped feed, which also holds locally echoed outgoing chat.
 * feed() returns a copy to the page, and the feed, seen set and counter are guarded by this
 * object's monitor.
 */
package com.welmebex.launcher;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Friends, clans and chat, brokered through the WelmeBex service. Incoming messages arrive
 *  through a single poll endpoint. */
final class Social {
    final Ui ui;

    Social(Ui ui) { this.ui = ui; }

    // --- Proxy: the page reaches WelmeBex through here and never holds the token. Allowlisted
    // per endpoint AND action; only the listed body keys with short string values are
    // forwarded. ---
    static final Map<String, Set<String>> ALLOWED = Map.of(
        "friends", Set.of("list", "status", "add", "accept", "deny", "remove"),
        "clan", Set.of("status", "members", "create", "invite", "accept", "decline", "leave",
            "kick", "promote", "demote", "transfer", "color", "info", "relations",
            "ally_add", "ally_remove", "enemy_add", "enemy_remove", "pending_invites"),
        "chat", Set.of("pm", "clan"));

    static final Set<String> BODY_KEYS = Set.of("action", "player", "tag", "name", "color",
        "query", "role", "duration", "message");

    /**
     * An unknown endpoint, or an action missing from that endpoint's set, throws. A missing action
     * becomes "" and never matches. For example, ("chat", {action:"pm", player:"x", message:"hi",
     * auth_token:"t"}) forwards action, player and message and drops auth_token.
     */
    Map<String, Object> call(String ep, Map<String, Object> body) throws Exception {
        Set<String> actions = ALLOWED.get(ep);
        String action = Json.str(body.get("action"), "");
        if (actions == null || !actions.contains(action)) throw new IllegalArgumentException("Not allowed");
        Map<String, Object> fields = new LinkedHashMap<>();
        // Non-string values and strings over 600 characters are dropped silently rather than
        // rejected.
        for (Map.Entry<String, Object> e : body.entrySet())
            if (BODY_KEYS.contains(e.getKey()) && e.getValue() instanceof String s && s.length() <= 600)
                fields.put(e.getKey(), s);
        body = fields;
        Map<String, Object> r = send(ep, body);
        if (Json.num(r.get("status")) == 401) {
            // Token rejected: re-authenticate, wait up to ten seconds for verification, retry once.
            ui.eloAuth.ensure(ui.accounts, true);
            // This waits at most 40 × 250 ms = 10 s and stops early once the state leaves
            // "verifying".
            for (int i = 0; i < 40 && "verifying".equals(ui.eloAuth.state); i++) Thread.sleep(250);
            ui.identity(true);
            r = send(ep, body);
        }
        // Outgoing chat is echoed into the local feed.
        if ("chat".equals(ep) && Json.num(r.get("status")) == 200) remember(action, body);
        return r;
    }

    /**
     * HTTP failures come back as a status/body map instead of an exception. A missing identity is
     * reported as a synthetic 401, so callers take their usual 401 path. Transport errors still
     * throw.
     */
    private Map<String, Object> send(String ep, Map<String, Object> fields) throws Exception {
        Queue.Identity id = ui.identity(false);
        if (id == null) return Map.of("status", 401L, "body", "{\"error\":\"Not verified with WelmeBex yet. Sign in with Microsoft first.\"}");
        Map<String, Object> body = new java.util.LinkedHashMap<>(fields);
        // These are put after copying, so they override any same-named field, and the caller's map
        // is left unchanged.
        body.put("auth_token", id.token());
        body.put("mc_version", ui.currentMc());
        HttpResponse<String> r = Net.HTTP.send(HttpRequest.newBuilder(URI.create(Queue.BASE + "/api/social/" + ep))
            .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
            .header("User-Agent", "WelmeBex/WelmeBexLauncher/0.15.67 (launcher.example)")
            .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build(), HttpResponse.BodyHandlers.ofString());
        return Map.of("status", (long) r.statusCode(), "body", r.body());
    }

    // --- Message feed: the poller pushes into it, the page pulls it. Kept in memory only,
    // capped at MAX_FEED entries. ---
    private final Deque<Map<String, Object>> feed = new ArrayDeque<>();
    /**
     * Holds the ids of delivered messages. It is emptied once it passes 2000 entries, so an id
     * seen before the reset would be accepted again.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Numbers locally echoed entries as "local-1", "local-2" and so on, and is advanced only under
     * the monitor.
     */
    private long counter;
    volatile int unread;
    volatile int pendingFriends;
    volatile int pendingInvites;
    volatile String pollError = "";
    /**
     * Set by feed(); poll counts a message as unread only while this is false.
     */
    private volatile boolean viewing;
    /**
     * Sent with every poll and replaced by the reply's value; it starts empty.
     */
    private String friendsHash = "";
    static final int MAX_FEED = 300;

    private synchronized void remember(String type, Map<String, Object> body) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", "local-" + (++counter));
        m.put("type", type);
        m.put("from_name", ui.playerName());
        m.put("to", Json.str(body.get("player"), ""));
        m.put("message", Json.str(body.get("message"), ""));
        m.put("mine", true);
        m.put("created_at", Instant.now().toString());
        add(m);
    }

    /**
     * Callers must hold the monitor. When the feed exceeds MAX_FEED, the oldest entries are
     * removed, so a 301st entry pushes out the first.
     */
    private void add(Map<String, Object> m) {
        feed.addLast(m);
        while (feed.size() > MAX_FEED) feed.removeFirst();
    }

    /** One pass of the poller. */
    void poll() {
        try {
            Map<String, Object> r = send("poll", Map.of("friends_hash", friendsHash));
            long status = Json.num(r.get("status"));
            // The pass ends without retrying; the next poll uses the renewed sign-in.
            if (status == 401) { ui.eloAuth.ensure(ui.accounts, true); pollError = "Signing in to WelmeBex"; return; }
            if (status != 200) { pollError = "WelmeBex answered HTTP " + status; return; }
            pollError = "";
            Map<?, ?> d = Json.obj(Json.parse((String) r.get("body")));
            // Keeps the previous hash when the reply carries none.
            friendsHash = Json.str(d.get("friends_hash"), friendsHash);
            pendingInvites = Json.arr(d.get("pending_invites")).size();
            int pending = 0;
            for (Object f : Json.arr(d.get("friends"))) if ("incoming".equals(Json.obj(f).get("direction"))) pending++;
            // The friend count is replaced only when the reply includes a "friends" key, whereas
            // pendingInvites is overwritten on every pass.
            if (d.containsKey("friends")) pendingFriends = pending;
            synchronized (this) {
                for (Object o : Json.arr(d.get("messages"))) {
                    Map<String, Object> m = new java.util.LinkedHashMap<>(Json.obj(o));
                    String key = Json.str(m.get("id"), "");
                    // Skip messages already delivered.
                    if (!key.isEmpty() && !seen.add(key)) continue;
                    // The set is cleared after the current id is added.
                    if (seen.size() > 2000) seen.clear();
                    m.put("mine", false);
                    add(m);
                    if (!viewing) unread++;
                }
            }
        } catch (Exception e) {
            // Errors surface as pollError text and are never thrown to the caller.
            pollError = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * The page gets a copy, so later polls cannot change the list it holds.
     */
    synchronized List<Map<String, Object>> feed(boolean isViewing) {
        viewing = isViewing;
        if (isViewing) unread = 0;
        return new ArrayList<>(feed);
    }

    void presenceOffline() {
        // Failures are ignored, so this never throws.
        try { send("presence", Map.of("action", "offline")); } catch (Exception ignored) {}
    }
}
