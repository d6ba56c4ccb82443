/*
 * Finds Minecraft game folders made by other launchers and copies their mods, settings and
 * optionally their worlds into a new profile folder. scan walks fixed per-platform roots, plus any
 * InstanceDir setting, and hands each child folder to a per-launcher reader (multimc, curseforge,
 * modrinth, vanilla). Each reader extracts the version, loader and memory and passes them to
 * build, which decides whether the game is importable and measures its folder sizes. fromRequest
 * does the same for one folder named in a JSON request file. size obeys the static sizeDeadline,
 * which scan and fromRequest set only while they run, and run later reuses the measured sizes for
 * its disk-space check before copying with copyTree.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

// Detects and copies games from other launchers: Prism/MultiMC, CurseForge, the Modrinth App
// and the default Minecraft folder.
final class Importer {

    /**
     * key is "i" plus the running scan index, or "request"; bytes and worldBytes are negative when
     * size gave up, and ok false means the note holds the reason the game cannot be imported.
     */
    record Found(String key, String source, String name, String mc, String loader, String loaderVersion,
                 int memory, Path dir, String note, boolean ok, long bytes, long worldBytes) {
        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key); m.put("source", source); m.put("name", name); m.put("mc", mc);
            m.put("loader", loader); m.put("note", note); m.put("ok", ok);
            // Integer division to whole MiB, so 1572864 bytes becomes 1; the -1 unknown marker is
            // passed through instead of being divided.
            m.put("mb", bytes < 0 ? -1 : bytes / (1024 * 1024));
            m.put("worldsMb", worldBytes < 0 ? -1 : worldBytes / (1024 * 1024));
            return m;
        }
    }

    // Folders and files brought from an external instance.
    static final List<String> COPY_DIRS = List.of("mods", "config", "resourcepacks", "shaderpacks");
    /**
     * Each of these is copied only when it exists as a regular file, replacing any file of the
     * same name already in the destination.
     */
    static final List<String> COPY_FILES = List.of("options.txt", "optionsshaders.txt", "servers.dat");
    /**
     * Creates dest before the space check, so a failed check leaves an empty folder behind;
     * folders are copied first, then single files, with progress reported before each item.
     */
    static Profiles.Profile run(Found f, boolean includeWorlds, String name, Path dest, Task task) throws Exception {
        Files.createDirectories(dest);
        // Asks the file store of dest's parent, or of dest itself when it has no parent.
        long free = Files.getFileStore(dest.getParent() == null ? dest : dest.getParent()).getUsableSpace();
        // Uses the sizes measured during the scan when they are known.
        long need = (f.bytes() >= 0 ? f.bytes()
                : COPY_DIRS.stream().mapToLong(d -> exactSize(f.dir().resolve(d))).sum())
                + (!includeWorlds ? 0
                : f.worldBytes() >= 0 ? f.worldBytes() : exactSize(f.dir().resolve("saves")));
        // Keeps 512 MiB of headroom: with 2048 MB free, at most 1536 MB may be needed; an unknown
        // size from the scan is re-measured here without a time limit, which can take long on big
        // trees.
        if (need > free - 512L * 1024 * 1024)
            throw new IllegalStateException("Not enough free disk space: needs about " + need / (1024 * 1024) + " MB");
        List<String> dirs = new ArrayList<>(COPY_DIRS);
        if (includeWorlds) dirs.add("saves");
        // Progress is done/total taken before each step, so with worlds the total is 8 and the
        // fraction runs from 0/8 to 7/8 without reaching 1 here.
        int done = 0, total = dirs.size() + COPY_FILES.size();
        for (String d : dirs) {
            task.step("Copying " + d, (double) done++ / total);
            Path src = f.dir().resolve(d);
            // WelmeBex jars are skipped only in mods. Folders missing from the source are skipped.
            if (Files.isDirectory(src)) copyTree(src, dest.resolve(d), d.equals("mods"));
        }
        for (String file : COPY_FILES) {
            task.step("Copying " + file, (double) done++ / total);
            Path src = f.dir().resolve(file);
            if (Files.isRegularFile(src)) Files.copy(src, dest.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
        // Fabric profiles start with the base mods; memory below 1024 MB falls back to 4096 MB.
        return new Profiles.Profile(name, f.name(), f.mc(), f.loader(), f.loaderVersion(),
                "fabric".equals(f.loader()) ? new ArrayList<>(Profiles.BASE_MODS) : new ArrayList<>(),
                f.memory() >= 1024 ? f.memory() : 4096, "", "", System.currentTimeMillis());
    }

    /**
     * Matches two or three dotted number groups such as 1.20 or 1.20.1; it is used with matches
     * for request versions, lookingAt after a jar's '+' suffix and find inside dependency strings.
     */
    static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+(?:\\.\\d+)?");
    static final String REQUEST_FILE = "import-request.json";
    /**
     * Fourteen days, 1,209,600,000 ms.
     */
    static final long REQUEST_MAX_AGE_MS = 14 * 24 * 60 * 60 * 1000L;
    /**
     * One to forty characters starting with a letter or digit; anything else is replaced by an
     * empty loader version.
     */
    private static final Pattern LOADER_VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z.+_-]{0,39}");

    // Looks through the known launcher folders; folder sizes are measured within the scan budget.
    static List<Found> scan() {
        String home = System.getProperty("user.home");
        // These variables are null where the platform does not define them, and the roots built
        // from them are then left out.
        String appData = System.getenv("APPDATA");
        String localAppData = System.getenv("LOCALAPPDATA");
        List<Found> out = new ArrayList<>();
        // One-element array so scanAll can share a running counter; it advances only when a Found
        // is added, so keys i0, i1, ... are unique within one scan.
        int[] idx = {0};
        // One shared budget, 4000 ms by default, covers every size call of the whole scan; after
        // it runs out the remaining sizes come back as -1, and finally lifts the limit again for
        // later callers.
        sizeDeadline = System.nanoTime() + SCAN_BUDGET_MS * 1_000_000L;
        try { return scanAll(home, appData, localAppData, out, idx); }
        finally { sizeDeadline = Long.MAX_VALUE; }
    }

    // InstanceDir= setting of a Prism / MultiMC config file, or null.
    static Path customInstanceDir(Path cfgFile) {
        try {
            for (String line : Files.readAllLines(cfgFile)) {
                if (line.startsWith("InstanceDir=")) {
                    String dir = line.substring("InstanceDir=".length()).trim();
                    if (!dir.isEmpty()) return Path.of(dir);
                }
            }
            return null;
        } catch (Exception ignored) { return null; }
    }

    private static List<Found> scanAll(String home, String appData, String localAppData, List<Found> out, int[] idx) {
        String oneDrive = System.getenv("OneDrive");
        List<Path> multi = new ArrayList<>(List.of(
                Path.of(home, "Library/Application Support/PrismLauncher/instances"),
                Path.of(home, ".local/share/PrismLauncher/instances"),
                Path.of(home, "Library/Application Support/MultiMC/instances"),
                Path.of(home, ".local/share/multimc/instances"),
                Path.of(home, "MultiMC/instances")));
        if (appData != null) {
            multi.add(Path.of(appData, "PrismLauncher/instances"));
            multi.add(Path.of(appData, "MultiMC/instances"));
        }
        if (localAppData != null) {
            multi.add(Path.of(localAppData, "PrismLauncher/instances"));
            multi.add(Path.of(localAppData, "Programs/PrismLauncher/instances"));
        }
        // Instance folders moved elsewhere in the launcher settings
        for (String base : new String[]{appData, localAppData}) {
            if (base == null) continue;
            for (String cfgName : new String[]{"PrismLauncher/prismlauncher.cfg", "MultiMC/multimc.cfg"}) {
                Path custom = customInstanceDir(Path.of(base, cfgName));
                if (custom != null && !multi.contains(custom)) multi.add(custom);
            }
        }
        // The source label depends only on whether the root path contains "Prism", so a custom
        // folder elsewhere is labelled MultiMC; an exception from one instance skips just that
        // instance.
        for (Path root : multi)
            for (Path inst : children(root)) {
                try {
                    Found f = multimc(inst, root.toString().contains("Prism") ? "Prism Launcher" : "MultiMC", idx[0]);
                    if (f != null) { out.add(f); idx[0]++; }
                } catch (Exception ignored) {}
            }
        List<Path> curse = new ArrayList<>(List.of(Path.of(home, "curseforge/minecraft/Instances"),
                Path.of(home, "Documents/curseforge/minecraft/Instances")));
        if (oneDrive != null) curse.add(Path.of(oneDrive, "Documents/curseforge/minecraft/Instances"));
        for (Path root : curse)
            for (Path inst : children(root)) {
                try {
                    Found f = curseforge(inst, idx[0]);
                    if (f != null) { out.add(f); idx[0]++; }
                } catch (Exception ignored) {}
            }
        List<Path> modrinthRoots = new ArrayList<>(List.of(
                Path.of(home, "Library/Application Support/ModrinthApp/profiles"),
                Path.of(home, "Library/Application Support/com.modrinth.theseus/profiles"),
                Path.of(home, ".local/share/ModrinthApp/profiles"),
                Path.of(home, ".local/share/com.modrinth.theseus/profiles")));
        if (appData != null) {
            modrinthRoots.add(Path.of(appData, "ModrinthApp/profiles"));
            modrinthRoots.add(Path.of(appData, "com.modrinth.theseus/profiles"));
        }
        for (Path root : modrinthRoots)
            for (Path prof : children(root)) {
                try {
                    Found f = modrinth(prof, idx[0]);
                    if (f != null) { out.add(f); idx[0]++; }
                } catch (Exception ignored) {}
            }
        List<Path> vanillaDirs = new ArrayList<>(List.of(Path.of(home, "Library/Application Support/minecraft"),
                Path.of(home, ".minecraft")));
        if (appData != null) vanillaDirs.add(Path.of(appData, ".minecraft"));
        // Only the first usable default folder is taken.
        for (Path dir : vanillaDirs) {
            try {
                Found f = vanilla(dir, idx[0]);
                if (f != null) { out.add(f); idx[0]++; break; }
            } catch (Exception ignored) {}
        }
        return out;
    }

    static Path requestFile(Path instanceDir) { return instanceDir.resolve(REQUEST_FILE); }
    static void clearRequest(Path instanceDir) { try { Files.deleteIfExists(requestFile(instanceDir)); } catch (Exception ignored) {} }

    // Reads an import request; outdated or oversized requests are deleted.
    static Found fromRequest(Path instanceDir) { return fromRequest(instanceDir, System.currentTimeMillis()); }
    /**
     * nowMs is taken as a parameter so the age rules can be checked at a chosen time; only
     * oversized or badly dated requests delete the file, while rejected paths or any exception
     * return null and leave it in place.
     */
    static Found fromRequest(Path instanceDir, long nowMs) {
        Path request = requestFile(instanceDir);
        try {
            if (!Files.isRegularFile(request)) return null;
            if (Files.size(request) > 16 * 1024L) { clearRequest(instanceDir); return null; }
            Map<String, Object> r = Json.obj(Json.parse(Files.readString(request)));
            long created = r.get("created") instanceof Number n ? n.longValue() : 0L;
            // A missing or non-numeric created becomes 0 and is rejected; a request dated up to
            // five minutes after nowMs is still accepted.
            if (created <= 0 || nowMs - created > REQUEST_MAX_AGE_MS || created > nowMs + 5 * 60 * 1000L) {
                clearRequest(instanceDir); return null;
            }
            String gameDir = Json.str(r.get("gameDir"), "");
            if (gameDir.isEmpty() || gameDir.length() > 1024 || gameDir.indexOf('\0') >= 0) return null;
            // Paths starting with two slashes or backslashes are refused.
            if (gameDir.startsWith("\\\\") || gameDir.startsWith("//")) return null;
            Path dir = Path.of(gameDir);
            // The path must already be absolute and normalized, so "/games/../x" is refused rather
            // than rewritten.
            if (!dir.isAbsolute() || !dir.equals(dir.normalize()) || !Files.isDirectory(dir)) return null;
            // A symlinked game folder is not accepted as a source.
            if (Files.isSymbolicLink(dir)) return null;
            Path instance = instanceDir.toAbsolutePath().normalize();
            // Refuses a source inside the instance or containing it, which would make the copy
            // read its own output.
            if (dir.startsWith(instance) || instance.startsWith(dir)) return null;
            if (!Files.isDirectory(dir.resolve("mods")) && !Files.exists(dir.resolve("options.txt"))) return null;
            // Control characters become spaces before trimming, then the name is cut to 48
            // characters.
            String name = Json.str(r.get("name"), "").replaceAll("[\\p{Cntrl}]", " ").trim();
            if (name.isEmpty()) name = "Imported game";
            if (name.length() > 48) name = name.substring(0, 48);
            String mc = Json.str(r.get("mc"), "");
            // An invalid version falls back to the mods guess, which may be empty; build then
            // marks the game as not importable.
            if (!VERSION.matcher(mc).matches()) mc = guessFromMods(dir.resolve("mods")).mc();
            String loader = Json.str(r.get("loader"), "fabric").toLowerCase(Locale.ROOT);
            String loaderVersion = Json.str(r.get("loaderVersion"), "");
            if (!LOADER_VERSION.matcher(loaderVersion).matches()) loaderVersion = "";
            // Gives this single folder its own size budget, like scan does, and removes it in
            // finally.
            sizeDeadline = System.nanoTime() + SCAN_BUDGET_MS * 1_000_000L;
            try {
                // The loader version is kept only for Fabric; fabric and vanilla pass no other
                // loader so build decides between them, while any other name makes the result
                // unsupported; the copy below only swaps the key for "request".
                Found built = build(0, "WelmeBex Utilities", name, mc,
                        loader.equals("fabric") ? loaderVersion : "",
                        loader.equals("fabric") || loader.equals("vanilla") ? "" : loader, 0, dir);
                return new Found("request", built.source(), built.name(), built.mc(), built.loader(),
                        built.loaderVersion(), built.memory(), built.dir(), built.note(), built.ok(),
                        built.bytes(), built.worldBytes());
            } finally { sizeDeadline = Long.MAX_VALUE; }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Direct subfolders in sorted order; a missing or unreadable folder gives an empty list, which
     * is how absent launcher roots are skipped.
     */
    static List<Path> children(Path dir) {
        List<Path> out = new ArrayList<>();
        try (var s = Files.list(dir)) { s.filter(Files::isDirectory).sorted().forEach(out::add); }
        catch (Exception ignored) {}
        return out;
    }

    /**
     * Prefers "minecraft" over ".minecraft" and falls back to the instance folder itself.
     */
    static Path gameDir(Path inst) {
        for (String d : List.of("minecraft", ".minecraft"))
            if (Files.isDirectory(inst.resolve(d))) return inst.resolve(d);
        return inst;
    }

    // Reads key=value lines, as in the MultiMC / Prism instance.cfg
    static Map<String, String> cfg(Path file) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            int i = line.indexOf('=');
            if (i > 0) m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        return m;
    }

    /**
     * Both instance.cfg and mmc-pack.json must exist; later components overwrite earlier ones, and
     * a pack listing both Fabric and Forge is rejected by build because the other loader is set.
     */
    static Found multimc(Path inst, String src, int idx) throws Exception {
        if (!Files.exists(inst.resolve("instance.cfg")) || !Files.exists(inst.resolve("mmc-pack.json"))) return null;
        Map<String, String> c = cfg(inst.resolve("instance.cfg"));
        String mc = "", fabric = "", loader = "";
        for (Object o : Json.arr(Json.obj(Json.parse(Files.readString(inst.resolve("mmc-pack.json")))).get("components"))) {
            Map<String, Object> comp = Json.obj(o);
            String uid = Json.str(comp.get("uid"), ""), v = Json.str(comp.get("version"), "");
            switch (uid) {
                case "net.minecraft" -> mc = v;
                case "net.fabricmc.fabric-loader" -> fabric = v;
                case "net.minecraftforge" -> loader = "Forge";
                case "net.neoforged" -> loader = "NeoForge";
                case "org.quiltmc.quilt-loader" -> loader = "Quilt";
            }
        }
        int mem = 0;
        // A non-numeric MaxMemAlloc leaves 0, which run later turns into 4096.
        try { mem = Integer.parseInt(c.getOrDefault("MaxMemAlloc", "0")); } catch (NumberFormatException ignored) {}
        return build(idx, src, c.getOrDefault("name", inst.getFileName().toString()), mc, fabric, loader, mem, gameDir(inst));
    }

    static Found curseforge(Path dir, int idx) throws Exception {
        Path mf = dir.resolve("minecraftinstance.json");
        if (!Files.exists(mf)) return null;
        Map<String, Object> m = Json.obj(Json.parse(Files.readString(mf)));
        Map<String, Object> base = Json.obj(m.get("baseModLoader"));
        // gameVersion is preferred; baseModLoader.minecraftVersion is only the fallback.
        String mc = Json.str(m.get("gameVersion"), Json.str(base.get("minecraftVersion"), ""));
        String bl = Json.str(base.get("name"), ""), fabric = "", loader = "";
        // The text between the first and second hyphen is the loader version, e.g.
        // "fabric-0.15.7-1.20.4" gives "0.15.7".
        if (bl.startsWith("fabric-")) { fabric = bl.split("-").length > 1 ? bl.split("-")[1] : ""; }
        else if (bl.startsWith("forge-")) loader = "Forge";
        else if (bl.startsWith("neoforge-")) loader = "NeoForge";
        else if (bl.startsWith("quilt-")) loader = "Quilt";
        int mem = 0;
        // A missing or non-numeric allocatedMemory leaves 0; fractional values are truncated by
        // the cast.
        try { mem = (int) Json.num(m.get("allocatedMemory")); } catch (Exception ignored) {}
        return build(idx, "CurseForge", Json.str(m.get("name"), dir.getFileName().toString()), mc, fabric, loader, mem, dir);
    }

    /**
     * Needs a mods folder or profile.json; a profile loader other than fabric or vanilla is passed
     * on as unsupported.
     */
    static Found modrinth(Path prof, int idx) throws Exception {
        if (!Files.isDirectory(prof.resolve("mods")) && !Files.exists(prof.resolve("profile.json"))) return null;
        String mc = "", fabric = "", loader = "", name = prof.getFileName().toString(), note = "";
        Path pj = prof.resolve("profile.json");
        if (Files.exists(pj)) {
            Map<String, Object> meta = Json.obj(Json.obj(Json.parse(Files.readString(pj))).get("metadata"));
            mc = Json.str(meta.get("game_version"), "");
            String l = Json.str(meta.get("loader"), "").toLowerCase();
            name = Json.str(meta.get("name"), name);
            if (l.equals("fabric")) fabric = Json.str(meta.get("loader_version"), "");
            else if (!l.isEmpty() && !l.equals("vanilla")) loader = l;
        }
        if (mc.isEmpty()) {
            var g = guessFromMods(prof.resolve("mods"));
            // The loader from the jars is used only when no Fabric jar was seen and profile.json
            // named none.
            mc = g.mc; if (!g.fabric && loader.isEmpty()) loader = g.loader;
            if (!mc.isEmpty()) note = "Version guessed from the mods";
        }
        Found f = build(idx, "Modrinth App", name, mc, fabric, loader, 0, prof);
        // The guessed-version note replaces build's note only for importable games, so a failure
        // reason is never hidden.
        if (!note.isEmpty() && f.ok()) f = new Found(f.key(), f.source(), f.name(), f.mc(), f.loader(), f.loaderVersion(), f.memory(), f.dir(), note, true, f.bytes(), f.worldBytes());
        return f;
    }

    record Guess(String mc, boolean fabric, String loader) {}
    // Infers version/loader from the mod jars: fabric-api carries the targeted MC version.
    static Guess guessFromMods(Path mods) {
        Map<String, Integer> votes = new HashMap<>();
        boolean fabric = false; String loader = "", fabricMc = "";
        List<String> apiVersions = new ArrayList<>();
        try (var s = Files.list(mods)) {
            for (Path jar : (Iterable<Path>) s.filter(p -> p.getFileName().toString().endsWith(".jar"))::iterator) {
                try (var zf = new java.util.zip.ZipFile(jar.toFile())) {
                    var fj = zf.getEntry("fabric.mod.json");
                    if (fj != null) {
                        fabric = true;
                        Map<String, Object> m = Json.obj(Json.parse(new String(zf.getInputStream(fj).readAllBytes())));
                        String version = Json.str(m.get("version"), "");
                        int plus = version.indexOf('+');
                        if (plus >= 0) {
                            var pm = VERSION.matcher(version.substring(plus + 1).replaceFirst("^mc", ""));
                            if (pm.lookingAt()) {
                                if ("fabric-api".equals(Json.str(m.get("id"), ""))) fabricMc = pm.group();
                                apiVersions.add(pm.group());
                            }
                        }
                        Object dep = Json.obj(m.get("depends")).get("minecraft");
                        // Only the first element of a list is read; a missing entry becomes the
                        // string "null", which casts no vote.
                        String d = dep instanceof List<?> l ? String.valueOf(l.isEmpty() ? "" : l.get(0)) : String.valueOf(dep);
                        var mm = VERSION.matcher(d);
                        if (mm.find()) votes.merge(mm.group(), 1, Integer::sum);
                    }
                    else if (zf.getEntry("META-INF/mods.toml") != null) loader = "Forge";
                    else if (zf.getEntry("META-INF/neoforge.mods.toml") != null) loader = "NeoForge";
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        if (!fabricMc.isEmpty()) return new Guess(fabricMc, fabric, loader);
        String best = ""; int top = 0;
        // Only a strictly higher count replaces the leader, so among tied versions the first in
        // HashMap order wins.
        for (var en : votes.entrySet()) if (en.getValue() > top) { top = en.getValue(); best = en.getKey(); }
        // A dependency minimum (>=1.21) is refined to the most specific matching mod version (1.21.1).
        for (String v : apiVersions) if (v.startsWith(best + ".") && v.length() > best.length()) best = v;
        return new Guess(best, fabric, loader);
    }

    // Default Minecraft folder; the Fabric loader version comes from the newest fabric-loader entry in versions/.
    static Found vanilla(Path dir, int idx) throws Exception {
        if (!Files.isDirectory(dir.resolve("mods"))) return null;
        String mc = "", fabric = "";
        Pattern fl = Pattern.compile("fabric-loader-(\\d[\\w.]*)-(\\d[\\w.]*)");
        long newest = 0;
        for (Path v : children(dir.resolve("versions"))) {
            var m = fl.matcher(v.getFileName().toString());
            try {
                long t = Files.getLastModifiedTime(v).toMillis();
                if (m.matches() && t > newest) { newest = t; fabric = m.group(1); mc = m.group(2); }
            } catch (Exception ignored) {}
        }
        if (mc.isEmpty()) {
            var g = guessFromMods(dir.resolve("mods"));
            mc = g.mc;
            // A Forge or NeoForge guess is passed as the other loader, so the result is reported
            // unsupported under the name "Minecraft".
            if (!g.loader.isEmpty()) return build(idx, "Minecraft folder", "Minecraft", mc, "", g.loader, 0, dir);
        }
        return build(idx, "Minecraft folder", "Minecraft (default folder)", mc, fabric, "", 0, dir);
    }

    // Fabric and vanilla games are importable; other loaders are reported as unsupported.
    static Found build(int idx, String src, String name, String mc, String fabricLoader, String other, int mem, Path dir) {
        boolean ok = true; String note = "", loader = "fabric";
        if (!other.isEmpty()) { ok = false; note = other + " is not supported, the launcher plays Fabric and vanilla"; }
        else if (mc.isEmpty()) { ok = false; note = "Could not read the Minecraft version"; }
        else if (fabricLoader.isEmpty() && !guessFromMods(dir.resolve("mods")).fabric) {
            // No Fabric loader version and no Fabric mods: only an empty mods folder is imported, as vanilla.
            if (hasFiles(dir.resolve("mods"))) { ok = false; note = "The mods are not Fabric mods"; }
            else loader = "vanilla";
        }
        long bytes = 0;
        // Once any folder is unknown the total stays -1; a missing folder counts as 0 because size
        // catches the failed walk.
        for (String d : COPY_DIRS) { long s = size(dir.resolve(d)); bytes = s < 0 || bytes < 0 ? -1 : bytes + s; }
        return new Found("i" + idx, src, name, mc, loader, fabricLoader, mem, dir, note, ok, bytes,
                size(dir.resolve("saves")));
    }

    /**
     * Any entry counts, subfolders included; a missing or unreadable folder counts as empty, which
     * lets the game import as vanilla.
     */
    static boolean hasFiles(Path dir) {
        try (var s = Files.list(dir)) { return s.findAny().isPresent(); } catch (Exception e) { return false; }
    }

    // Total size of the files under a folder; negative == unknown.
    // Budgeted: a huge tree is left uncounted instead of freezing the scan.
    static final long SCAN_BUDGET_MS = Long.getLong("welmebex.import.sizeBudgetMs", 4000L);
    private static volatile long sizeDeadline = Long.MAX_VALUE;
    static long size(Path dir) {
        long total = 0;
        boolean partial = false;
        try (var s = Files.walk(dir)) {
            Iterator<Path> it = s.iterator();
            while (it.hasNext()) {
                // The deadline is checked before each entry, so a walk stopped near the end still
                // reports -1 rather than a partial total; unreadable single files add nothing.
                if (System.nanoTime() > sizeDeadline) { partial = true; break; }
                Path q = it.next();
                try { if (Files.isRegularFile(q)) total += Files.size(q); } catch (IOException ignored) {}
            }
        } catch (Exception ignored) {}
        return partial ? -1 : total;
    }
    // Exact sum without the scan budget.
    static long exactSize(Path dir) {
        // Lifts the limit only for this call and restores the previous deadline, even if a scan
        // budget was active.
        long old = sizeDeadline; sizeDeadline = Long.MAX_VALUE;
        try { return size(dir); } finally { sizeDeadline = old; }
    }

    // Copies a folder tree, optionally skipping WelmeBex jars; .jar/.zip files are hard-linked when possible.
    static void copyTree(Path src, Path dst, boolean skipElo) throws IOException {
        // Each folder is created before its files are visited, so every target has a parent;
        // relative paths are resolved as strings so dst's file system parses them.
        Files.walkFileTree(src, new SimpleFileVisitor<>() {
            @Override public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) throws IOException {
                Files.createDirectories(dst.resolve(src.relativize(d).toString())); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                String n = f.getFileName().toString().toLowerCase();
                // Case-insensitive: "WelmeBex-x.JAR" is skipped too.
                if (skipElo && n.startsWith("welmebex") && n.endsWith(".jar")) return FileVisitResult.CONTINUE;
                Path to = dst.resolve(src.relativize(f).toString());
                if (n.endsWith(".jar") || n.endsWith(".zip")) {       // hardlink, mods and packs stay untouched
                    // A link fails when the target already exists, the volumes differ or links are
                    // unsupported; the copy below then replaces the target.
                    try { Files.createLink(to, f); return FileVisitResult.CONTINUE; } catch (Exception ignored) {}
                }
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
