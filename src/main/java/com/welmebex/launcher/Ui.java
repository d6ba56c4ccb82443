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
    final HomeRoot homeRoot;
    final ServerManager serverManager;
    final HomeRootHosting hosting;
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
        this.homeRoot = new HomeRoot(accounts, data);
        this.serverManager = new ServerManager(home, data);
        this.hosting = new HomeRootHosting(homeRoot, data);
        serverManager.homeRoot = hosting;
        hosting.restarter = serverManager::restart;
        hosting.console = serverManager::sendCommand;
        hosting.uuid = () -> {
            try {
                MsAuth.Session account = accounts.selected();
                return account == null ? null : account.uuid();
            } catch (Exception e) {
                return null;
            }
        };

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

        // Servers (J18-J22): Paper servers, their console and players, plugins, HomeRoot sharing.
        route("servers/versions", b -> ServerManager.SUPPORTED_VERSIONS);
        route("servers/list", b -> serverManager.listState());
        route("servers/create", b -> serverManager.create(b).toMap());
        route("servers/delete", b -> {
            serverManager.delete(Json.str(b.get("id"), ""));
            return Map.of("deleted", true);
        });
        route("servers/open", b -> {
            serverManager.openFolder(server(b).id());
            return Map.of("opened", true);
        });
        route("servers/start", b -> {
            ServerManager.ServerConfig s = server(b);
            return task("Start " + s.name(), "server", t -> {
                t.step("Paper " + s.version(), 0.2);
                serverManager.start(s.id(), t);
                return serverManager.stateOf(s.id());
            });
        });
        route("servers/stop", b -> {
            serverManager.stop(server(b).id());
            return Map.of("state", serverManager.stateOf(server(b).id()));
        });
        route("servers/restart", b -> {
            serverManager.restart(server(b).id());
            return Map.of("state", serverManager.stateOf(server(b).id()));
        });
        route("servers/logs", b -> serverManager.getLogs(server(b).id(), (int) Json.num(b.get("since"))));
        route("servers/command", b -> {
            serverManager.sendCommand(server(b).id(), Json.str(b.get("command"), ""));
            return Map.of("sent", true);
        });
        route("servers/players", b -> serverManager.getPlayers(server(b).id()));
        route("servers/player", b -> {
            serverManager.playerAction(server(b).id(), Json.str(b.get("action"), ""), Json.str(b.get("name")), Json.str(b.get("value")));
            return serverManager.getPlayers(server(b).id());
        });
        route("servers/bans", b -> serverManager.getBannedPlayers(server(b).id()));
        route("servers/pardon", b -> {
            serverManager.pardonPlayer(server(b).id(), Json.str(b.get("name")));
            return serverManager.getBannedPlayers(server(b).id());
        });
        route("servers/plugins", b -> ServerPlugins.list(serverManager.serverDir(server(b).id())));
        route("servers/plugin-search", b -> Json.parse(ServerPlugins.search(Json.str(b.get("query"), ""), server(b).version())));
        route("servers/plugin-install", b -> {
            ServerManager.ServerConfig s = server(b);
            return task("Install plugin " + Json.str(b.get("slug"), ""), "plugin", t -> Json.str(ServerPlugins.installModrinth(
                    serverManager.serverDir(s.id()), s.version(), Json.str(b.get("slug")), Json.str(b.get("versionId"), "")).get("file")));
        });
        route("servers/plugin-delete", b -> {
            ServerPlugins.delete(serverManager.serverDir(server(b).id()), Json.str(b.get("file")));
            return ServerPlugins.list(serverManager.serverDir(server(b).id()));
        });
        route("servers/features", b -> ServerPlugins.features(serverManager.serverDir(server(b).id())));
        route("servers/feature", b -> {
            ServerManager.ServerConfig s = server(b);
            String feature = Json.str(b.get("feature"), "");
            boolean on = Boolean.TRUE.equals(b.get("enable"));
            return task((on ? "Turn on " : "Turn off ") + feature, "plugin", t -> {
                ServerPlugins.setFeature(serverManager.serverDir(s.id()), s.version(), feature, on);
                return Json.write(ServerPlugins.features(serverManager.serverDir(s.id())));
            });
        });
        route("servers/share", b -> hosting.share(server(b).id()).toMap());
        route("servers/share-save", b -> {
            String id = server(b).id();
            hosting.save(id, Boolean.TRUE.equals(b.get("share")), Json.str(b.get("name"), ""),
                    !Boolean.FALSE.equals(b.get("voicechat")), !Boolean.FALSE.equals(b.get("geyser")),
                    Boolean.TRUE.equals(b.get("unlink")), "RUNNING".equals(serverManager.stateOf(id)));
            return hosting.share(id).toMap();
        });
        route("settings/homeroot", b -> {
            if (b.get("enabled") instanceof Boolean on) homeRoot.setEnabled(on);
            return Map.of("enabled", homeRoot.enabled());
        });
    }

    /** The server a route's body names by "id". */
    ServerManager.ServerConfig server(Map<String, Object> body) {
        String id = Json.str(body.get("id"), "");
        return serverManager.list().stream().filter(s -> s.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown server"));
    }

    public static void main(String[] args) throws Exception {
        MsAuth.LOG = System.out::println;
        if (args.length > 0 && "login".equals(args[0])) {
            MsAuth.cli();
            return;
        }
        Path home = Path.of(System.getProperty("welmebex.home", System.getProperty("user.home") + "/.welmebex"));
        Ui ui = new Ui(home);
        // Servers are stopped with the launcher, each given the time its stop allows to save its world.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ui.serverManager.stopAll();
            long until = System.currentTimeMillis() + 16_000;
            while (ui.serverManager.anyRunning() || ui.serverManager.list().stream()
                    .anyMatch(s -> "STOPPING".equals(ui.serverManager.stateOf(s.id())))) {
                if (System.currentTimeMillis() > until) break;
                try { Thread.sleep(200); } catch (InterruptedException e) { break; }
            }
        }, "stop-servers"));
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
