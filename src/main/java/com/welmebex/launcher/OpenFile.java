package com.welmebex.launcher;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The desktop's handler for a double-clicked .mrpack (FileAssoc starts it with -Xmx64m from the
 * handler jar, which holds only the launcher's classes): hands the file to the launcher answering
 * on its port, or starts the launcher with the file.
 */
final class OpenFile {
    private OpenFile() {}

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? Path.of(args[0]).toAbsolutePath().normalize().toString() : null;
        try {
            var answer = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Ui.PORT + "/api/mrpack/open"))
                            .timeout(Duration.ofSeconds(10))
                            .POST(HttpRequest.BodyPublishers.ofString(Json.write(file == null ? Map.of() : Map.of("path", file))))
                            .build(), HttpResponse.BodyHandlers.ofString());
            // A launcher answered: it shows the pack, or says why it can't.
            System.out.println(answer.statusCode() == 200 ? "Opened in the running WelmeBex Launcher"
                    : Json.str(Json.obj(Json.parse(answer.body())).get("error"), answer.body()));
            if (answer.statusCode() != 200) System.exit(1);
            return;
        } catch (java.io.IOException e) {
            // nothing answers on the port: start the launcher with the file
        }
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // The -D settings this handler got (install folder, home, port) hold for the launcher too;
        // the handler's small heap does not.
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) if (a.startsWith("-D")) cmd.add(a);
        cmd.add("-jar");
        cmd.add(launcherJar().toString());
        if (file != null) cmd.add(file);
        new ProcessBuilder(cmd).inheritIO().start();
    }

    /** The installed bootstrap.jar, else the jar this class runs from (the handler jar has no page). */
    static Path launcherJar() throws Exception {
        String install = System.getProperty("welmebex.install");
        if (install != null && Files.isRegularFile(Path.of(install, "bootstrap.jar"))) return Path.of(install, "bootstrap.jar");
        return Path.of(OpenFile.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
