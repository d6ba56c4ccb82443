// Stands in for the Fabric / Legacy Fabric loader (KnotClient in the fabric-loader jar Fabric.java serves):
// prints its arguments and the mods it finds in ./mods, then starts the stand-in game's main class.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.util.Arrays;

class KnotClient {
    public static void main(String[] args) throws Exception {
        System.out.println("[stand-in fabric loader] started with " + args.length + " arguments");
        String[] mods = new File("mods").list((d, n) -> n.endsWith(".jar"));
        if (mods != null) { Arrays.sort(mods); for (String m : mods) System.out.println("[stand-in fabric loader] mod " + m); }
        var main = Class.forName("net.minecraft.client.main.Main").getDeclaredMethod("main", String[].class);
        main.setAccessible(true);
        main.invoke(null, (Object) args);
    }
}
