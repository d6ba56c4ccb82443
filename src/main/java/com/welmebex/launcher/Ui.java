/*
 * Builds the launcher's services from one home folder, links the server manager and the HomeRoot
 * hosting to each other, and registers every page action as a named route in one map. A loopback
 * HTTP server serves the page, a snapshot of all tasks, and POST /api/<name> calls, whose JSON
 * body goes to the route as a map and whose result goes back as JSON. Long work does not run on
 * the request thread: task starts it on a daemon worker pool and answers with a task id at once,
 * and the page then follows it by polling /api/tasks. Several fields are shared between routes and
 * background threads: selected, playing, opened, found and requestDir. main runs the command-line
 * sign-in, or else sets up shutdown hooks, the space saver, the social poller and the browser.
 */
package com.welmebex.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The start: owns the launcher's state and serves its page and JSON routes on 127.0.0.1. */
final class Ui {
    /**
     * Read from the welmebex.port system property, or 7467 when it is not set. main builds the
     * page address from the port the server really bound, so the printed address stays right even
     * when the bound port differs from this value.
     */
    static final int PORT = Integer.getInteger("welmebex.port", 7467);

    /**
     * Gets the parsed request body, or an empty map when the body is blank, and returns any value
     * Json.write can encode. handle turns an IllegalArgumentException or IllegalStateException
     * into a 400 answer and any other exception into a 500.
     */
    interface Route { Object run(Map<String, Object> body) throws Exception; }

    /**
     * The body of a task. The string it returns becomes the task's done message, and an exception
     * it throws fails the task.
     */
    interface Work { String run(Task task) throws Exception; }

    /**
     * The root of everything on disk: data, cache/mrpack and instances/<profile id> are all
     * resolved under it.
     */
    final Path home;
    /**
     * home/data, handed to HomeRoot, ServerManager, the hosting and each Game.
     */
    final Path data;
    final Profiles profiles;
    final Accounts accounts;
    final SpaceSaver spaceSaver;
    final SettingsSync settingsSync;
    final HomeRoot homeRoot;
    final ServerManager serverManager;
    final HomeRootHosting hosting;
    final Skins skins;

