package com.welmebex.launcher;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SocialTest {
    @Test
    void onlyListedEndpointsAndActionsAreForwarded() throws Exception {
        try (Page page = new Page()) {
            for (var bad : Map.of("friends", Map.of("action", "delete_all"), "clan", Map.of("action", "pm"),
                    "chat", Map.of("message", "no action"))
                    .entrySet()) {
                var r = page.send("POST", "/api/social/" + bad.getKey(), Json.write(bad.getValue()));
                assertEquals(400, r.statusCode());
                assertEquals("Not allowed", Json.obj(Json.parse(r.body())).get("error"));
            }
            // The poll and presence endpoints are the launcher's own, not the page's.
            assertEquals(404, page.send("POST", "/api/social/poll", "{\"action\":\"offline\"}").statusCode());
            assertThrows(IllegalArgumentException.class, () -> page.ui.social.call("presence", Map.of("action", "offline")));
        }
    }
}
