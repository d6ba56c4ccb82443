package com.welmebex.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/** The game JVM's ahead-of-time class cache, kept in the instance's .aot folder (a cache SpaceSaver may drop). */
final class Aot {
    private Aot() {}

    static List<String> flags(Path instance, String version, boolean legacyFabric, String classpath,
                              List<String> gcFlags) throws Exception {
        // Only JDK 19 and later create and reuse the archive by themselves; older ones have no such flag.
        if (Runtime.version().feature() < 19) return List.of();
        // An archive only fits the same classpath and collector, so each combination gets its own file.
        var digest = MessageDigest.getInstance("SHA-1");
        digest.update((version + "|" + legacyFabric + "|" + classpath + "|" + gcFlags).getBytes(StandardCharsets.UTF_8));
        Path dir = instance.resolve(".aot");
        Files.createDirectories(dir);
        Path archive = dir.resolve(HexFormat.of().formatHex(digest.digest(), 0, 8) + ".jsa");
        return List.of("-XX:+AutoCreateSharedArchive", "-XX:SharedArchiveFile=" + archive.toAbsolutePath());
    }
}
