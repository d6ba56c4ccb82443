/*
 * Downloads text and files over HTTP with one shared client and returns a body only for a 2xx
 * answer. file writes each download to a temporary sibling, checks its digest with hex when a hash
 * is expected, and then moves it over the target. Every failure path deletes the temporary file
 * first. hex can also be called on its own to hash a file already on disk.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

final class Net {
    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP. No connect timeout is set, so
     * get and post rely on their per-request timeouts and file relies on its 300-second wait.
     */
    static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    static final String UA = "WelmeBex/WelmeBexLauncher/0.15.67 (welmebex.com)";

    static String get(String url) throws Exception {
        var response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(12)).header("User-Agent", UA).build(),
            HttpResponse.BodyHandlers.ofString());
        // Integer division accepts only 200 to 299: 304 / 100 = 3 and 404 / 100 = 4 both throw,
        // with the URL in the message.
        if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode() + " for " + url);
        return response.body();
    }

    /**
     * Uses the same status rule as get, with a longer 20-second limit.
     */
    static String post(String url, String jsonBody) throws Exception {
        var response = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20)).header("User-Agent", UA)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody)).build(),
            HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode() + " for " + url);
        return response.body();
    }

    static String hex(String algorithm, Path path) throws Exception {
        var digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            // Reads in 64 KiB chunks so a large file is never loaded whole; read returns -1 at the
            // end of the stream, which ends the loop.
            for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);
        }
        // Produces lower-case hex; callers compare with equalsIgnoreCase, so an upper-case
        // expected value also matches.
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Downloads to a unique .part file, verifies the optional checksum, then moves it into place. */
    static void file(String url, Path target, String algorithm, String expected) throws Exception {
        // With no expected hash, any existing file counts as done and is not downloaded again;
        // with a hash, a mismatching file is downloaded again.
        if (Files.exists(target) && (expected == null || hex(algorithm, target).equalsIgnoreCase(expected))) return;
        Files.createDirectories(target.getParent());
        // Unique part name per download, so parallel downloads of the same file
        // never write to the same .part.
        var part = target.resolveSibling(target.getFileName()
                + "." + Long.toHexString(System.nanoTime()) + ".part");
        // The whole transfer waits at most 300 seconds; on timeout the request is cancelled and
        // the part file deleted.
        var pending = HTTP.sendAsync(HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", UA).build(),
            HttpResponse.BodyHandlers.ofFile(part));
        HttpResponse<Path> response;
        try {
            response = pending.get(300, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            pending.cancel(true);
            Files.deleteIfExists(part);
            throw new IOException("Download timed out: " + url);
        } catch (java.util.concurrent.ExecutionException e) {
            Files.deleteIfExists(part);
            // Rethrows the underlying failure, for example a ConnectException, instead of the
            // wrapper; a cause that is not an Exception, such as an Error, keeps the wrapper.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        if (response.statusCode() / 100 != 2) {
            Files.deleteIfExists(part);
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        // The checksum is taken on the part file before the move, so a bad download never replaces
        // the target.
        if (expected != null && !hex(algorithm, part).equalsIgnoreCase(expected)) {
            Files.deleteIfExists(part);
            throw new IOException("Hash mismatch for " + url);
        }
        try {
            // REPLACE_EXISTING lets the verified download overwrite a stale or corrupt target.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The move can fail while something else holds the target or part file
            // open; if a target that passes the checksum exists by then, keep it instead of failing.
            Files.deleteIfExists(part);
            // With no expected hash, any target that exists counts as success.
            if (!Files.exists(target) || expected != null && !hex(algorithm, target).equalsIgnoreCase(expected)) throw e;
        }
    }
}
