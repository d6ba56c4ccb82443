package com.welmebex.launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** Looks up player skins: Mojang first, the WelmeBex skin service as fallback.
 *  Downloaded skins are cached on disk for six hours. */
final class Skins {
    /**
     * The png bytes are handed out as is; slim is the arm model, from Mojang's metadata or guessed
     * by fromPng.
     */
    record Skin(byte[] png, boolean slim) {}

    /** Overridable endpoints; setting the API override also lifts the textures-host check. */
    static final String MOJANG_API     = System.getProperty("welmebex.mojang.api",     "https://api.mojang.com");
    static final String MOJANG_SESSION = System.getProperty("welmebex.mojang.session", "https://sessionserver.mojang.com");
    /**
     * Only the API override switches test mode; overriding the session host alone keeps the
     * textures-host check and the https upgrade.
     */
    static final boolean TEST_HOSTS    = System.getProperty("welmebex.mojang.api") != null;
    /**
     * Six hours in milliseconds: 6 * 3,600,000 = 21,600,000.
     */
    static final long TTL_MS = 6 * 3600_000L;

    final Path dir;

    Skins(Path home) { this.dir = home.resolve("cache").resolve("skins"); }

    /** Mojang first, WelmeBex as backup. Throws only when neither has a skin and Mojang
     *  failed with an error, so a transient outage is not taken as "this player has no skin". */
    Skin get(String name) throws Exception {
        // Mojang's error is held back so the WelmeBex fallback still gets its turn.
        Exception mojangErr = null;
        try { Skin s = mojang(name); if (s != null) return s; }
        catch (Exception e) { mojangErr = e; }
        Skin fb = welmebex(name);
        if (fb != null) return fb;
        if (mojangErr != null) throw mojangErr; // neither had it, but Mojang failed -> transient
        return null;                            // both answered "no skin" -> honestly has none
    }

