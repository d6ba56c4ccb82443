package com.welmebex.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The start: owns the launcher's state and serves its page and JSON routes on 127.0.0.1. */
final class Ui {
    static final int PORT = Integer.getInteger("welmebex.port", 7467);

    interface Route { Object run(Map<String, Object> body) throws Exception; }

    interface Work { String run(Task task) throws Exception; }

    final Path home;
    final Path data;
    final Profiles profiles;
    final Accounts accounts;
    final SpaceSaver spaceSaver;
    final SettingsSync settingsSync;
    /** The WelmeBex verification of the chosen account; Social asks it for a token. */
    final EloAuth eloAuth = new EloAuth();
    final Social social = new Social(this);
    /** The profile chosen on the page; the background work that needs one reads it. */
    volatile String selected = "";
    final Map<String, Route> routes = new HashMap<>();
    final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "welmebex-worker");
        t.setDaemon(true);
        return t;
    });

    Ui(Path home) {
        this.home = home;
        this.data = home.resolve("data");
        this.profiles = new Profiles(home);
        this.accounts = new Accounts(home);
        this.spaceSaver = new SpaceSaver(home);
        this.settingsSync = new SettingsSync(home);

        route("profiles/list", b -> profiles.list().stream().map(Profiles.Profile::toMap).toList());
        route("profiles/save", b -> {
            String id = Json.str(b.get("id"));
            Profiles.Profile old = id == null ? null : profiles.get(id);
            return profiles.save(new Profiles.Profile(old == null ? Profiles.newId() : id,
                    Json.str(b.get("name"), ""), Json.str(b.get("mc"), ""), Json.str(b.get("loader"), "vanilla"),
                    Json.str(b.get("loaderVersion"), old == null ? "" : old.loaderVersion()),
                    old != null ? old.mods() : "vanilla".equals(Json.str(b.get("loader"))) ? List.of() : Profiles.BASE_MODS,
                    b.get("memory") == null ? 4096 : (int) Json.num(b.get("memory")),
                    old == null ? "" : old.icon(), Json.str(b.get("pack"), old == null ? "" : old.pack()),
                    old == null ? System.currentTimeMillis() : old.created())).toMap();
        });
        route("profiles/select", b -> {
            selected = profiles.get(Json.str(b.get("id"), "")).id();
            return Map.of("selected", selected);
        });
        route("profiles/delete", b -> {
            profiles.delete(Json.str(b.get("id"), ""));
            return Map.of("deleted", true);
        });

        // Social (J23): the page reaches the service only through Social, which holds the token.
        route("social/verify", b -> {
            eloAuth.ensure(accounts, Boolean.TRUE.equals(b.get("force")));
            return Map.of("state", eloAuth.state, "player", playerName());
        });
        for (String ep : Social.ALLOWED.keySet()) route("social/" + ep, b -> social.call(ep, b));
        route("social/feed", b -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("messages", social.feed(Boolean.TRUE.equals(b.get("viewing"))));
            m.put("unread", social.unread);
            m.put("pendingFriends", social.pendingFriends);
            m.put("pendingInvites", social.pendingInvites);
            m.put("pollError", social.pollError);
            m.put("verification", eloAuth.state);
            return m;
        });
    }

    public static void main(String[] args) throws Exception {
        MsAuth.LOG = System.out::println;
        if (args.length > 0 && "login".equals(args[0])) {
            MsAuth.cli();
            return;
        }
        Path home = Path.of(System.getProperty("welmebex.home", System.getProperty("user.home") + "/.welmebex"));
        Ui ui = new Ui(home);
        HttpServer server = ui.serve(PORT);
        // Social: verify in the background, poll while the launcher runs, go offline at exit.
        ui.eloAuth.ensure(ui.accounts, false);
        Thread poller = new Thread(() -> {
            while (true) {
                ui.social.poll();
                // Every five seconds: often enough for chat, light on the service.
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            }
        }, "welmebex-social-poll");
        poller.setDaemon(true);
        poller.start();
        Runtime.getRuntime().addShutdownHook(new Thread(ui.social::presenceOffline));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("WelmeBex Launcher: " + url);
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception e) {
                System.out.println("Could not open a browser: " + e.getMessage());
            }
        }
    }

    void route(String name, Route r) { routes.put(name, r); }

    /** Runs long work on a worker thread as a Task; the page follows it through /api/tasks. */
    Map<String, Object> task(String title, String icon, Work work) {
        Task t = Task.start(title, icon);
        workers.submit(() -> {
            try {
                t.done(work.run(t));
            } catch (Exception e) {
                MsAuth.log(title + " failed: " + e);
                t.fail(e);
            }
        });
        return Map.of("task", t.id);
    }

    HttpServer serve(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/") || path.equals("/index.html")) {
                try (InputStream in = Ui.class.getResourceAsStream("/ui/index.html")) {
                    send(ex, 200, "text/html; charset=utf-8", in.readAllBytes());
                }
                return;
            }
            if (path.equals("/api/tasks")) {
                send(ex, 200, "application/json", Json.write(Task.snapshot()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Route r = path.startsWith("/api/") ? routes.get(path.substring(5)) : null;
            if (r == null || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "application/json", Json.write(Map.of("error", "Not found")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            int status = 200;
            Object answer;
            try {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = r.run(text.isBlank() ? new HashMap<>() : Json.obj(Json.parse(text)));
            } catch (IllegalArgumentException | IllegalStateException e) {
                status = 400;
                answer = error(e);
            } catch (Exception e) {
                status = 500;
                answer = error(e);
            }
            send(ex, status, "application/json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            MsAuth.log("Page request failed: " + e);
        }
    }

    private static Map<String, Object> error(Exception e) {
        return Map.of("error", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** The selected profile's Minecraft version; empty while none is chosen. */
    String currentMc() {
        return profiles.list().stream().filter(p -> p.id().equals(selected)).map(Profiles.Profile::mc).findFirst().orElse("");
    }

    /** The chosen account's player name; empty while nobody is signed in. */
    String playerName() {
        try {
            MsAuth.Session s = accounts.selected();
            return s == null ? "" : s.name();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The WelmeBex token of the chosen account, null while not verified. The token lives only in
     * eloAuth, so every call already reads the newest; fresh (asked after a new verification) needs no more.
     */
    Queue.Identity identity(boolean fresh) {
        String t = eloAuth.token;
        return t == null ? null : new Queue.Identity(t);
    }

    /** True when version a is strictly newer than version b. */
    static boolean newer(String a, String b) { return FabricVersions.compare(a, b) > 0; }

    /** Whether the jar's mod metadata names that mod id. */
    static boolean hasModId(Path jar, String id) { return ModCheck.readJar(jar).ids().contains(id); }
}
