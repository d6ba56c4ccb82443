// Stands in for the Fabric / Legacy Fabric loader (KnotClient in the fabric-loader jar Fabric.java serves):
// prints its arguments and the mods it finds in ./mods, then starts the stand-in game's main class. Like
// Fabric, it refuses to start when a mod depends on a mod id that no jar in ./mods provides: it writes
// Fabric's "Incompatible mods found!" lines to logs/latest.log and exits 1.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

class KnotClient {
    /** Ids the loader and game provide themselves. */
    static final Set<String> BUILTIN = Set.of("minecraft", "fabricloader", "java", "fabric");

    public static void main(String[] args) throws Exception {
        System.out.println("[stand-in fabric loader] started with " + args.length + " arguments");
        String[] mods = new File("mods").list((d, n) -> n.endsWith(".jar"));
        if (mods == null) mods = new String[0];
        Arrays.sort(mods);
        Set<String> ids = new HashSet<>(BUILTIN);
        List<String[]> metas = new ArrayList<>();
        for (String m : mods) {
            System.out.println("[stand-in fabric loader] mod " + m);
            try (ZipFile zip = new ZipFile(new File("mods", m))) {
                var e = zip.getEntry("fabric.mod.json");
                if (e == null) continue;
                String json = new String(zip.getInputStream(e).readAllBytes());
                String id = field(json, "id");
                ids.add(id);
                metas.add(new String[] {id, field(json, "name"), field(json, "version"), json});
            }
        }
        List<String> refusals = new ArrayList<>();
        for (String[] meta : metas) {
            Matcher deps = Pattern.compile("\"depends\"\\s*:\\s*\\{([^}]*)\\}").matcher(meta[3]);
            if (!deps.find()) continue;
            Matcher key = Pattern.compile("\"([^\"]+)\"\\s*:").matcher(deps.group(1));
            while (key.find()) {
                // Only the dependency's id is checked, never its version range, whereas Fabric
                // also refuses a mod whose dependency is present at a version that does not match.
                if (ids.contains(key.group(1))) continue;
                refusals.add("\t - Mod '" + (meta[1] == null ? meta[0] : meta[1]) + "' (" + meta[0] + ") " + meta[2]
                        + " requires any version of mod '" + key.group(1) + "' (" + key.group(1) + "), which is missing!");
            }
        }
        if (!refusals.isEmpty()) {
            String log = "[main/ERROR]: Incompatible mods found!\nnet.fabricmc.loader.impl.FormattedException: Some of your mods are incompatible with the game or each other!\n"
                    + "A potential solution has been determined, this may resolve your problem:\n" + String.join("\n", refusals) + "\n";
            Files.createDirectories(Path.of("logs"));
            Files.writeString(Path.of("logs", "latest.log"), log);
            System.out.print(log);
            System.exit(1);
        }
        // The game is started by reflection from the ordinary class path, without the transforming
        // class loader that Fabric's Knot uses to load mods into the game.
        var main = Class.forName("net.minecraft.client.main.Main").getDeclaredMethod("main", String[].class);
        main.setAccessible(true);
        main.invoke(null, (Object) args);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
