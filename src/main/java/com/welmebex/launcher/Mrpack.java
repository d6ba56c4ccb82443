/*
 * Imports a Modrinth modpack archive in three stages that share the index file and the path check.
 * Read opens the zip, parses modrinth.index.json and refuses packs not for Minecraft or needing
 * Forge, NeoForge or Quilt. Preview runs read, then resolves every file and override path against
 * a temporary probe directory and counts content without writing anything. Install downloads the
 * client files in parallel, each from an https URL on an allowed host and checked against its
 * pinned hash, and then copies the overrides over the result. Inside is the one path guard used by
 * both preview and install.
 */
package com.welmebex.launcher;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

/** Modrinth modpack (.mrpack) import: reads modrinth.index.json, downloads the listed files with
 *  their pinned hashes and copies the bundled overrides into the game dir. */
final class Mrpack {
    /**
     * Files counts every entry of the index's files array, including ones marked unsupported on
     * the client that preview and install skip.
     */
    record Info(String name, String version, String summary, String mc, String loader, String loaderVersion, int files) {}

    /** Only these hosts may serve pack files (other entries in `downloads` are ignored). */
    static final Set<String> HOSTS =
            Set.of("cdn.modrinth.com", "github.com", "raw.githubusercontent.com", "gitlab.com");
    /**
     * The L suffix keeps the shift in long: 8 << 30 as an int would overflow to 0, while 8L << 30
     * is 8,589,934,592 bytes.
     */
    static final long MAX_UNPACKED = 8L << 30;   // 8 GiB
    /**
     * Compared against the zip's entry count in preview, before any entry is read.
     */
    static final int MAX_ENTRIES = 100_000;

