package com.welmebex.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HomeRoot service's client: its switch in Settings, the homeroot-link plugin builds and their
 * downloads, and the account token. The token comes from a Minecraft login against HomeRoot's login
 * listener with the chosen account (McLink), exchanged for an access token and cached per account.
 */
final class HomeRoot {
    static final String HOST = "homeroot.welmebex.top";
    static final String API = "https://" + HOST + "/v1/";
    // The login listener is a raw Minecraft socket that no proxy setting reaches, so its host:port
    // can be overridden like MsAuth's endpoints.
    static String LOGIN = System.getProperty("welmebex.homeroot.login", HOST + ":25565");

    record Build(String version, String file, String sha256) {}

    /** A downloaded plugin jar, not yet checked, and the SHA-256 its build promised. */
    record Download(Path file, String sha256) {}

    final Accounts accounts;
    final Path settings;
    // Access tokens by account UUID; the account the last one was got for is the one rotate renews.
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private volatile String lastUuid = "";

    HomeRoot(Accounts accounts, Path dataDir) {
        this.accounts = accounts;
        settings = dataDir.resolve("homeroot-settings.json");
    }

    /** The switch in Settings > HomeRoot; on until the user turns it off. */
    boolean enabled() {
        try {
            return !Boolean.FALSE.equals(Json.obj(Json.parse(Files.readString(settings))).get("enabled"));
        } catch (Exception ignored) {
            return true;
        }
    }

    void setEnabled(boolean on) throws Exception {
        Bootstrap.atomic(settings, Json.write(Map.of("enabled", on)));
    }

    /** The current plugin builds: {"builds": [{platform, minecraft: [...], version, file, sha256}]}. */
    Map<String, Object> latest() throws Exception {
        return Json.obj(Json.parse(Net.get(API + "builds/latest")));
    }

    /** The newest build for this platform and Minecraft version, or null when HomeRoot has none. */
    static Build pick(Map<String, Object> latest, String platform, String mcVersion) {
        Build best = null;
        for (Object raw : Json.arr(latest.get("builds"))) {
            Map<String, Object> b = Json.obj(raw);
            if (!platform.equals(Json.str(b.get("platform"))) || !Json.arr(b.get("minecraft")).contains(mcVersion)) continue;
            String version = Json.str(b.get("version"), ""), file = Json.str(b.get("file"), ""), sha = Json.str(b.get("sha256"), "");
            // The file name becomes a path under plugins, and the hash is compared with Net.hex's
            // lower-case hex, so anything else is skipped.
            if (!file.matches(HomeRootHosting.PLUGIN_RE) || !sha.matches("[0-9a-f]{64}")) continue;
            if (best == null || Ui.newer(version, best.version())) best = new Build(version, file, sha);
        }
        return best;
    }

    /** Fetches the build's jar into a scratch folder; place checks it before it is used. */
    Download download(Build build) throws Exception {
        Path file = Files.createTempDirectory("homeroot").resolve(build.file());
        try {
            Net.file(API + "plugins/" + build.file(), file, "SHA-256", null);
        } catch (Exception e) {
            Files.deleteIfExists(file.getParent());
            throw e;
        }
        return new Download(file, build.sha256());
    }

    /** Moves a download onto target only when its SHA-256 is the build's; the scratch copy goes either way. */
    static void place(Download downloaded, Path target) throws Exception {
        try {
            if (!Net.hex("SHA-256", downloaded.file()).equals(downloaded.sha256()))
                throw new IOException("Hash mismatch for " + downloaded.file().getFileName());
            Files.createDirectories(target.getParent());
            Files.move(downloaded.file(), target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(downloaded.file());
            Files.deleteIfExists(downloaded.file().getParent());
        }
    }

    /** Makes a file (or folder) readable by its owner only. */
    static void restrict(Path file, boolean dir) throws IOException {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(dir ? "rwx------" : "rw-------"));
        } catch (UnsupportedOperationException e) {
            // No POSIX permissions (Windows): take access from everyone, then give it back to the owner.
            File f = file.toFile();
            f.setReadable(false, false);
            f.setWritable(false, false);
            f.setReadable(true, true);
            f.setWritable(true, true);
        }
    }

    /**
     * The chosen account's HomeRoot access token: the cached one, or with signIn a fresh one from a
     * Minecraft login against HomeRoot (null without signIn when none is cached).
     */
    String accessToken(boolean signIn) throws Exception {
        MsAuth.Session account = accounts.selected();
        if (account == null) throw new IllegalStateException("Sign in with a Microsoft account first.");
        String cached = tokens.get(account.uuid());
        if (cached != null || !signIn) return cached;
        int colon = LOGIN.lastIndexOf(':');
        // Join registers the server hash for this account with the session server, as the game
        // does when it joins a server; HomeRoot checks it before it hands out the code.
        String code = McLink.fetchCode(LOGIN.substring(0, colon), Integer.parseInt(LOGIN.substring(colon + 1)), HOST,
                account.name(), account.uuid(), EloAuth.join(account));
        String token = Json.str(Json.obj(Json.parse(Net.post(API + "token", Json.write(Map.of("code", code))))).get("access_token"), "");
        tokens.put(account.uuid(), token);
        lastUuid = account.uuid();
        return token;
    }

    /** Drops the cached token of this account, so the next accessToken(true) signs in again. */
    void invalidateAccess(String uuid) {
        tokens.remove(uuid);
    }

    /**
     * Replaces the last token, once it was stripped from a config.yml, so a copy left on disk is
     * worth nothing. On failure the cached one is dropped and the next start signs in again.
     */
    void rotate() {
        String uuid = lastUuid, old = tokens.get(uuid);
        if (old == null) return;
        try {
            String fresh = Json.str(Json.obj(Json.parse(Net.post(API + "token/rotate",
                    Json.write(Map.of("access_token", old))))).get("access_token"), "");
            tokens.put(uuid, fresh);
        } catch (Exception e) {
            tokens.remove(uuid);
            MsAuth.log("HomeRoot token rotation failed: " + e.getMessage());
        }
    }
}
