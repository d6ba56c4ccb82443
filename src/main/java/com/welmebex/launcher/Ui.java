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
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    final Skins skins;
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
        this.skins = new Skins(home);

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

        // Skins, feedback, crash share and settings (J24-J29)
        route("skins/get", b -> skinAnswer(skins.get(Json.str(b.get("name")))));
        route("skins/fresh", b -> skinAnswer(skins.fresh(Json.str(b.get("name")))));
        route("feedback/types", b -> Json.parse(Feedback.types()));
        route("feedback/send", b -> {
            Feedback.send(Json.str(b.get("type")), Json.str(b.get("title")), Json.str(b.get("body")),
                    Json.str(b.get("contact")), Feedback.tech(selected.isEmpty() ? null : profiles.get(selected)));
            return Map.of("sent", true);
        });
        route("crash/share", b -> {
            Profiles.Profile p = profiles.get(Json.str(b.get("id"), selected));
            Path dir = home.resolve("instances").resolve(p.id());
            Path log = CrashShare.newestCrash(dir);
            // With no report, upload refuses the empty text with its own "nothing to share" message.
            Map<String, Object> meta = new HashMap<>(Map.of("mods", CrashShare.modNames(dir),
                    "profile", p.name(), "mc", p.mc(), "loader", p.loader()));
            return CrashShare.upload(log == null ? "" : CrashShare.read(log), meta);
        });
        route("spacesaver/settings", b -> spaceSaver.settings());
        route("spacesaver/save", b -> {
            spaceSaver.save(Boolean.TRUE.equals(b.get("enabled")), b.get("days") == null ? 3 : Json.num(b.get("days")));
            return spaceSaver.settings();
        });
        // No profile is being played in this build yet, so the set of running ids is empty.
        route("spacesaver/run", b -> Map.of("freed", spaceSaver.run(profiles.list(), Set.of(), true)));
        route("sync/settings", b -> settingsSync.settings());
        route("sync/save", b -> {
            settingsSync.save(Boolean.TRUE.equals(b.get("enabled")), Boolean.TRUE.equals(b.get("keys")),
                    Boolean.TRUE.equals(b.get("game")), Boolean.TRUE.equals(b.get("mod")), Boolean.TRUE.equals(b.get("servers")));
            return settingsSync.settings();
        });
        route("sync/servers", b -> settingsSync.listKeys(profiles.list()));
        route("sync/add", b -> Map.of("added", settingsSync.listAdd(Json.str(b.get("name")), Json.str(b.get("address")), profiles.list())));
        route("sync/edit", b -> Map.of("changed", settingsSync.listEdit(Json.str(b.get("old")), Json.str(b.get("name")),
                Json.str(b.get("address")), profiles.list())));
        route("sync/remove", b -> Map.of("removed", settingsSync.listRemove(Json.str(b.get("address")), profiles.list())));
        route("sync/order", b -> Map.of("changed", settingsSync.listOrder(
                Json.arr(b.get("order")).stream().map(o -> Json.str(o)).toList(), profiles.list())));
        route("gpu/state", b -> GpuPref.state(GpuPref.system(), GpuPref.gameExe()));
        route("gpu/set", b -> {
            GpuPref.Reg reg = GpuPref.system();
            // Off Windows there is no store to switch; the state then says unavailable.
            if (reg != null) GpuPref.set(reg, GpuPref.gameExe(), Boolean.TRUE.equals(b.get("on")));
            return GpuPref.state(reg, GpuPref.gameExe());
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
        // The space saver offloads idle profiles by itself at start when it is on; nothing is being played yet.
        if (Boolean.TRUE.equals(ui.spaceSaver.settings().get("enabled")))
            ui.workers.submit(() -> MsAuth.log("Space saver freed " + ui.spaceSaver.run(ui.profiles.list(), Set.of(), false) + " bytes"));
        HttpServer server = ui.serve(PORT);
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

    /** A skin for the page: the PNG as a data: URL and its arm model; null when the player has none. */
    private static Map<String, Object> skinAnswer(Skins.Skin s) {
        if (s == null) return null;
        return Map.of("png", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(s.png()),
                "slim", s.slim(), "model", s.slim() ? "slim" : "classic");
    }

    private static Map<String, Object> error(Exception e) {
        return Map.of("error", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** True when version a is strictly newer than version b. */
    static boolean newer(String a, String b) { return FabricVersions.compare(a, b) > 0; }

    /** Whether the jar's mod metadata names that mod id. */
    static boolean hasModId(Path jar, String id) { return ModCheck.readJar(jar).ids().contains(id); }
}
