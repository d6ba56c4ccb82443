/*
 * Finds the newest crash report under a game directory, reads it up to a size limit, lists
 * installed mod jars and posts a text with metadata to a crash-sharing service. The methods are
 * independent and give a caller the pieces to build and send a report; upload turns network and
 * server errors into readable IllegalStateException messages.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

// Shares a Minecraft crash report and returns a link.
final class CrashShare {
    /**
     * The endpoint can be replaced with the "welmebex.crash.api" system property.
     */
    static final String API = System.getProperty("welmebex.crash.api", "https://crash-share.example/api/crash");
    /**
     * Larger files are cut so that only the last MAX_BYTES bytes are read.
     */
    static final int MAX_BYTES = 3_500_000;

    private CrashShare() {}

    /**
     * Returns null when the folder is missing, holds no ".txt" file or cannot be listed; a file
     * whose time cannot be read counts as 0 and loses.
     */
    static Path newestCrash(Path root) {
        Path dir = root.resolve("crash-reports");
        if (!Files.isDirectory(dir)) return null;
        try (var files = Files.list(dir)) {
            return files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".txt"))
                    .max(Comparator.comparingLong(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException ignored) {
                            return 0L;
                        }
                    })).orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    static String read(Path log) throws IOException {
        long size = Files.size(log);
        byte[] bytes;
        if (size <= MAX_BYTES) {
            bytes = Files.readAllBytes(log);
        } else {
            // Keep only the tail of the file, starting at the first full line.
            try (SeekableByteChannel channel = Files.newByteChannel(log)) {
                // Example: a 4,000,000-byte file is read from offset 500,000.
                channel.position(size - MAX_BYTES);
                ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES);
                // Reads until the buffer is full or a read returns no bytes.
                while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                }
                // Keeps only the bytes actually read.
                bytes = Arrays.copyOf(buffer.array(), buffer.position());
                int start = 0;
                while (start < bytes.length && bytes[start] != '\n') start++;
                // If the tail holds no newline at all, it is kept whole.
                if (start < bytes.length) bytes = Arrays.copyOfRange(bytes, start + 1, bytes.length);
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static List<String> modNames(Path root) {
        Path mods = root.resolve("mods");
        if (!Files.isDirectory(mods)) return List.of();
        try (var files = Files.list(mods)) {
            // "a.jar.disabled" becomes "a (disabled)" and "a.jar" becomes "a"; the sorted list is
            // capped at 600 names.
            return files.map(p -> p.getFileName().toString())
                    .filter(name -> name.endsWith(".jar") || name.endsWith(".jar.disabled"))
                    .map(name -> name.replace(".jar.disabled", " (disabled)").replace(".jar", ""))
                    .sorted()
                    .limit(600)
                    .toList();
        } catch (IOException ignored) {
            return List.of();
        }
    }

    static Map<String, Object> upload(String content, Map<String, Object> meta) throws Exception {
        // Text that is null or shorter than 10 characters after trimming is rejected before any
        // network call.
        if (content == null || content.trim().length() < 10) {
            throw new IllegalStateException("There is nothing to share yet. Start the game first.");
        }
        try {
            Map<String, Object> output = Json.obj(Json.parse(Net.post(API, Json.write(Map.of(
                    "content", content,
                    "meta", meta)))));
            // This IOException is caught below as well, so a reply without "url" gives the generic
            // connection message.
            if (Json.str(output.get("url")) == null) throw new IOException("Unexpected answer from the server");
            return output;
        } catch (IOException error) {
            // String.valueOf turns a null message into "null"; status codes are recognised only
            // when the message begins with "HTTP 429" or "HTTP 413".
            String message = String.valueOf(error.getMessage());
            if (message.startsWith("HTTP 429")) {
                throw new IllegalStateException("Too many reports from this connection. Try again in a while.");
            }
            if (message.startsWith("HTTP 413")) {
                throw new IllegalStateException("The report is too large to share.");
            }
            throw new IllegalStateException("Could not reach Crashbin to share the report. Check the internet connection and try again.");
        }
    }
}
