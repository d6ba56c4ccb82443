package com.welmebex.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.zip.ZipFile;

/** The game's macOS dock icon, taken from the game's own jars. */
final class MacDock {
    private MacDock() {}

    static final String ICON = "icons/minecraft.icns";

    /** The icon file in the instance, or null when no jar on the classpath carries one. */
    static Path gameIcon(Path instance, Collection<Path> jars) {
        Path out = instance.resolve(".dock").resolve("minecraft.icns");
        if (Files.isRegularFile(out)) return out;
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                var e = zip.getEntry(ICON);
                if (e == null) continue;
                Files.createDirectories(out.getParent());
                try (var in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                return out;
            } catch (Exception ignored) {
                // An unreadable jar just has no icon.
            }
        }
        return null;
    }
}