    /** The WelmeBex verification of the chosen account; Social asks it for a token. */
    final EloAuth eloAuth = new EloAuth();
    /**
     * Field initializers run before the constructor body. Social therefore receives this Ui while
     * home, profiles, accounts and the other final services are still unassigned.
     */
    final Social social = new Social(this);
    /** The ids of the profiles whose game is running; the space saver leaves them alone. */
    final Set<String> playing = ConcurrentHashMap.newKeySet();
    /** The profile chosen on the page; the background work that needs one reads it. */
    volatile String selected = "";
    /**
     * Filled only by route calls in the constructor. After that, handle only reads it, on the HTTP
     * threads.
     */
    final Map<String, Route> routes = new HashMap<>();
    /** A .mrpack handed over by OpenFile or the command line, until the page shows its preview. */
    volatile String opened;
    /** The games of the last import scan by key, with the profile folder a request came from. */
    final Map<String, Importer.Found> found = new ConcurrentHashMap<>();
    /**
     * The game folder that the last profile-bound import/scan read a request from. A scan with no
     * profile leaves it as it was.
     */
    volatile Path requestDir;
    /**
     * Daemon threads, so running tasks and the startup space-saver pass never keep the JVM alive
     * on their own.
     */
    final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "welmebex-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * The construction order matters. HomeRoot needs accounts, and the hosting needs homeRoot.
     */
    Ui(Path home) {
        this.home = home;
        this.data = home.resolve("data");
        this.profiles = new Profiles(home);
        this.accounts = new Accounts(home);
        this.spaceSaver = new SpaceSaver(home);
        this.settingsSync = new SettingsSync(home);
        this.skins = new Skins(home);
        this.homeRoot = new HomeRoot(accounts, data);
        this.serverManager = new ServerManager(home, data);
        this.hosting = new HomeRootHosting(homeRoot, data);
        // The server manager and the hosting each need the other, so the links are set only once
        // both objects exist.
        serverManager.homeRoot = hosting;
        hosting.restarter = serverManager::restart;
        hosting.console = serverManager::sendCommand;
        // Answers null both when no account is chosen and when reading the accounts throws, so the
        // hosting never sees an exception from this supplier.
        hosting.uuid = () -> {
            try {
                MsAuth.Session account = accounts.selected();
                return account == null ? null : account.uuid();
            } catch (Exception e) {
                return null;
            }
        };

        // Each profile's own map, plus an "outdated" flag that PackSync works out from the profile
        // and its game folder.
        route("profiles/list", b -> profiles.list().stream().map(p -> {
            Map<String, Object> m = p.toMap();
            m.put("outdated", PackSync.outdated(p, settingsSync.instance(p)));
            return m;
        }).toList());
        route("profiles/save", b -> {
            String id = Json.str(b.get("id"));
            Profiles.Profile old = id == null ? null : profiles.get(id);
            // A missing or unknown id creates a profile with a new id. An existing one keeps its
            // id, mods, icon and creation time, and keeps its loader version and pack unless the
            // body gives new ones. Only a new profile takes its mods from the loader: an empty
            // list for "vanilla", BASE_MODS for anything else. Memory defaults to 4096, and a
            // fractional number is cut down by the int cast, so 3072.9 becomes 3072.
            return profiles.save(new Profiles.Profile(old == null ? Profiles.newId() : id,
                    Json.str(b.get("name"), ""), Json.str(b.get("mc"), ""), Json.str(b.get("loader"), "vanilla"),
                    Json.str(b.get("loaderVersion"), old == null ? "" : old.loaderVersion()),
                    old != null ? old.mods() : "vanilla".equals(Json.str(b.get("loader"))) ? List.of() : Profiles.BASE_MODS,
                    b.get("memory") == null ? 4096 : (int) Json.num(b.get("memory")),
                    old == null ? "" : old.icon(), Json.str(b.get("pack"), old == null ? "" : old.pack()),
                    old == null ? System.currentTimeMillis() : old.created())).toMap();
        });
        route("profiles/select", b -> {
            // The stored id is the one the found profile reports. Routes whose body names no
            // profile fall back to it.
            selected = profiles.get(Json.str(b.get("id"), "")).id();
            return Map.of("selected", selected);
        });
        route("profiles/delete", b -> {
            profiles.delete(Json.str(b.get("id"), ""));
            return Map.of("deleted", true);
        });

        // Content, modpacks and imports
        route("modrinth/get", b -> {
            String path = Json.str(b.get("path"), "");
            // Only paths that Modrinth.allowed accepts are fetched. The answer is the parsed JSON,
            // not the raw text.
            if (!Modrinth.allowed(path)) throw new IllegalArgumentException("Not a Modrinth request the launcher makes: " + path);
            return Json.parse(Modrinth.get(path));
        });
        route("content/install", b -> {
            // The body's "profile" wins, and the chosen profile is the fallback.
            Profiles.Profile p = profiles.get(Json.str(b.get("profile"), selected));
            String project = Json.str(b.get("project"), "");
            // Each install gets its own empty HashSet. The done message is built from the "slug"
            // in install's result.
            return task("Installing " + project, "download", t -> Json.str(Modrinth.install(project, Json.str(b.get("version")),
                    p, settingsSync.instance(p), new HashSet<>(), t).get("slug")) + " installed");
        });
        route("content/list", b -> {
            Profiles.Profile p = profiles.get(Json.str(b.get("profile"), selected));
            // The first loader returned by Modrinth.modLoaders is the one used to judge the listed
            // content.
            return Content.list(settingsSync.instance(p), p.mc(), Modrinth.modLoaders(p).get(0), true);
        });
        route("content/toggle", b -> {
            Profiles.Profile p = profiles.get(Json.str(b.get("profile"), selected));
            Content.toggle(settingsSync.instance(p), Json.str(b.get("dir"), ""), Json.str(b.get("file")));
            return Map.of("toggled", true);
        });
        route("content/delete", b -> {
            Profiles.Profile p = profiles.get(Json.str(b.get("profile"), selected));
            Path dir = settingsSync.instance(p);
            String folder = Json.str(b.get("dir"), ""), file = Json.str(b.get("file"));
            // Only a named file is checked against the profile's default mods. A default mod is
            // refused with a 400 answer instead of being deleted.
            if (file != null && DefaultPack.protectedFile(p, dir, folder, file))
                throw new IllegalStateException(file + " is one of the default mods of " + p.name() + " and stays");
            Content.delete(dir, folder, file);
            return Map.of("deleted", true);
        });
        route("mrpack/preview", b -> packPreview(Path.of(Json.str(b.get("path"), ""))));
        route("mrpack/upload", b -> {
            // Kept in the home's cache so the install can read it again by path.
            Path file = home.resolve("cache").resolve("mrpack").resolve(Long.toString(System.nanoTime(), 36) + ".mrpack");
            Files.createDirectories(file.getParent());
            // The body's "data" is the pack's bytes as standard Base64. An empty value writes an
            // empty file.
            Files.write(file, Base64.getDecoder().decode(Json.str(b.get("data"), "")));
            return packPreview(file);
        });
        route("mrpack/install", b -> {
            Path pack = Path.of(Json.str(b.get("path"), ""));
            // The dry run refuses bad paths, hosts and loaders before a profile exists.
            Mrpack.Info info = Mrpack.preview(pack).info();
            // The profile is saved before the task starts, so the answer can carry it while the
            // download is still running. It always starts with 4096 of memory and an empty icon
            // and pack.
            Profiles.Profile p = profiles.save(new Profiles.Profile(Profiles.newId(), info.name(), info.mc(), info.loader(),
                    info.loaderVersion(), "vanilla".equals(info.loader()) ? List.of() : Profiles.BASE_MODS, 4096, "", "",
                    System.currentTimeMillis()));
            // Copied into a HashMap because the map returned by task cannot be changed.
            Map<String, Object> answer = new HashMap<>(task("Installing " + info.name(), "download", t -> {
                Mrpack.install(pack, settingsSync.instance(p), t);
                return info.name() + " installed as a profile";
            }));
            answer.put("profile", p.toMap());
            return answer;
        });
        route("mrpack/open", b -> {
            Path pack = Path.of(Json.str(b.get("path"), ""));
            // Only an existing regular file is remembered. Anything else gets a 400 answer and
            // leaves opened as it was.
            if (!Files.isRegularFile(pack)) throw new IllegalArgumentException("File not found: " + pack);
            opened = pack.toString();
            return Map.of("opened", opened);
        });
        // The page polls this: a pack opened from the desktop is shown once.
        route("mrpack/opened", b -> {
            String path = opened;
            // Cleared right after it is read, so the next poll answers null until another pack is
            // opened.
            opened = null;
            return path == null ? null : packPreview(Path.of(path));
        });
        route("fileassoc/status", b -> FileAssoc.status());
        route("fileassoc/default", b -> FileAssoc.makeDefault());
        route("import/scan", b -> {
            // Cleared first so that a key from an earlier scan can no longer be run.
            found.clear();
            List<Map<String, Object>> out = new ArrayList<>();
            String id = Json.str(b.get("profile"), selected);
            if (!id.isEmpty()) {
                requestDir = settingsSync.instance(profiles.get(id));
                Importer.Found request = Importer.fromRequest(requestDir);
                // The request found in the profile's folder is listed first. A later scan result
                // with the same key replaces it in found, but both stay in the returned list.
                if (request != null) { found.put(request.key(), request); out.add(request.toMap()); }
            }
            for (Importer.Found f : Importer.scan()) { found.put(f.key(), f); out.add(f.toMap()); }
            return out;
        });
        route("import/run", b -> {
            // Only keys from the latest scan are accepted.
            Importer.Found f = found.get(Json.str(b.get("key"), ""));
            if (f == null) throw new IllegalArgumentException("Scan for games first");
            if (!f.ok()) throw new IllegalStateException(f.note());
            // The id is made before the task starts, and it names both the new profile and the
            // folder under home/instances.
            String id = Profiles.newId();
            // requestDir is captured now. A scan that runs while the import is working cannot
            // change which folder's request gets cleared.
            Path fromRequest = "request".equals(f.key()) ? requestDir : null;
            return task("Importing " + f.name(), "download", t -> {
                // run's name parameter is the new profile's id, the folder the game is copied to.
                Profiles.Profile p = profiles.save(Importer.run(f, Boolean.TRUE.equals(b.get("worlds")), id,
                        home.resolve("instances").resolve(id), t));
                // The request is cleared only after the new profile has been saved.
                if (fromRequest != null) Importer.clearRequest(fromRequest);
                return p.name() + " imported";
            });
        });

        // Mod health: mod check, conflict solver and performance optimizer on the game folder
        // home/instances/<profile id> of the chosen profile.
        java.util.function.Function<Map<String, Object>, Profiles.Profile> healthProfile =
                b -> profiles.get(Json.str(b.get("id"), selected));
        // A blank loader version means "the newest at play", not known yet: null skips the loader checks.
        java.util.function.Function<Profiles.Profile, ModCheck.Env> healthEnv = p -> new ModCheck.Env(p.mc(),
                p.loaderVersion().isBlank() ? null : p.loaderVersion(), ModCheck.Env.currentJava());
        route("health/check", b -> {
            Profiles.Profile p = healthProfile.apply(b);
            List<ModCheck.Mod> mods = ModCheck.read(settingsSync.instance(p).resolve("mods"));
            // The mod count is a long, and each problem is sent as its own map.
            return Map.of("mods", (long) mods.size(),
                    "problems", ModCheck.check(mods, healthEnv.apply(p)).stream().map(ModCheck.Problem::toMap).toList());
        });
        route("health/solve", b -> {
            Profiles.Profile p = healthProfile.apply(b);
            return ConflictSolver.solve(ConflictSolver.context(p, settingsSync.instance(p), healthEnv.apply(p), ConflictSolver.ONLINE), null);
        });
        // Applies what the solver itself offered: the fix-all, or one problem's option picked by its key and index.
        route("health/solve-apply", b -> {
            // The solver runs again here, so only actions it offers now can be applied, never
            // actions the page sends.
            Profiles.Profile p = healthProfile.apply(b);
            ConflictSolver.Ctx ctx = ConflictSolver.context(p, settingsSync.instance(p), healthEnv.apply(p), ConflictSolver.ONLINE);
            Map<String, Object> solved = ConflictSolver.solve(ctx, null);
            List<Object> actions = List.of();
            // fixAll selects the solver's fix-all actions. A valid pick of a named problem,
            // checked below, replaces them.
            if (Boolean.TRUE.equals(b.get("fixAll"))) actions = Json.arr(Json.obj(solved.get("fixAll")).get("actions"));
            for (Object problem : Json.arr(solved.get("problems"))) {
                List<Object> options = Json.arr(Json.obj(problem).get("options"));
                int i = (int) Json.num(b.get("option"));
                // The option index has to fall inside that problem's options. For example, option
                // 1 of a problem with two options selects options.get(1), while option 2 selects
                // nothing.
                if (Json.obj(problem).get("key").equals(b.get("problem")) && i >= 0 && i < options.size())
                    actions = Json.arr(Json.obj(options.get(i)).get("actions"));
            }
            if (actions.isEmpty()) throw new IllegalArgumentException("That option is no longer offered");
            // actions is reassigned above, so the lambda needs this effectively final copy.
            List<Object> chosen = actions;
            return task("Fixing the mods of " + p.name(), "health", t -> {
                Map<String, Object> res = ConflictSolver.apply(ctx, chosen);
                List<String> lines = new java.util.ArrayList<>();
                // The done message lists what was done, then the text of each problem still left,
                // all joined with "; ".
                for (Object d : Json.arr(res.get("done"))) lines.add(String.valueOf(d));
                for (Object left : Json.arr(res.get("problems"))) lines.add(Json.str(Json.obj(left).get("text")));
                return String.join("; ", lines);
            });
        });
        route("health/undo-info", b -> {
            Path dir = settingsSync.instance(healthProfile.apply(b));
            // Reports what each of the two tools can undo in this game folder.
            return Map.of("conflicts", ConflictSolver.undoInfo(dir), "optimizer", PerfOptimizer.undoInfo(dir));
        });
        route("health/solve-undo", b -> ConflictSolver.undo(settingsSync.instance(healthProfile.apply(b))));
        route("health/optimize", b -> {
            Profiles.Profile p = healthProfile.apply(b);
            return PerfOptimizer.plan(p, settingsSync.instance(p), Game.osName(), PerfOptimizer.ONLINE);
        });
        // The checked items are keys of the plan; apply takes only the plan's own items with those keys.
        route("health/optimize-apply", b -> {
            Profiles.Profile p = healthProfile.apply(b);
            Path dir = settingsSync.instance(p);
            List<String> keys = Json.arr(b.get("keys")).stream().map(String::valueOf).toList();
            // Inside the task the plan is built again, and the chosen keys are matched against
            // that fresh plan. Keys it no longer has are not applied. Each key is turned into a
            // string with String.valueOf first.
            return task("Optimizing " + p.name(), "health", t -> Json.str(PerfOptimizer.apply(p, dir,
                    PerfOptimizer.plan(p, dir, Game.osName(), PerfOptimizer.ONLINE), keys,
                    PerfOptimizer.MODRINTH, ModFeed::jar, t).get("summary")));
        });
        route("health/optimize-undo", b -> PerfOptimizer.undo(settingsSync.instance(healthProfile.apply(b))));

        // Sign-in and play
        ModFeed.start(home);
        route("accounts/list", b -> {
            // The uuid of the chosen account becomes "selected", or "" when there is none.
            MsAuth.Session chosen = accounts.selected();
            // Names and ids only: the tokens stay in accounts.json.
            return Map.of("selected", chosen == null ? "" : chosen.uuid(), "accounts",
                    accounts.list().stream().map(s -> Map.of("name", s.name(), "uuid", s.uuid())).toList());
        });
        route("accounts/signin", b -> {
            // The device code is fetched before the task starts, so the answer carries the code
            // and address at once. The task then ends only when MsAuth.finish returns.
            MsAuth.Device device = MsAuth.start();
            Map<String, Object> answer = new LinkedHashMap<>(task("Microsoft sign-in", "account", t -> {
                // A step value of -1 is passed, unlike the fractions between 0 and 1 used
                // elsewhere.
                t.step("Open " + device.uri() + " and enter the code " + device.userCode(), -1);
                MsAuth.Session s = MsAuth.finish(device);
                accounts.put(s);
                return "Signed in as " + s.name() + " (" + s.uuid() + ")";
            }));
            answer.put("code", device.userCode());
            answer.put("address", device.uri());
            return answer;
        });
        route("accounts/select", b -> {
            accounts.select(Json.str(b.get("uuid"), ""));
            return Map.of("selected", Json.str(b.get("uuid"), ""));
        });
        route("accounts/remove", b -> {
            accounts.remove(Json.str(b.get("uuid"), ""));
            return Map.of("removed", true);
        });
        route("play/start", b -> {
            // server defaults to "" and goes through play into game.prepare.
            Profiles.Profile p = profiles.get(Json.str(b.get("id"), selected));
            String server = Json.str(b.get("server"), "");
            return task("Play " + p.name(), "play", t -> play(p, server, t));
        });
        route("play/addWelmebex", b -> {
            Profiles.Profile p = profiles.get(Json.str(b.get("id"), selected));
            if (!"fabric".equals(p.loader())) throw new IllegalArgumentException("WelmeBex needs a Fabric profile");
            // One bundled (or newer feed) jar per Minecraft version; ModFeed.FILE's grammar.
            String file = "welmebex-" + p.mc() + ".jar";
            byte[] jar = ModFeed.jar(file);
            if (jar == null) throw new IllegalArgumentException("No build for Minecraft " + p.mc() + " yet");
            Path mods = settingsSync.instance(p).resolve("mods");
            Files.createDirectories(mods);
            // Overwrites any file of the same name in the profile's mods folder.
            Files.write(mods.resolve(file), jar);
            return Map.of("added", file);
        });
        // Fetches the service's modpack list and keeps only the entries whose "source" is "list".
        route("play/packs", b -> Json.arr(Json.obj(Json.parse(Net.get(Queue.BASE + "/api/client/modpacks"))).get("packs"))
                .stream().filter(o -> "list".equals(Json.obj(o).get("source"))).toList());
        route("play/bind", b -> {
            Profiles.Profile p = profiles.get(Json.str(b.get("id"), selected));
            String pack = Json.str(b.get("pack"), "");
            // A blank pack clears the binding. Any other value is stored behind PackSync.PREFIX,
            // which play strips off again.
            return profiles.save(new Profiles.Profile(p.id(), p.name(), p.mc(), p.loader(), p.loaderVersion(), p.mods(),
                    p.memory(), p.icon(), pack.isBlank() ? "" : PackSync.PREFIX + pack, p.created())).toMap();
        });

        // Servers: Paper servers, their console and players, plugins, HomeRoot sharing.
        route("servers/versions", b -> ServerManager.SUPPORTED_VERSIONS);
        route("servers/list", b -> serverManager.listState());
        // ServerManager.create receives the whole body.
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
                // The task's done message is the server's state once start returns.
                serverManager.start(s.id(), t);
                return serverManager.stateOf(s.id());
            });
        });
        route("servers/stop", b -> {
            serverManager.stop(server(b).id());
            // The server is looked up again after stopping, and the answer is its state at that
            // moment.
            return Map.of("state", serverManager.stateOf(server(b).id()));
        });
        route("servers/restart", b -> {
            serverManager.restart(server(b).id());
            return Map.of("state", serverManager.stateOf(server(b).id()));
        });
        // The body's "since" is cast to an int and passed to getLogs.
        route("servers/logs", b -> serverManager.getLogs(server(b).id(), (int) Json.num(b.get("since"))));
        route("servers/command", b -> {
            serverManager.sendCommand(server(b).id(), Json.str(b.get("command"), ""));
            return Map.of("sent", true);
        });
        route("servers/players", b -> serverManager.getPlayers(server(b).id()));
        route("servers/player", b -> {
            serverManager.playerAction(server(b).id(), Json.str(b.get("action"), ""), Json.str(b.get("name")), Json.str(b.get("value")));
            // Answers with the player list as it stands after the action.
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
            // The done message is the "file" from the install result, and versionId defaults to
            // "".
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
            // Turns the feature on only when "enable" is exactly true, and off otherwise.
            boolean on = Boolean.TRUE.equals(b.get("enable"));
            return task((on ? "Turn on " : "Turn off ") + feature, "plugin", t -> {
                ServerPlugins.setFeature(serverManager.serverDir(s.id()), s.version(), feature, on);
                // The done message is the feature list after the change, written as JSON.
                return Json.write(ServerPlugins.features(serverManager.serverDir(s.id())));
            });
        });
        route("servers/share", b -> hosting.share(server(b).id()).toMap());
        route("servers/share-save", b -> {
            String id = server(b).id();
            // share and unlink count only when they are exactly true. voicechat and geyser stay on
            // unless they are exactly false. The hosting is also told whether the server is
            // RUNNING right now.
            hosting.save(id, Boolean.TRUE.equals(b.get("share")), Json.str(b.get("name"), ""),
                    !Boolean.FALSE.equals(b.get("voicechat")), !Boolean.FALSE.equals(b.get("geyser")),
                    Boolean.TRUE.equals(b.get("unlink")), "RUNNING".equals(serverManager.stateOf(id)));
            return hosting.share(id).toMap();
        });
        route("settings/homeroot", b -> {
            // Changed only when "enabled" is a JSON boolean. Any other body just reports the
            // current setting.
            if (b.get("enabled") instanceof Boolean on) homeRoot.setEnabled(on);
            return Map.of("enabled", homeRoot.enabled());
        });

        // Social: the page reaches the service only through Social, which holds the token.
        route("social/verify", b -> {
            // A new verification is forced only when "force" is exactly true.
            eloAuth.ensure(accounts, Boolean.TRUE.equals(b.get("force")));
            return Map.of("state", eloAuth.state, "player", playerName());
        });
        // One route per allowed Social endpoint, each with its own name. The loop variable is a
        // fresh variable on each pass, so every lambda keeps its own ep.
        for (String ep : Social.ALLOWED.keySet()) route("social/" + ep, b -> social.call(ep, b));
        route("social/feed", b -> {
            Map<String, Object> m = new LinkedHashMap<>();
            // feed runs first, so the counters added next are read after it.
            m.put("messages", social.feed(Boolean.TRUE.equals(b.get("viewing"))));
            m.put("unread", social.unread);
            m.put("pendingFriends", social.pendingFriends);
            m.put("pendingInvites", social.pendingInvites);
            m.put("pollError", social.pollError);
            m.put("verification", eloAuth.state);
            return m;
        });

        // Skins, feedback, crash share and settings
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
            Path dir = settingsSync.instance(p);
            // The newest crash report in the profile's game folder, or null when it has none.
            Path log = CrashShare.newestCrash(dir);
            // With no report, upload refuses the empty text with its own "nothing to share" message.
            Map<String, Object> meta = new HashMap<>(Map.of("mods", CrashShare.modNames(dir),
                    "profile", p.name(), "mc", p.mc(), "loader", p.loader()));
            // The metadata always names the profile, its Minecraft version, its loader and its
            // mods, even when there is no report to send.
            return CrashShare.upload(log == null ? "" : CrashShare.read(log), meta);
        });
        route("spacesaver/settings", b -> spaceSaver.settings());
        route("spacesaver/save", b -> {
            // days defaults to 3 when the body leaves it out.
            spaceSaver.save(Boolean.TRUE.equals(b.get("enabled")), b.get("days") == null ? 3 : Json.num(b.get("days")));
            return spaceSaver.settings();
        });
        // Passing playing means profiles with a running game are not offloaded. The true here
        // differs from main's startup pass, which passes false.
        route("spacesaver/run", b -> Map.of("freed", spaceSaver.run(profiles.list(), playing, true)));
        route("sync/settings", b -> settingsSync.settings());
        route("sync/save", b -> {
            // Each flag counts only when it is exactly true, so a missing one turns that part off.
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
            // null when the system has no GPU preference store.
            GpuPref.Reg reg = GpuPref.system();
            // Off Windows there is no store to switch; the state then says unavailable.
            if (reg != null) GpuPref.set(reg, GpuPref.gameExe(), Boolean.TRUE.equals(b.get("on")));
            return GpuPref.state(reg, GpuPref.gameExe());
        });
    }

    /** A profile's play, in the launcher's order: restore, feed check, default mods, list pack, settings,
     *  account renewal, game command, start, .last-played; then waits for the game and explains its exit. */
    String play(Profiles.Profile p, String server, Task t) throws Exception {
        // Everything below works in this game folder, resolved through settingsSync.
        Path dir = settingsSync.instance(p);
        // Offloaded files are brought back before the feed, pack sync or game look at the folder.
        SpaceSaver.restore(dir, t);
        ModFeed.beforePlay(t);
        if (DefaultPack.applies(p)) DefaultPack.sync(p, dir, t);
        if (PackSync.managed(p)) {
            // The pack id is the stored pack minus PackSync.PREFIX. When PackSync.pack returns
            // null, the profile stays as it is.
            Map<String, Object> pack = PackSync.pack(p.pack().substring(PackSync.PREFIX.length()));
            // The sync may adopt the pack's Minecraft and loader version: keep what it returns.
            if (pack != null) p = profiles.save(PackSync.sync(p, dir, pack, t));
        }
        // Receives the full profile list, not just this profile.
        settingsSync.apply(p, profiles.list(), t);
        MsAuth.Session account = accounts.selected();
        // Checked only after the folder has been restored and synced, so those steps run even for
        // a player who is not signed in.
        if (account == null) throw new IllegalStateException("Sign in with Microsoft first");
        try {
            // The renewed session replaces the stored one. Only an IOException is tolerated here,
            // and any other failure ends the play with that error.
            account = MsAuth.refresh(account.refreshToken());
            accounts.put(account);
        } catch (IOException e) {
            // Microsoft is only unreachable for now: the stored session still starts the game.
            MsAuth.log(e.getMessage());
        }
        // The task is attached before prepare runs.
        Game game = new Game(data, dir);
        game.task = t;
        t.step("Preparing Minecraft " + p.mc(), 0.05);
        List<String> command = game.prepare(p.mc(), p.loader(), p.loaderVersion(), Auth.Account.of(account),
                p.memory(), server);
        MsAuth.log(Game.forLog(command));
        t.step("Playing " + p.name(), -1);
        Process running = Game.run(command, dir);
        // Written once the game process has started, with the start time in milliseconds.
        Bootstrap.atomic(dir.resolve(".last-played"), Long.toString(System.currentTimeMillis()));
        int code;
        // The id is in playing only while this thread waits. The finally removes it even when the
        // wait is interrupted.
        playing.add(p.id());
        try {
            code = running.waitFor();
        } finally {
            playing.remove(p.id());
        }
        // Only exit code 0 counts as a normal end, and it still returns the hint for that code.
        if (code == 0) return Game.exitHint(code);
        // Fabric writes its refusal to the game log; the game's own output went to the launcher's.
        Path log = dir.resolve("logs").resolve("latest.log");
        String output = Files.isRegularFile(log) ? Files.readString(log) : "";
        // When Fabric refused the mods, its reasons are matched against the jars in the mods
        // folder. If nothing matches, the raw Fabric lines are used. Either list becomes the
        // task's error, one problem per line.
        if (ModCheck.fabricRefused(output)) {
            List<String> problems = ModCheck.fromFabric(output, ModCheck.read(dir.resolve("mods"))).stream()
                    .map(ModCheck.Problem::text).toList();
            if (problems.isEmpty()) problems = ModCheck.fabricLines(output);
            if (!problems.isEmpty()) throw new IllegalStateException(String.join("\n", problems));
        }
        // Every other non-zero exit fails the task with the hint for its code. For example, code 1
        // with no Fabric refusal gives exitHint(1).
        throw new IllegalStateException(Game.exitHint(code));
    }

    /** The server a route's body names by "id". */
    ServerManager.ServerConfig server(Map<String, Object> body) {
        // A missing id becomes "", which matches no server. Unknown ids end as a 400 answer.
        String id = Json.str(body.get("id"), "");
        return serverManager.list().stream().filter(s -> s.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown server"));
    }

    public static void main(String[] args) throws Exception {
        MsAuth.LOG = System.out::println;
        // "login" runs the command-line sign-in and returns without building a Ui or starting the
        // server.
        if (args.length > 0 && "login".equals(args[0])) {
            MsAuth.cli();
            return;
        }
        // The home is the welmebex.home property, or .welmebex in the user's home folder.
        Path home = Path.of(System.getProperty("welmebex.home", System.getProperty("user.home") + "/.welmebex"));
        Ui ui = new Ui(home);
        // java -jar welmebex-launcher.jar FILE.mrpack: the page shows that pack's preview.
        if (args.length > 0) ui.opened = Path.of(args[0]).toAbsolutePath().normalize().toString();

        // Servers are stopped with the launcher, each given the time its stop allows to save its world.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ui.serverManager.stopAll();
            // Waits at most 16 seconds, checking every 200 ms, while any server is running or
            // stopping. An interrupt ends the wait early.
            long until = System.currentTimeMillis() + 16_000;
            while (ui.serverManager.anyRunning() || ui.serverManager.list().stream()
                    .anyMatch(s -> "STOPPING".equals(ui.serverManager.stateOf(s.id())))) {
                if (System.currentTimeMillis() > until) break;
                try { Thread.sleep(200); } catch (InterruptedException e) { break; }
            }
        }, "stop-servers"));

        // The space saver offloads idle profiles by itself at start when it is on.
        if (Boolean.TRUE.equals(ui.spaceSaver.settings().get("enabled")))
            ui.workers.submit(() -> MsAuth.log("Space saver freed " + ui.spaceSaver.run(ui.profiles.list(), ui.playing, false) + " bytes"));
        HttpServer server = ui.serve(PORT);
        // Social: verify in the background, poll while the launcher runs, go offline at exit.
        ui.eloAuth.ensure(ui.accounts, false);
        Thread poller = new Thread(() -> {
            while (true) {
                // Polls, then sleeps five seconds. An interrupt ends the thread, and as a daemon
                // it never holds the JVM open.
                ui.social.poll();
                // Every five seconds: often enough for chat, light on the service.
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
            }
        }, "welmebex-social-poll");
        poller.setDaemon(true);
        poller.start();
        // A second, separate hook. The JVM runs shutdown hooks concurrently in no set order, so
        // this one does not wait for the servers to stop.
        Runtime.getRuntime().addShutdownHook(new Thread(ui.social::presenceOffline));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.out.println("WelmeBex Launcher: " + url);
        // The browser opens only on a desktop that supports BROWSE. A failure is only printed, and
        // the address printed above still works.
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception e) {
                System.out.println("Could not open a browser: " + e.getMessage());
            }
        }
        // Keeps the .mrpack association of an installed launcher pointing at this install.
        FileAssoc.refresh();
    }

    /**
     * A later route with the same name replaces the earlier one.
     */
    void route(String name, Route r) { routes.put(name, r); }

    /** A .mrpack's dry run for the page: what it is and what it would bring. */
    static Map<String, Object> packPreview(Path pack) throws Exception {
        Mrpack.Preview v = Mrpack.preview(pack);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", pack.toString()); m.put("name", v.info().name()); m.put("version", v.info().version());
        m.put("summary", v.info().summary()); m.put("mc", v.info().mc()); m.put("loader", v.info().loader());
        m.put("loaderVersion", v.info().loaderVersion()); m.put("mods", v.mods()); m.put("resourcepacks", v.resourcepacks());
        m.put("shaderpacks", v.shaderpacks()); m.put("files", v.files()); m.put("overrides", v.overrides());
        m.put("overrideBytes", v.overrideBytes());
        return m;
    }

    /** Runs long work on a worker thread as a Task; the page follows it through /api/tasks. */
    Map<String, Object> task(String title, String icon, Work work) {
        // The task is created before the work is submitted, so its id can be answered at once.
        Task t = Task.start(title, icon);
        workers.submit(() -> {
            try {
                t.done(work.run(t));
            } catch (Exception e) {
                // Logged with the task's title before the failure is recorded on the task.
                MsAuth.log(title + " failed: " + e);
                t.fail(e);
            }
        });
        return Map.of("task", t.id);
    }

    HttpServer serve(int port) throws Exception {
        // Bound to the loopback address only. A backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // A separate pool from workers, used only for handling requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) {
        // The exchange is closed on every path, including after a failure.
        try (ex) {
            String path = ex.getRequestURI().getPath();
            // The page is the bundled /ui/index.html resource.
            if (path.equals("/") || path.equals("/index.html")) {
                try (InputStream in = Ui.class.getResourceAsStream("/ui/index.html")) {
                    send(ex, 200, "text/html; charset=utf-8", in.readAllBytes());
                }
                return;
            }
            // Answered for any method, ahead of the POST-only routes.
            if (path.equals("/api/tasks")) {
                send(ex, 200, "application/json", Json.write(Task.snapshot()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The route name is the path after "/api/". For example, /api/servers/list becomes
            // "servers/list".
            Route r = path.startsWith("/api/") ? routes.get(path.substring(5)) : null;
            // Unknown routes and non-POST requests both get a JSON 404.
            if (r == null || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "application/json", Json.write(Map.of("error", "Not found")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            int status = 200;
            Object answer;
            try {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // A blank body becomes an empty, changeable map, so routes can call get without a
                // null check.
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
        // slim is sent both as a boolean and as the model name, "slim" or "classic".
        return Map.of("png", "data:image/png;base64," + Base64.getEncoder().encodeToString(s.png()),
                "slim", s.slim(), "model", s.slim() ? "slim" : "classic");
    }

    private static Map<String, Object> error(Exception e) {
        // An exception with no message falls back to its toString, so the answer is never an empty
        // error.
        return Map.of("error", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is known before sending, so the response uses a fixed length.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** The selected profile's Minecraft version; empty while none is chosen. */
    String currentMc() {
        // Looked up in the full list each time. Answers "" when no profile matches selected.
        return profiles.list().stream().filter(p -> p.id().equals(selected)).map(Profiles.Profile::mc).findFirst().orElse("");
    }

    /** The chosen account's player name; empty while nobody is signed in. */
    String playerName() {
        try {
            MsAuth.Session s = accounts.selected();
            // Any failure reading the accounts also gives "".
            return s == null ? "" : s.name();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The WelmeBex token of the chosen account, null while not verified. Another chosen account is
     * verified again first, and no token is given while that check runs; fresh (asked after a new
     * verification) needs no more.
     */
    Queue.Identity identity(boolean fresh) {
        // Checks the chosen account on every call without forcing a new verification. No token is
        // handed out while the state is "verifying" or while no token is held.
        eloAuth.ensure(accounts, false);
        String t = "verifying".equals(eloAuth.state) ? null : eloAuth.token;
        return t == null ? null : new Queue.Identity(t);
    }

    /** True when version a is strictly newer than version b. */
    static boolean newer(String a, String b) { return FabricVersions.compare(a, b) > 0; }

    /** Whether the jar's mod metadata names that mod id. */
    static boolean hasModId(Path jar, String id) { return ModCheck.readJar(jar).ids().contains(id); }
}