    /**
     * Without a fabric-loader dependency the pack maps to "vanilla" with an empty loader version;
     * otherwise the loader is "fabric" with that version.
     */
    static Info read(Path mrpack) throws Exception {
        try (var zip = new ZipFile(mrpack.toFile())) {
            var entry = zip.getEntry("modrinth.index.json");
            if (entry == null) throw new IllegalStateException("Not a Modrinth pack (modrinth.index.json missing)");
            Map<String, Object> index;
            try (InputStream in = zip.getInputStream(entry)) { index = Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))); }
            // A missing game key fails this check as well, since null never equals "minecraft".
            if (!"minecraft".equals(index.get("game")))
                throw new IllegalStateException("Pack is not for Minecraft");
            Map<String, Object> deps = Json.obj(index.get("dependencies"));
            String mc = Json.str(deps.get("minecraft"));
            if (mc == null) throw new IllegalStateException("Pack has no Minecraft version");
            // Forge, NeoForge and Quilt packs won't run on this launcher, refuse up front instead of
            // installing a profile that can't start.
            for (String bad : List.of("forge", "neoforge", "quilt-loader"))
                if (deps.containsKey(bad))
                    throw new IllegalStateException("This pack needs " + bad + ", the launcher runs Fabric and vanilla packs");
            String fabric = Json.str(deps.get("fabric-loader"));
            // Name falls back to "Modpack", while version id and summary fall back to empty
            // strings.
            return new Info(Json.str(index.get("name"), "Modpack"), Json.str(index.get("versionId"), ""),
                    Json.str(index.get("summary"), ""), mc,
                    fabric == null ? "vanilla" : "fabric", fabric == null ? "" : fabric,
                    Json.arr(index.get("files")).size());
        }
    }

    /** Resolve a pack-relative path strictly inside base: rejects absolute paths, drive prefixes and
     *  anything escaping via ".." (the path is untrusted data from the .mrpack). */
    static Path inside(Path base, String rel) {
        // The colon check rejects drive prefixes such as C: and also any pack path with a colon
        // anywhere in it.
        if (rel == null || rel.isBlank() || rel.startsWith("/") || rel.startsWith("\\") || rel.contains(":"))
            throw new IllegalStateException("Unsafe path in pack: " + rel);
        Path p = base.resolve(rel).normalize();
        // Normalizing first makes traversal visible: with base /g, "mods/a.jar" gives
        // /g/mods/a.jar and passes, "../x" gives /x and fails, and "mods/.." gives /g itself and
        // also fails.
        if (!p.startsWith(base.normalize()) || p.equals(base.normalize()))
            throw new IllegalStateException("Unsafe path in pack: " + rel);
        return p;
    }

    record Preview(Info info, int mods, int resourcepacks, int shaderpacks, int files, int overrides, long overrideBytes) {}

    /** Full dry run before anything lands on disk: resolves every file target (traversal) and checks
     *  the download host, counts per content type, walks the overrides entries (count + declared
     *  unpacked size). */
    static Preview preview(Path mrpack) throws Exception {
        Info info = read(mrpack);
        int mods = 0, rp = 0, shaders = 0, files = 0, ovr = 0; long unpacked = 0;
        // Preview only resolves paths against this directory and writes nothing there, so it needs
        // no cleanup.
        Path probe = Path.of(System.getProperty("java.io.tmpdir"), "welmebex-mrpack-probe").toAbsolutePath();
        try (var zip = new ZipFile(mrpack.toFile())) {
            if (zip.size() > MAX_ENTRIES)
                throw new IllegalStateException("Pack has too many files (" + zip.size() + ")");
            Map<String, Object> index;
            try (InputStream in = zip.getInputStream(zip.getEntry("modrinth.index.json")))
            { index = Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))); }
            for (Object o : Json.arr(index.get("files"))) {
                Map<String, Object> f = Json.obj(o);
                // Uses the same client filter as install, so the counts match what install will
                // actually download.
                if ("unsupported".equals(Json.obj(f.get("env")).get("client"))) continue;
                String rel = Json.str(f.get("path"));
                Path target = inside(probe, rel);
                boolean hostOk = false;
                // One acceptable https URL from an allowed host is enough; an unparseable entry is
                // ignored by the catch and the loop continues.
                for (Object u : Json.arr(f.get("downloads"))) {
                    try { URI uri = URI.create(String.valueOf(u));
                        if ("https".equals(uri.getScheme()) && HOSTS.contains(uri.getHost())) hostOk = true;
                    } catch (Exception ignored) {}
                }
                if (!hostOk) throw new IllegalStateException("No download from an allowed host for " + rel);
                // The first path segment below the probe picks the category: mods/a.jar gives
                // "mods", while a top-level options.txt gives "options.txt" and only adds to
                // files.
                String kind = probe.relativize(target).getName(0).toString();
                if (kind.equals("mods")) mods++; else if (kind.equals("resourcepacks")) rp++;
                else if (kind.equals("shaderpacks")) shaders++;
                files++;
            }
            for (var e = zip.entries(); e.hasMoreElements();) {
                var z = e.nextElement(); String name = z.getName();
                // The root prefix is stripped, so overrides/mods/x.jar is checked and counted as
                // mods/x.jar.
                String root = name.startsWith("overrides/") ? "overrides/"
                        : name.startsWith("client-overrides/") ? "client-overrides/" : null;
                if (root == null || z.isDirectory()) continue;
                Path target = inside(probe, name.substring(root.length()));   // traversal check
                String kind = probe.relativize(target).getName(0).toString();
                // Jars in the overrides under mods are added to the same mods count as indexed
                // mods; override resource packs and shaders are not counted by type.
                if (kind.equals("mods") && name.endsWith(".jar")) mods++;
                // ZipEntry.getSize returns -1 when the size is unknown, so only positive declared
                // sizes add to the total.
                ovr++; if (z.getSize() > 0) unpacked += z.getSize();
                if (unpacked > MAX_UNPACKED)
                    throw new IllegalStateException("Pack would unpack to more than 8 GB");
            }
        }
        return new Preview(info, mods, rp, shaders, files, ovr, unpacked);
    }

    /** Download all pack files into dest and copy overrides. */
    @SuppressWarnings("unchecked")
    static void install(Path mrpack, Path dest, Task task) throws Exception {
        Files.createDirectories(dest);
        try (var zip = new ZipFile(mrpack.toFile())) {
            Map<String, Object> index;
            try (InputStream in = zip.getInputStream(zip.getEntry("modrinth.index.json")))
            { index = Json.obj(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))); }
            List<Map<String, Object>> files = new ArrayList<>();
            for (Object o : Json.arr(index.get("files"))) {
                Map<String, Object> f = Json.obj(o);
                if (!"unsupported".equals(Json.obj(f.get("env")).get("client"))) files.add(f);
            }
            AtomicInteger done = new AtomicInteger();
            List<Exception> errors = Collections.synchronizedList(new ArrayList<>());
            // Errors are collected instead of thrown so that every parallel download runs to
            // completion before anything is reported.
            files.parallelStream().forEach(f -> {
                try {
                    Path out = inside(dest, Json.str(f.get("path")));
                    Map<String, Object> hashes = Json.obj(f.get("hashes"));
                    // SHA-512 is chosen whenever the pack gives it, with SHA-1 as fallback; if
                    // neither is present, the next check fails.
                    String algo = hashes.get("sha512") != null ? "SHA-512" : "SHA-1";
                    String hash = Json.str(hashes.get(algo.equals("SHA-512") ? "sha512" : "sha1"));
                    if (hash == null) throw new IllegalStateException("No hash for " + f.get("path"));
                    Exception last = null; boolean ok = false;
                    // The raw cast assumes each download entry is a string.
                    for (String u : (List<String>) (List) Json.arr(f.get("downloads"))) {
                        // A malformed URL is passed over like a refused host, so the next one is tried.
                        URI uri;
                        try { uri = URI.create(u); } catch (IllegalArgumentException e) { last = e; continue; }
                        if (!"https".equals(uri.getScheme()) || !HOSTS.contains(uri.getHost()))
                        { last = new IllegalStateException("Download host not allowed: " + uri.getHost()); continue; }
                        // The first verified download ends the loop; a failure is remembered and
                        // the next URL is tried.
                        try { Net.file(uri.toString(), out, algo, hash); ok = true; break; }
                        catch (Exception e) { last = e; }
                    }
                    // The reported error is the one from the last URL that failed, or a generic
                    // one when the list was empty.
                    if (!ok) throw last != null ? last : new IllegalStateException("No download for " + f.get("path"));
                    int n = done.incrementAndGet();
                    // Downloads fill up to 90% of the progress, for example 45 of 100 files
                    // reports 0.405; overrides then report 0.95.
                    if (task != null) task.step("Downloading files " + n + "/" + files.size(),
                            files.isEmpty() ? 1 : 0.9 * n / files.size());
                } catch (Exception e) { errors.add(e); }
            });
            // Only one collected error is rethrown, and files downloaded before it stay in dest.
            if (!errors.isEmpty()) throw errors.get(0);

            if (task != null) task.step("Copying pack settings", 0.95);
            // Client-overrides are copied after overrides, so with REPLACE_EXISTING they win on
            // the same path, and both replace downloaded files.
            for (String root : List.of("overrides/", "client-overrides/")) {
                for (var e = zip.entries(); e.hasMoreElements();) {
                    var z = e.nextElement();
                    if (z.isDirectory() || !z.getName().startsWith(root)) continue;
                    Path out = inside(dest, z.getName().substring(root.length()));
                    // The parent always exists here because inside rejects the base directory
                    // itself.
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(z)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
    }
}
