package com.welmebex.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Signs the launcher's .app again on macOS after its bundle was changed. */
final class MacSign {
    private MacSign() {}

    /** Ad-hoc signature with the system's codesign: a patched Info.plist breaks the old seal, and
     *  macOS refuses to open a bundle whose seal is broken. Throws when codesign fails. */
    static void sign(Path app) throws Exception {
        Process p = new ProcessBuilder("/usr/bin/codesign", "--force", "--deep", "--sign", "-", app.toString())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("codesign did not finish for " + app);
        }
        if (p.exitValue() != 0) throw new IllegalStateException("codesign failed for " + app + ": " + out);
    }
}
