/*
 * Tests the social features through /api/social/ routes, whose answers carry the service's status
 * and body for the tests to inspect. The helper verified makes a new sign-in the chosen account,
 * asks social/verify, and polls eloAuth.state every 100 ms for up to ten seconds until it leaves
 * verifying; it then requires verified and returns the player name. Two pages verified this way
 * can befriend and message each other, which the chat test relies on. The allowlist test needs no
 * sign-in, because refused calls are answered with Not allowed.
 */
package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Needs the stand-ins (stubs/run) except for the allowlist test. */
class SocialTest {
    /** Signs the page's launcher in through the Microsoft stand-in and waits for the WelmeBex verification. */
    static String verified(Page page) throws Exception {
        // Each start/finish round gives a new session, and put makes it the chosen account, as the
        // account-switch test shows by the changed player name.
        page.ui.accounts.put(MsAuth.finish(MsAuth.start()));
        page.post("social/verify", Map.of());
        // Verification runs in the background, so this waits at most 100 × 100 ms for the state to
        // change.
        for (int i = 0; i < 100 && "verifying".equals(page.ui.eloAuth.state); i++) Thread.sleep(100);
        assertEquals("verified", page.ui.eloAuth.state);
        return page.ui.playerName();
    }

    @Test
    void friendsChatWithEachOtherThroughTheFeed() throws Exception {
        try (Page one = new Page(); Page two = new Page()) {
            String a = verified(one), b = verified(two);
            // The stand-in keeps friendships while it runs, so a second run finds them friends already.
            one.post("social/friends", Map.of("action", "add", "player", b));
            two.post("social/friends", Map.of("action", "accept", "player", a));
            // The status field is the service's answer to the pm, wrapped inside the launcher's
            // JSON reply.
            var sent = Json.obj(one.post("social/chat", Map.of("action", "pm", "player", b, "message", "hello " + b)));
            assertEquals(200L, sent.get("status"), sent.toString());
            var mine = Json.obj(Json.arr(Json.obj(one.post("social/feed", Map.of("viewing", true))).get("messages")).get(0));
            // Both sides are built from the same four keys, so a single assertEquals compares all
            // fields at once.
            assertEquals(Map.of("from", a, "to", b, "message", "hello " + b, "mine", true),
                    Map.of("from", mine.get("from_name"), "to", mine.get("to"), "message", mine.get("message"), "mine", mine.get("mine")));

            // poll is called directly so that two has fetched the message before its feed is read.
            two.ui.social.poll();
            var feed = Json.obj(two.post("social/feed", Map.of()));
            assertEquals("", feed.get("pollError"));
            // Read without viewing, the new message counts as unread; reading again with viewing
            // true brings the count to 0.
            assertEquals(1L, feed.get("unread"));
            var got = Json.obj(Json.arr(feed.get("messages")).get(0));
            assertEquals(a, got.get("from_name"));
            assertEquals("hello " + b, got.get("message"));
            assertEquals(0L, Json.obj(two.post("social/feed", Map.of("viewing", true))).get("unread"));
        }
    }

    @Test
    void callsGoOutAsTheNewlyChosenAccount() throws Exception {
        try (Page page = new Page()) {
            String old = verified(page);
            page.ui.accounts.put(MsAuth.finish(MsAuth.start()));
            assertNotEquals(old, page.ui.playerName());
            // Sent with the old token, a friend request to the old player is one to oneself (400).
            var r = Json.obj(page.post("social/friends", Map.of("action", "add", "player", old)));
            // Any answer other than 200 or 409 fails, which covers the 400 described above.
            assertTrue(java.util.Set.of(200L, 409L).contains(r.get("status")), r.toString());
            // Switching accounts leaves the state verified.
            assertEquals("verified", page.ui.eloAuth.state);
        }
    }

    @Test
    void onlyListedEndpointsAndActionsAreForwarded() throws Exception {
        try (Page page = new Page()) {
            // Three refusals: an action the friends endpoint does not list, an action that belongs
            // to another endpoint (pm on clan), and a chat call with no action at all.
            for (var bad : Map.of("friends", Map.of("action", "delete_all"), "clan", Map.of("action", "pm"),
                    "chat", Map.of("message", "no action")).entrySet()) {
                var r = page.send("POST", "/api/social/" + bad.getKey(), Json.write(bad.getValue()));
                assertEquals(400, r.statusCode());
                assertEquals("Not allowed", Json.obj(Json.parse(r.body())).get("error"));
            }
            // The poll and presence endpoints are the launcher's own, not the page's.
            assertEquals(404, page.send("POST", "/api/social/poll", "{\"action\":\"offline\"}").statusCode());
            // social.call also refuses presence with IllegalArgumentException, so the launcher's
            // own endpoints are not reachable through call.
            assertThrows(IllegalArgumentException.class, () -> page.ui.social.call("presence", Map.of("action", "offline")));
        }
    }

    @Test
    void overlongValuesAreNotForwarded() throws Exception {
        try (Page page = new Page()) {
            verified(page);
            // 600 characters go through (the service then wants a clan); 601 are dropped, so it sees no message.
            String ok = Json.str(Json.obj(page.post("social/chat", Map.of("action", "clan", "message", "x".repeat(600)))).get("body"));
            String cut = Json.str(Json.obj(page.post("social/chat", Map.of("action", "clan", "message", "x".repeat(601)))).get("body"));
            assertFalse(ok.contains("Empty message"), ok);
            assertTrue(cut.contains("Empty message"), cut);
        }
    }

    @Test
    void aRefusedJoinLeavesThePlayerUnverified() throws Exception {
        try (Page page = new Page()) {
            // A session made by hand, whose game token is expected to be refused when joining.
            page.ui.accounts.put(new MsAuth.Session("WelmeSteve", "0123456789abcdef0123456789abcdef", "mc-not-a-game-token", "", ""));
            page.post("social/verify", Map.of());
            for (int i = 0; i < 100 && "verifying".equals(page.ui.eloAuth.state); i++) Thread.sleep(100);
            // A failure leaves a state that starts with a fixed prefix, followed by details.
            assertTrue(page.ui.eloAuth.state.startsWith("WelmeBex verification failed"), page.ui.eloAuth.state);
            // identity(true) gives null while the player is not verified.
            assertNull(page.ui.identity(true));
            var r = Json.obj(page.post("social/friends", Map.of("action", "list")));
            // A social call made afterwards comes back with status 401.
            assertEquals(401L, r.get("status"));
        }
    }
}
