/*
 * Picks collector flags for the game JVM from a setting, the Java feature version, core count,
 * requested heap and physical RAM. It adds nothing when the given arguments or the JVM option
 * environment variables already choose a collector. flags(int, ...) reads these facts from the
 * running system and passes them on, so the decision itself depends only on its parameters.
 * base64Workaround adds diagnostic flags on its own for certain JDK builds on x86-64.
 */
package com.welmebex.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses garbage collector flags for the game JVM. ZGC is picked automatically only with
 * enough cores, heap and physical RAM; otherwise G1 is used. Override via JVM arg
 * {@code -Dwelmebex.gc=auto|zgc|g1|off}.
 */
final class Gc {
    /** Minimum processor count before ZGC is chosen automatically. */
    static final int ZGC_MIN_CORES = 12;
    /**
     * Heap and RAM limits are in MiB, and each is compared with >=.
     */
    static final int ZGC_MIN_HEAP_MB = 4096;
    static final long ZGC_MIN_RAM_MB = 16384;

    /**
     * The experimental unlock is needed because G1NewSizePercent is an experimental option.
     */
    static final List<String> G1 = List.of(
        "-XX:+UseG1GC",
        "-XX:MaxGCPauseMillis=50",
        "-XX:+UnlockExperimentalVMOptions",
        "-XX:G1NewSizePercent=20",
        "-XX:G1ReservePercent=20",
        "-XX:G1HeapRegionSize=32M",
        "-XX:+ParallelRefProcEnabled",
        "-XX:+ExplicitGCInvokesConcurrent");

    /** Smaller object headers, added on JDK 25+. */
    static final String COMPACT_HEADERS = "-XX:+UseCompactObjectHeaders";

    private Gc() {}

    static List<String> flags(int memoryMb, boolean legacyFabric, List<String> preserved) {
        // Read from the launcher's own JVM properties, not the game's.
        String setting = System.getProperty("welmebex.gc", "auto");
        // Also honor collector flags from the standard JVM option environment variables.
        List<String> effective = new ArrayList<>(preserved);
        // Options are split on whitespace only, so quoted values containing spaces break into
        // pieces.
        for (String key : List.of("JDK_JAVA_OPTIONS", "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS")) {
            String options = System.getenv(key);
            if (options != null && !options.isBlank())
                effective.addAll(List.of(options.trim().split("\\s+")));
        }
        return flags(setting, memoryMb, legacyFabric, Runtime.version().feature(),
            Runtime.getRuntime().availableProcessors(), physicalRamMb(), effective);
    }

    static List<String> flags(
        String setting, int memoryMb, boolean legacyFabric, int java,
        int cores, long physicalMb, List<String> preserved
    ) {
        // A null setting means auto; any value other than zgc, g1 or off behaves like auto.
        String mode = setting == null ? "auto" : setting.toLowerCase(Locale.ROOT);
        boolean hasExplicitGc = choosesGc(preserved);
        // An empty list leaves the choice to the JVM default or to the user's own flags.
        if (mode.equals("off") || hasExplicitGc)
            return List.of();

        // ZGC and compact headers are never used for Legacy Fabric.
        boolean zgcCapable = java >= 21 && !legacyFabric;
        // Forcing zgc still needs Java 21+ and a launch that is not Legacy Fabric; otherwise G1 is
        // used. Example: Java 21, 16 cores, 6144 MiB heap and 32768 MiB RAM give ZGC; the same
        // with a 4000 MiB heap gives G1.
        boolean useZgc = mode.equals("zgc") ? zgcCapable
            : !mode.equals("g1") && zgcCapable && cores >= ZGC_MIN_CORES &&
                memoryMb >= ZGC_MIN_HEAP_MB && physicalMb >= ZGC_MIN_RAM_MB;
        if (!useZgc) {
            // Compact headers are only ever added to the G1 list, never to ZGC.
            if (java >= 25 && !legacyFabric && !setsHeaders(preserved)) {
                List<String> g1 = new ArrayList<>(G1);
                g1.add(COMPACT_HEADERS);
                return g1;
            }
            return G1;
        }
        List<String> flags = new ArrayList<>(List.of("-XX:+UseZGC"));
        // Java 21 and 22 need generational mode switched on explicitly.
        if (java < 23) flags.add("-XX:+ZGenerational");
        return flags;
    }

    /**
     * Disables the Base64 intrinsics on x86-64 for JDK 17 to 25 builds older than 25.0.5.1,
     * unless the user's arguments already set that option.
     */
    static final Runtime.Version BASE64_FIXED = Runtime.Version.parse("25.0.5.1");
    static final List<String> BASE64_OFF = List.of("-XX:+UnlockDiagnosticVMOptions",
        "-XX:-UseBASE64Intrinsics");

    static List<String> base64Workaround(
        Runtime.Version version, String arch, List<String> preserved
    ) {
        if (version.feature() < 17) return List.of();
        if (version.feature() == 25 &&
            version.compareToIgnoreOptional(BASE64_FIXED) >= 0) return List.of();
        if (version.feature() > 25) return List.of();
        String normalized = arch == null ? "" : arch.toLowerCase(Locale.ROOT);
        if (!normalized.equals("amd64") && !normalized.equals("x86_64")) return List.of();
        for (String argument : preserved) {
            if (argument != null && argument.contains("UseBASE64Intrinsics")) return List.of();
        }
        return BASE64_OFF;
    }

    static List<String> base64Workaround(List<String> preserved) {
        return base64Workaround(Runtime.version(), System.getProperty("os.arch"), preserved);
    }

    /**
     * The regex needs a full match, so it takes any -XX:+/-Use…GC switch, such as
     * -XX:-UseParallelGC. Pause-target, G1, generational and GC-thread tuning flags also count as
     * a collector choice.
     */
    static boolean choosesGc(List<String> preserved) {
        for (String argument : preserved) {
            if (argument == null) continue;
            String trimmed = argument.trim();
            if (trimmed.matches("-XX:[+-]Use\\w*GC") ||
                trimmed.startsWith("-XX:MaxGCPauseMillis") ||
                trimmed.startsWith("-XX:G1") ||
                trimmed.startsWith("-XX:+ZGenerational") ||
                trimmed.startsWith("-XX:-ZGenerational") ||
                trimmed.startsWith("-XX:ParallelGCThreads") ||
                trimmed.startsWith("-XX:ConcGCThreads")) return true;
        }
        return false;
    }

    /** Respect the user's explicit object header setting instead of appending a conflict. */
    static boolean setsHeaders(List<String> preserved) {
        // Turning off compressed class pointers also counts, so no header flag is added next to
        // it.
        for (String argument : preserved) {
            if (argument == null) continue;
            String trimmed = argument.trim();
            if (trimmed.startsWith("-XX:+UseCompactObjectHeaders") ||
                trimmed.startsWith("-XX:-UseCompactObjectHeaders") ||
                trimmed.startsWith("-XX:-UseCompressedClassPointers")) return true;
        }
        return false;
    }

    /**
     * Total physical memory in MiB, rounded down. It is 0 when the extended bean is unavailable or
     * any error occurs, which keeps auto mode from choosing ZGC.
     */
    static long physicalRamMb() {
        try {
            if (!(ManagementFactory.getOperatingSystemMXBean()
                instanceof OperatingSystemMXBean os)) return 0;
            return os.getTotalMemorySize() / 1_048_576L;
        } catch (Throwable error) {
            return 0;
        }
    }
}
