// Stands in for the Minecraft client (net.minecraft.client.main.Main in the client jar Mojang.java serves):
// prints the arguments it was started with, its maximum heap and JVM flags, and exits 0.
package net.minecraft.client.main;

import java.lang.management.ManagementFactory;

class Main {
    /**
     * Returns at once, unlike the real client, which opens the game window and runs until closed.
     */
    public static void main(String[] args) {
        System.out.println("[stand-in game] started with " + args.length + " arguments");
        for (String a : args) System.out.println("[stand-in game] arg " + a);
        System.out.println("[stand-in game] maxMemory " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) System.out.println("[stand-in game] jvm " + a);
        System.out.println("[stand-in game] classpath " + System.getProperty("java.class.path"));
        System.out.println("[stand-in game] stopping");
    }
}