    /** WelmeBex' own skin service. Accepts a player name or a UUID (dashes optional);
     *  any failure yields null. */
    static final String ELO_SKINS = System.getProperty("welmebex.skin.fallback", "https://launcher.example/skin/");
    private Skin welmebex(String name) {
        try {
            if (name == null) return null;
            // A dashed UUID becomes 32 hex digits here; a name has no dashes, so it passes through
            // unchanged.
            String u = name.trim().replace("-", "");
            // Anything not shaped like a name or a UUID never reaches the URL or the cache path.
            if (!u.matches("[A-Za-z0-9_]{1,16}") && !u.matches("[0-9a-fA-F]{32}")) return null;
            // Lowercase the cache file name only; the request URL keeps the caller's spelling.
            String file = u.toLowerCase(java.util.Locale.ROOT);
            Path cache = dir.resolve("el-" + file + ".png");
            // The cache file's mtime is its age; a fresh file skips the network entirely.
            if (Files.exists(cache) && System.currentTimeMillis() - Files.getLastModifiedTime(cache).toMillis() < TTL_MS)
                return fromPng(Files.readAllBytes(cache));
            // Only a 200 with PNG bytes writes the cache; a bad fetch keeps the last good cache.
            HttpResponse<byte[]> r = Net.HTTP.send(HttpRequest.newBuilder(URI.create(ELO_SKINS + u))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "WelmeBex/WelmeBexLauncher/0.15.67 (launcher.example)").build(), HttpResponse.BodyHandlers.ofByteArray());
            // b is read before the status is checked, but it is only trusted once the checks below
            // pass.
            byte[] b = r.body();
            // PNG signature: bytes 1-3 are 'P', 'N', 'G'.
            if (r.statusCode() == 200 && b.length >= 100 && b.length <= 262_144
                    && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
                Files.createDirectories(dir);
                Files.write(cache, b);
                return fromPng(b);
            }
            // A failed or odd response falls back to the cache even when it is past the TTL.
            if (Files.exists(cache)) return fromPng(Files.readAllBytes(cache)); // serve the last good face
            return null;
        } catch (Exception e) { return null; }
    }

    /** Wraps PNG bytes, taking the skin as slim when column 54 of the arm rows (y 20-31) is
     *  fully transparent on a 64px-tall skin: 3px-wide arms end at 53, 4px-wide ones at 55. */
    static Skin fromPng(byte[] png) {
        // Any unreadable or short image leaves slim false, so classic is the default.
        boolean slim = false;
        try {
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(png));
            // Only 64px-tall skins have the separate arm area; 32px-tall skins are always classic.
            if (im != null && im.getHeight() >= 64) {
                slim = true;
                for (int y = 20; y < 32 && slim; y++)
                    if ((im.getRGB(54, y) >>> 24) != 0) slim = false;
            }
        } catch (Exception ignored) {}
        return new Skin(png, slim);
    }

    /**
     * Returns null when the player or the skin does not exist; throws on network or parse errors
     * unless a cached png exists.
     */
    private Skin mojang(String name) throws Exception {
        String uuid = uuid(name);
        if (uuid == null) return null;
        // The .txt file holds "slim" or "classic" and must exist alongside the png for the fast
        // path.
        Path png = dir.resolve(uuid + ".png"), meta = dir.resolve(uuid + ".txt");
        // A cached skin within the TTL answers without asking Mojang.
        if (Files.exists(png) && Files.exists(meta) && System.currentTimeMillis() - Files.getLastModifiedTime(png).toMillis() < TTL_MS)
            return new Skin(Files.readAllBytes(png), "slim".equals(Files.readString(meta).trim()));
        try {
            Map<?,?> profile = Json.obj(Json.parse(Net.get(MOJANG_SESSION + "/session/minecraft/profile/" + uuid)));
            String texB64 = null;
            for (Object o : Json.arr(profile.get("properties"))) {
                Map<?,?> p = Json.obj(o);
                if ("textures".equals(p.get("name"))) texB64 = Json.str(p.get("value"));
            }
            // A profile without a textures property has no skin.
            if (texB64 == null) return null;
            Map<?,?> t = Json.obj(Json.obj(Json.obj(Json.parse(new String(Base64.getDecoder().decode(texB64), StandardCharsets.UTF_8))).get("textures")).get("SKIN"));
            String url = Json.str(t.get("url"));
            // Image bytes come only from Mojang's textures host, unless test hosts are configured.
            if (url == null || !(TEST_HOSTS || url.startsWith("http://textures.minecraft.net/") || url.startsWith("https://textures.minecraft.net/"))) return null;
            boolean slim = "slim".equals(Json.str(Json.obj(t.get("metadata")).get("model")));
            // Outside test mode the http URL is upgraded to https before fetching.
            HttpResponse<byte[]> r = Net.HTTP.send(HttpRequest.newBuilder(URI.create(TEST_HOSTS ? url : url.replace("http://", "https://"))).timeout(Duration.ofSeconds(10)).header("User-Agent", "WelmeBex/WelmeBexLauncher/0.15.67 (launcher.example)").build(), HttpResponse.BodyHandlers.ofByteArray());
            // Unlike the WelmeBex path, there is no PNG signature check here; only the status and
            // a 256 KiB cap are checked.
            if (r.statusCode() != 200 || r.body().length > 262_144) return null;
            Files.createDirectories(dir);
            Files.write(png, r.body());
            Files.writeString(meta, slim ? "slim" : "classic");
            return new Skin(r.body(), slim);
        } catch (Exception e) {
            // On any failure a stale cached png is served; a missing meta file counts as classic.
            if (Files.exists(png)) return new Skin(Files.readAllBytes(png), Files.exists(meta) && "slim".equals(Files.readString(meta).trim()));
            throw e;
        }
    }

    /** Drops every cached skin for this player, then looks it up again. */
    Skin fresh(String name) throws Exception {
        // uuid() may hit the network and throw before anything is deleted.
        String uuid = uuid(name);
        if (uuid != null) {
            Files.deleteIfExists(dir.resolve(uuid + ".png"));
            Files.deleteIfExists(dir.resolve(uuid + ".txt"));
            // WelmeBex renders are cached under the UUID or the name, so drop both.
            Files.deleteIfExists(dir.resolve("el-" + uuid + ".png"));
        }
        // Matches the cache naming in welmebex(): dashes dropped, lowercased with Locale.ROOT.
        if (name != null) Files.deleteIfExists(dir.resolve("el-" + name.trim().replace("-", "").toLowerCase(java.util.Locale.ROOT) + ".png"));
        return get(name);
    }

    /** Resolves a name or UUID to a dashless lowercase UUID. Name lookups are remembered for the
     *  process; an empty entry marks a name Mojang reported as unknown. */
    String uuid(String name) throws Exception {
        if (name == null) return null;
        name = name.trim();
        // UUIDs skip the name cache and the network.
        if (name.matches("[0-9a-fA-F]{32}")) return name.toLowerCase(Locale.ROOT);
        // 36 characters of hex and dashes; the dash positions themselves are not checked.
        if (name.matches("[0-9a-fA-F-]{36}")) return name.replace("-", "").toLowerCase(Locale.ROOT);
        if (!name.matches("[A-Za-z0-9_]{1,16}")) return null;
        String key = name.toLowerCase(Locale.ROOT);
        String c = names.get(key);
        // The empty string is a cached "unknown player"; the cache is never cleared for the
        // process.
        if (c != null) return c.isEmpty() ? null : c;
        Exception err = null;
        String[] apis = { MOJANG_API + "/api/users/profiles/minecraft/" + name,
                TEST_HOSTS ? null : "https://api.minecraftservices.com/minecraft/profile/lookup/name/" + name };
        for (String api : apis) {
            if (api == null) continue;
            try {
                HttpResponse<String> r = Net.HTTP.send(HttpRequest.newBuilder(URI.create(api))
                    .timeout(Duration.ofSeconds(10)).header("User-Agent", "WelmeBex/WelmeBexLauncher/0.15.67 (launcher.example)").build(), HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() == 200) {
                    String id = Json.str(Json.obj(Json.parse(r.body())).get("id"));
                    if (id != null) {
                        names.put(key, id);
                        return id;
                    }
                }
                // Anything but a definite "no such player" is an error; try the next endpoint.
                if (r.statusCode() != 204 && r.statusCode() != 404) {
                    err = new IllegalStateException("Mojang answered HTTP " + r.statusCode());
                    continue;
                }
                // 204 or 404 means the name does not exist; this is cached so it is not asked
                // again.
                names.put(key, "");
                return null;
            } catch (Exception e) { err = e; }
        }
        // A 404 from either endpoint returns null before this point, even if the other endpoint
        // failed.
        if (err != null) throw new IllegalStateException("Could not look up " + name
                + ": Mojang is not answering right now. Try again in a minute.");
        return null;
    }

    /**
     * Keys are lowercase names; values are dashless UUIDs or "" for unknown.
     */
    private final Map<String, String> names = new ConcurrentHashMap<>();

}
