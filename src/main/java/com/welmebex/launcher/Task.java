/*
 * Tracks background jobs for display. start puts each new task at the front of a shared
 * thread-safe list and prunes tasks that ended over 15 s ago. The worker reports through step and
 * finishes with done or fail, both of which stamp the end time. snapshot turns tasks into maps for
 * the UI and also skips expired ones that have not been pruned yet.
 */
package com.welmebex.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class Task {
    static final List<Task> ALL = new CopyOnWriteArrayList<>();

    final String id = Long.toString(System.nanoTime(), 36);
    final String title;
    final String icon;
    volatile String detail = "";
    volatile String state = "running"; // running | done | error
    /**
     * done sets this to 1. fail leaves it where the last step put it.
     */
    volatile double progress = -1; // -1 = indeterminate
    /**
     * Stays 0 while running; the 15 s expiry checks in start and snapshot depend on it.
     */
    volatile long ended;

    private Task(String title, String icon) { this.title = title; this.icon = icon == null ? "" : icon; }

    static Task start(String title, String icon) {
        // Drop tasks that ended more than 15s ago.
        ALL.removeIf(t -> t.ended > 0 && System.currentTimeMillis() - t.ended > 15000);
        Task t = new Task(title, icon);
        ALL.add(0, t);
        return t;
    }

    void step(String detail, double progress) { this.detail = detail; this.progress = progress; }
    void done(String detail) { this.detail = detail; this.progress = 1; this.state = "done"; this.ended = System.currentTimeMillis(); }
    void fail(Exception e) { this.detail = e.getMessage() == null ? e.toString() : e.getMessage(); this.state = "error"; this.ended = System.currentTimeMillis(); }

    static List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Task t : ALL) {
            if (t.ended > 0 && System.currentTimeMillis() - t.ended > 15000) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.id);
            m.put("title", t.title);
            m.put("icon", t.icon);
            m.put("detail", t.detail);
            m.put("state", t.state);
            m.put("progress", t.progress);
            out.add(m);
        }
        return out;
    }
}
