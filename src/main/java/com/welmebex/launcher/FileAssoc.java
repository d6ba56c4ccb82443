/*
 * Registers the launcher as the handler for modpack archives on Windows, Linux and macOS, and
 * reports or changes whether it is the default app for them. refresh() runs at a bootstrapped
 * start. It picks a handler with handlerJar, builds text for the platform (a registry script, a
 * mime package plus desktop entry, or plist keys), and applies it through powershell,
 * linuxRegister, or patchPlist followed by writeIfChanged and lsregister. status() and
 * makeDefault() serve the settings page and query or set the default with reg, xdg-mime or duti
 * through run. Between calls, state is kept in files in the install's cache directory and in the
 * files the association writes.
 */
package com.welmebex.launcher;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Keeps the .mrpack file association of an installed launcher up to date.
 *
 * <p>On Windows the association is written to the registry under HKCU, on
 * Linux as a shared-mime-info package plus a desktop entry, and on macOS as
 * document type keys in the Info.plist of the .app, which is then signed
 * again and handed to {@code lsregister}.
 */
final class FileAssoc {
    private FileAssoc() {
    }

    /**
     * Includes the leading dot; the plist keys and the duti calls use EXT.substring(1), which is
     * "mrpack".
     */
    static final String EXT = ".mrpack";
    static final String MIME = "application/x-modrinth-modpack+zip";
    /**
     * Key name under HKCU\Software\Classes; status() also looks for this text in reg query output.
     */
    static final String PROGID = "WelmeBex.mrpack";
    /**
     * Appears in the plist twice, as the document's content type and as the imported type
     * declaration; patchPlist treats its presence as "already registered".
     */
    static final String UTI = "com.modrinth.mrpack";
    /**
     * patchPlist rejects any plist that does not contain this text, and duti -s uses it as the
     * target app.
     */
    static final String BUNDLE_ID = "com.welmebex.launcher";
    /**
     * File name of the desktop entry in the applications directory, and the exact answer xdg-mime
     * gives when this launcher is the default.
     */
    static final String DESKTOP_ID = "welmebex-launcher.desktop";
    /** Name shown by the system for the launcher, e.g. in "Open with". */
    static final String APP_NAME = "WelmeBex Launcher";
    static final String TYPE_NAME = "Modrinth modpack";
    /**
     * Entry path inside a jar, in slash form, as hasOpenFile looks it up.
     */
    static final String OPEN_CLASS = "com/welmebex/launcher/OpenFile.class";

    /**
     * Tab-indented like plistKeys so it lines up inside the top-level dict when patchPlist inserts
     * it.
     */
    static final String MIC_KEY = "\t<key>NSMicrophoneUsageDescription</key>\n"
            + "\t<string>WelmeBex Launcher benötigt Zugriff auf das Mikrofon für Ingame-Voice-Chat.</string>\n";
    /**
     * Absolute path; refresh runs it only when the file is executable.
     */
    static final String LSREGISTER =
            "/System/Library/Frameworks/CoreServices.framework/Frameworks/LaunchServices.framework"
            + "/Support/lsregister";

    /**
     * Any exception, including a missing or unreadable jar, yields false, so a missing
     * bootstrap.jar leads handlerJar to build its own handler instead of failing.
     */
    static boolean hasOpenFile(Path jar) {
        try (JarFile jf = new JarFile(jar.toFile())) {
            return jf.getEntry(OPEN_CLASS) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The handler jar the association should start, built from the classes of
     * the running launcher jar. {@code null} means bootstrap.jar already
     * contains the handler.
     */
    static Path handlerJar(Path dir) throws Exception {
        // A handler inside bootstrap.jar wins, and no cache file is touched in that case.
        if (hasOpenFile(dir.resolve("bootstrap.jar"))) {
            return null;
        }
        // The code source location of this class; when it is a directory instead of a jar, the
        // check below rejects it.
        Path self = Path.of(FileAssoc.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        if (!Files.isRegularFile(self) || !self.toString().endsWith(".jar")) {
            // e.g. running from a classes/ directory
            throw new IllegalStateException("Launcher is not running from a jar");
        }
        Path out = dir.resolve("cache").resolve("open-handler.jar");
        Path version = dir.resolve("cache").resolve("open-handler.version");
        // The cached jar is reused only when all four checks hold: both files exist, the marker
        // matches the constant, and the jar still has the handler class. Otherwise it is rebuilt.
        if (Files.isRegularFile(out)
                && Files.isRegularFile(version)
                && "0.15.87".equals(Files.readString(version).trim())
                && hasOpenFile(out)) {
            return out;
        }
        Files.createDirectories(out.getParent());
        // Built under a .part name first, so the live jar is replaced only by a complete copy.
        Path tmp = out.resolveSibling("open-handler.jar.part");
        Manifest man = new Manifest();
        man.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class names the handler so the jar can be started with -jar, although the commands
        // built below use -cp with the class name.
        man.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.welmebex.launcher.OpenFile");
        try (JarFile jf = new JarFile(self.toFile());
             JarOutputStream jos = new JarOutputStream(Files.newOutputStream(tmp), man)) {
            // Only class files are copied. Directories, resources and everything under META-INF,
            // including the source manifest, are skipped, so the new manifest is the only one.
            for (JarEntry e : Collections.list(jf.entries())) {
                if (e.isDirectory() || !e.getName().endsWith(".class")
                        || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                // A fresh entry with just the name is used, so the size and compression fields of
                // the source entry are not carried over and the stream computes its own.
                jos.putNextEntry(new JarEntry(e.getName()));
                try (InputStream in = jf.getInputStream(e)) {
                    in.transferTo(jos);
                }
                jos.closeEntry();
            }
        }
        // A partial copy must never overwrite a working handler, and an update
        // must swap the file in one step.
        try {
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        }
        // The marker is written after the move. If this write fails, the old marker no longer
        // matches and the next call rebuilds the jar.
        Files.writeString(version, "0.15.87");
        return out;
    }

    // --- windows ---

    /** The open command for the registry; {@code %1} is the opened file. */
    static String windowsCommand(Path dir, Path handler) {
        // Example: dir C:\L and handler null give "C:\L\runtime\bin\javaw.exe" -Xmx64m
        // "-Dwelmebex.install=C:\L" -jar "C:\L\bootstrap.jar" "%1", with each path in double
        // quotes so spaces survive.
        String d = dir.toString();
        // -Dwelmebex.install passes the install dir to the started process; -Xmx64m limits its
        // heap.
        String javaw = "\"" + d + "\\runtime\\bin\\javaw.exe\" -Xmx64m \"-Dwelmebex.install=" + d + "\" ";
        // A null handler means bootstrap.jar carries the handler class, so the jar is started
        // directly; otherwise the cached jar goes on the class path and the class is named.
        return handler == null
                ? javaw + "-jar \"" + d + "\\bootstrap.jar\" \"%1\""
                : javaw + "-cp \"" + handler + "\" com.welmebex.launcher.OpenFile \"%1\"";
    }

    /** A single-quoted string for PowerShell. */
    static String psq(String v) {
        // Doubling is the only escape inside PowerShell single quotes, and $ is not expanded
        // there. Example: O'Hare becomes 'O''Hare'.
        return "'" + v.replace("'", "''") + "'";
    }

    /**
     * The registry script. The ProgId is added to OpenWithProgids and only
     * becomes the extension's default when no other is set; making it the
     * default is left to the user in the Settings. The script only writes
     * under HKCU, so nothing needs elevation.
     */
    static String windowsScript(Path dir, String command) {
        // The ",0" suffix selects the first icon in the file.
        String icon = dir.resolve("welmebex.ico") + ",0";
        // With 'Stop', a failing cmdlet ends the script instead of running on. Set-Val creates
        // missing keys and writes the unnamed value through Set-Item when the name is '(default)'.
        // The existing default is read from HKEY_CLASSES_ROOT, the merged view, so a machine-wide
        // default also counts as set. The final shell notification is wrapped in try/catch so that
        // its failure cannot fail the script. The trailing empty string ends the text with a
        // newline.
        return String.join("\n",
                "$ErrorActionPreference = 'Stop'",
                "$c = 'HKCU:\\Software\\Classes'",
                "function Use-Key($k) { if (-not (Test-Path -LiteralPath $k)) { New-Item -Path $k -Force | Out-Null } }",
                "function Set-Val($k, $n, $v) { Use-Key $k; if ($n -eq '(default)') { Set-Item -LiteralPath $k -Value $v } else { New-ItemProperty -LiteralPath $k -Name $n -Value $v -PropertyType String -Force | Out-Null } }",
                // the handler
                "Set-Val \"$c\\" + PROGID + "\" '(default)' " + psq(TYPE_NAME),
                "Set-Val \"$c\\" + PROGID + "\\DefaultIcon\" '(default)' " + psq(icon),
                "Set-Val \"$c\\" + PROGID + "\\shell\\open\" 'FriendlyAppName' " + psq(APP_NAME),
                "Set-Val \"$c\\" + PROGID + "\\shell\\open\\command\" '(default)' " + psq(command),
                // the extension; Content Type and default are only set when missing
                "Set-Val \"$c\\" + EXT + "\\OpenWithProgids\" " + psq(PROGID) + " ''",
                "$ext = Get-ItemProperty -LiteralPath \"$c\\" + EXT + "\" -ErrorAction SilentlyContinue",
                "if (-not $ext -or -not $ext.'Content Type') { Set-Val \"$c\\" + EXT + "\" 'Content Type' " + psq(MIME) + " }",
                "$cur = (Get-ItemProperty -LiteralPath 'Registry::HKEY_CLASSES_ROOT\\" + EXT + "' -ErrorAction SilentlyContinue).'(default)'",
                "if (-not $cur) { Set-Val \"$c\\" + EXT + "\" '(default)' " + psq(PROGID) + " }",
                // capabilities for the Default Apps page
                "$cap = 'HKCU:\\Software\\WelmeBex\\Launcher\\Capabilities'",
                "Set-Val $cap 'ApplicationName' " + psq(APP_NAME),
                "Set-Val $cap 'ApplicationDescription' 'Minecraft launcher for WelmeBex'",
                "Set-Val $cap 'ApplicationIcon' " + psq(icon),
                "Set-Val \"$cap\\FileAssociations\" " + psq(EXT) + " " + psq(PROGID),
                "Set-Val 'HKCU:\\Software\\RegisteredApplications' " + psq(APP_NAME) + " 'Software\\WelmeBex\\Launcher\\Capabilities'",
                "try { Add-Type -Namespace ET -Name Shell -MemberDefinition '[DllImport(\"shell32.dll\")] public static extern void SHChangeNotify(int e, uint f, System.IntPtr a, System.IntPtr b);'; [ET.Shell]::SHChangeNotify(0x08000000, 0, [IntPtr]::Zero, [IntPtr]::Zero) } catch { }",
                "");
    }

    /** Runs the script via {@code -EncodedCommand} and returns its exit code,
     *  or -1 on timeout. */
    static int powershell(String script, int timeoutSec) throws Exception {
        // -EncodedCommand takes base64 of UTF-16LE text, so the script needs no quoting on the
        // command line.
        String b64 = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        // Both streams go to DISCARD, so a chatty script cannot fill a pipe that nobody reads.
        Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
                "-EncodedCommand", b64)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // A timeout returns -1, which callers treat like any non-zero exit.
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return -1;
        }
        return p.exitValue();
    }

    // --- linux ---

    static String mimeXml() {
        // Declaring it a subclass of application/zip lets desktops fall back to zip handling; the
        // glob maps *.mrpack files to the type.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<mime-info xmlns=\"http://www.freedesktop.org/standards/shared-mime-info\">\n"
                + "  <mime-type type=\"" + MIME + "\">\n"
                + "    <comment>" + TYPE_NAME + "</comment>\n"
                + "    <sub-class-of type=\"application/zip\"/>\n"
                + "    <generic-icon name=\"package-x-generic\"/>\n"
                + "    <glob pattern=\"*" + EXT + "\"/>\n"
                + "  </mime-type>\n"
                + "</mime-info>\n";
    }

    /**
     * exec must already be quoted for an Exec line, as linuxExec does. MimeType is a list, so it
     * ends with a semicolon.
     */
    static String desktopEntry(String exec, String iconPath) {
        return "[Desktop Entry]\n"
                + "Type=Application\n"
                + "Name=" + APP_NAME + "\n"
                + "Comment=Minecraft launcher for WelmeBex: tiers, duels and matchmaking\n"
                + "Exec=" + exec + "\n"
                + "Icon=" + iconPath + "\n"
                + "Terminal=false\n"
                + "Categories=Game;\n"
                + "StartupWMClass=" + APP_NAME + "\n"
                + "MimeType=" + MIME + ";\n";
    }

    /** The Exec line of the desktop entry; {@code %f} is the opened file. */
    static String linuxExec(Path dir, Path handler) {
        // The launcher script receives the file as %f, the single-file field code.
        if (handler == null) {
            return quoteExec(dir.resolve("welmebex-launcher").toString()) + " %f";
        }
        // Example: dir /opt/l and handler /opt/l/cache/open-handler.jar give
        // "/opt/l/runtime/bin/java" -Xmx64m "-Dwelmebex.install=/opt/l" -cp
        // "/opt/l/cache/open-handler.jar" com.welmebex.launcher.OpenFile %f.
        return quoteExec(dir.resolve("runtime/bin/java").toString()) + " -Xmx64m "
                + quoteExec("-Dwelmebex.install=" + dir) + " -cp "
                + quoteExec(handler.toString()) + " com.welmebex.launcher.OpenFile %f";
    }

    /**
     * Quotes an argument for a desktop entry's Exec line. A literal % is
     * written %%, otherwise it would be taken as a field code.
     */
    static String quoteExec(String a) {
        // Example: 50%$x escapes to "50%\$x" and then becomes "50%%\$x". The % doubling runs over
        // the finished string, which is harmless because the added quotes and backslashes contain
        // no %.
        StringBuilder sb = new StringBuilder("\"");
        for (char c : a.toCharArray()) {
            // characters that need a backslash inside a quoted argument
            if (c == '"' || c == '`' || c == '$' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString().replace("%", "%%");
    }

    /** $XDG_DATA_HOME only counts if it is absolute. */
    static Path dataHome(Map<String, String> env) {
        String s = env.get("XDG_DATA_HOME");
        // A blank or relative value falls through to the default, as if the variable were unset.
        if (s != null && !s.isBlank() && Path.of(s).isAbsolute()) {
            return Path.of(s);
        }
        // Falls back to HOME from the given map and then to the user.home property, so callers get
        // the same path their child processes will see.
        return Path.of(env.getOrDefault("HOME", System.getProperty("user.home")), ".local", "share");
    }

    static Path configHome(Map<String, String> env) {
        String s = env.get("XDG_CONFIG_HOME");
        if (s != null && !s.isBlank() && Path.of(s).isAbsolute()) {
            return Path.of(s);
        }
        // Same rule as dataHome: $HOME/.config unless XDG_CONFIG_HOME is absolute.
        return Path.of(env.getOrDefault("HOME", System.getProperty("user.home")), ".config");
    }

    /** Writes atomically and only on change; returns whether it wrote. */
    static boolean writeIfChanged(Path p, String content) throws Exception {
        // Equal content returns false without touching the file, which lets linuxRegister skip the
        // database rebuilds.
        if (Files.isRegularFile(p) && Files.readString(p).equals(content)) {
            return false;
        }
        Files.createDirectories(p.getParent());
        // The temp file sits next to the target so the move stays on one file system and can be
        // atomic.
        Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
        Files.writeString(tmp, content);
        try {
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /**
     * Returns the trimmed combined output only when the exit code is 0, and null on a non-zero
     * exit, a timeout or any exception. An empty map keeps the inherited environment; a non-empty
     * one replaces it entirely.
     */
    static String run(Map<String, String> env, String... cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            if (!env.isEmpty()) {
                pb.environment().clear();
                pb.environment().putAll(env);
            }
            Process p = pb.start();
            // At most 4096 bytes are read, and they are read before waiting for the exit.
            byte[] out = p.getInputStream().readNBytes(4096);
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            return p.exitValue() == 0 ? new String(out, StandardCharsets.UTF_8).trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean onPath(String name) {
        // Splits PATH on colons, uses /usr/bin:/bin when PATH is unset, and skips empty entries.
        for (String d : System.getenv().getOrDefault("PATH", "/usr/bin:/bin").split(":")) {
            if (!d.isEmpty() && Files.isExecutable(Path.of(d, name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the mime package or the desktop entry was written.
     */
    static boolean linuxRegister(Map<String, String> env, Path dir, String exec, boolean forceDefault)
            throws Exception {
        Path data = dataHome(env);
        // The non-short-circuit | makes sure both files are written even when the first one
        // already changed.
        boolean changed = writeIfChanged(data.resolve("mime/packages/welmebex-mrpack.xml"), mimeXml())
                | writeIfChanged(data.resolve("applications").resolve(DESKTOP_ID),
                        desktopEntry(exec, dir.resolve("welmebex.png").toString()));
        // The caches are rebuilt only after a file changed, and a missing tool is skipped without
        // error.
        if (changed) {
            if (onPath("update-mime-database")) {
                run(env, "update-mime-database", data.resolve("mime").toString());
            }
            if (onPath("update-desktop-database")) {
                run(env, "update-desktop-database", data.resolve("applications").toString());
            }
        }
        // The default is only taken when forced, unset or already ours, so a
        // handler the user chose is left alone. The config home has to exist
        // for xdg-mime to write there.
        if ((changed || forceDefault) && onPath("xdg-mime")) {
            Files.createDirectories(configHome(env));
            // null when the query fails, which counts as no default below.
            String current = run(env, "xdg-mime", "query", "default", MIME);
            // Example: if the user's default is other.desktop and forceDefault is false, nothing
            // is set; if the answer is blank, null or this entry's id, the default is written.
            if (forceDefault || current == null || current.isBlank() || current.equals(DESKTOP_ID)) {
                run(env, "xdg-mime", "default", DESKTOP_ID, MIME);
            }
        }
        return changed;
    }

    // --- macos ---

    /** The document type keys for the launcher Info.plist. */
    static String plistKeys() {
        // Lists the extension both under the document type and in the imported type's tag
        // specification, with the MIME type. Role Viewer and rank Alternate offer the app without
        // claiming it as the owner.
        return "\t<key>CFBundleDocumentTypes</key>\n"
                + "\t<array>\n"
                + "\t\t<dict>\n"
                + "\t\t\t<key>CFBundleTypeName</key>\n"
                + "\t\t\t<string>" + TYPE_NAME + "</string>\n"
                + "\t\t\t<key>CFBundleTypeRole</key>\n"
                + "\t\t\t<string>Viewer</string>\n"
                + "\t\t\t<key>LSHandlerRank</key>\n"
                + "\t\t\t<string>Alternate</string>\n"
                + "\t\t\t<key>CFBundleTypeExtensions</key>\n"
                + "\t\t\t<array>\n"
                + "\t\t\t\t<string>" + EXT.substring(1) + "</string>\n"
                + "\t\t\t</array>\n"
                + "\t\t\t<key>LSItemContentTypes</key>\n"
                + "\t\t\t<array>\n"
                + "\t\t\t\t<string>" + UTI + "</string>\n"
                + "\t\t\t</array>\n"
                + "\t\t</dict>\n"
                + "\t</array>\n"
                + "\t<key>UTImportedTypeDeclarations</key>\n"
                + "\t<array>\n"
                + "\t\t<dict>\n"
                + "\t\t\t<key>UTTypeIdentifier</key>\n"
                + "\t\t\t<string>" + UTI + "</string>\n"
                + "\t\t\t<key>UTTypeDescription</key>\n"
                + "\t\t\t<string>" + TYPE_NAME + "</string>\n"
                + "\t\t\t<key>UTTypeConformsTo</key>\n"
                + "\t\t\t<array>\n"
                + "\t\t\t\t<string>public.zip-archive</string>\n"
                + "\t\t\t\t<string>public.data</string>\n"
                + "\t\t\t</array>\n"
                + "\t\t\t<key>UTTypeTagSpecification</key>\n"
                + "\t\t\t<dict>\n"
                + "\t\t\t\t<key>public.filename-extension</key>\n"
                + "\t\t\t\t<array>\n"
                + "\t\t\t\t\t<string>" + EXT.substring(1) + "</string>\n"
                + "\t\t\t\t</array>\n"
                + "\t\t\t\t<key>public.mime-type</key>\n"
                + "\t\t\t\t<array>\n"
                + "\t\t\t\t\t<string>" + MIME + "</string>\n"
                + "\t\t\t\t</array>\n"
                + "\t\t\t</dict>\n"
                + "\t\t</dict>\n"
                + "\t</array>\n";
    }

    /**
     * The plist with the missing document type and microphone keys inserted
     * in front of the last {@code </dict>}, or {@code null} when nothing is
     * missing or the plist is not the launcher's.
     */
    static String patchPlist(String plist) {
        if (plist == null) {
            return null;
        }
        // In a well-formed plist, the last </dict> closes the top-level dictionary, so keys
        // inserted before it become top-level keys.
        int i = plist.lastIndexOf("</dict>");
        if (i < 0 || !plist.contains("<plist") || !plist.contains(BUNDLE_ID)) {
            return null;
        }
        String keys = "";
        // If either marker appears anywhere in the plist, the document keys are treated as present
        // and are not added again.
        if (!plist.contains("CFBundleDocumentTypes") && !plist.contains(UTI)) {
            keys += plistKeys();
        }
        if (!plist.contains("NSMicrophoneUsageDescription")) {
            keys += MIC_KEY;
        }
        // Example: a plist that has document types but no microphone key gets only MIC_KEY
        // inserted; one that has both keys returns null.
        return keys.isEmpty() ? null : plist.substring(0, i) + keys + plist.substring(i);
    }

    /** The duti CLI, if it is available. */
    static String duti() {
        // The two fixed locations are checked before PATH. A full path is returned for them and
        // the bare name when duti is found on PATH.
        for (String p : List.of("/opt/homebrew/bin/duti", "/usr/local/bin/duti")) {
            if (Files.isExecutable(Path.of(p))) {
                return p;
            }
        }
        return onPath("duti") ? "duti" : null;
    }

    // --- entry points ---

    /**
     * Refreshes the association of an installed launcher. Failures are only
     * printed, never thrown.
     */
    static void refresh() {
        String dir = System.getProperty("welmebex.install");
        // only a start through the bootstrap points at a real install
        if (dir == null || !Boolean.getBoolean("welmebex.bootstrap")) {
            return;
        }
        // Absolute and normalized, so the command text and the stamp hash do not depend on the
        // form of the property.
        Path d = Path.of(dir).toAbsolutePath().normalize();
        try {
            switch (Game.osName()) {
                case "windows" -> {
                    // only an installed copy of the launcher counts
                    if (!Files.isRegularFile(d.resolve("Uninstall.exe"))) {
                        return;
                    }
                    // handlerJar throws when the launcher is not running from a jar; the catch at
                    // the end turns that into a printed message.
                    String command = windowsCommand(d, handlerJar(d));
                    String script = windowsScript(d, command);
                    // Skip the powershell run when the script did not change.
                    Path stamp = d.resolve("cache").resolve("file-assoc.txt");
                    // The stamp is the hex of String.hashCode of the full script, so any change of
                    // install path, icon path or handler choice changes it and runs the script
                    // again.
                    String h = Integer.toHexString(script.hashCode());
                    if (Files.isRegularFile(stamp) && Files.readString(stamp).trim().equals(h)) {
                        return;
                    }
                    // The stamp is written only on exit 0, so a failed or timed-out run is retried
                    // at the next start.
                    if (powershell(script, 60) == 0) {
                        Files.createDirectories(stamp.getParent());
                        Files.writeString(stamp, h);
                    }
                }
                case "linux" -> {
                    if (!Files.isExecutable(d.resolve("welmebex-launcher"))) {
                        return;
                    }
                    // only refresh an existing association
                    Map<String, String> env = new HashMap<>(System.getenv());
                    // No desktop entry means the user never registered, so refresh does not create
                    // one; makeDefault does that.
                    if (!Files.isRegularFile(dataHome(env).resolve("applications").resolve(DESKTOP_ID))) {
                        return;
                    }
                    // forceDefault is false, so a default the user picked elsewhere is kept.
                    linuxRegister(env, d, linuxExec(d, handlerJar(d)), false);
                }
                case "osx" -> {
                    // Example: an install dir of /Applications/L.app/Contents/Resources resolves
                    // to /Applications/L.app.
                    Path app = d.resolve("../..").normalize();
                    Path plist = app.resolve("Contents/Info.plist");
                    if (!app.getFileName().toString().endsWith(".app") || !Files.isRegularFile(plist)) {
                        return;
                    }
                    String patched = patchPlist(Files.readString(plist));
                    if (patched == null) {
                        return; // already registered, or an unknown plist
                    }
                    // patched always differs from the file here, so this write happens.
                    writeIfChanged(plist, patched);
                    // the changed Info.plist needs a new signature
                    MacSign.sign(app);
                    if (Files.isExecutable(Path.of(LSREGISTER))) {
                        // An empty map keeps the current environment for lsregister.
                        run(Map.of(), LSREGISTER, "-f", app.toString());
                    }
                }
                default -> {
                }
            }
        } catch (Exception e) {
            // Only the message is printed; the stack trace is dropped.
            System.err.println("File association not refreshed: " + e.getMessage());
        }
    }

    /** Where the association stands, for the settings page. */
    static Map<String, Object> status() {
        // Insertion order fixes the keys as os, registered, then duti on macOS, then default.
        Map<String, Object> st = new LinkedHashMap<>();
        String os = Game.osName();
        st.put("os", os);
        // Stays null, meaning unknown, when the query tool is missing or fails.
        Boolean def = null;
        switch (os) {
            case "windows" -> {
                // UserChoice wins when present, otherwise the merged class default
                String choice = run(Map.of(), "reg", "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer"
                                + "\\FileExts\\" + EXT + "\\UserChoice", "/v", "ProgId");
                // /ve reads the unnamed default value of the merged HKCR key.
                String cls = run(Map.of(), "reg", "query", "HKCR\\" + EXT, "/ve");
                if (choice != null) {
                    def = choice.contains(PROGID);
                } else if (cls != null) {
                    def = cls.contains(PROGID);
                }
                // Registered means the open command key written by windowsScript can be read.
                st.put("registered", run(Map.of(), "reg", "query",
                        "HKCU\\Software\\Classes\\" + PROGID + "\\shell\\open\\command", "/ve") != null);
            }
            case "linux" -> {
                // A missing xdg-mime leaves default unknown instead of false.
                String answer = onPath("xdg-mime")
                        ? run(Map.of(), "xdg-mime", "query", "default", MIME) : null;
                if (answer != null) {
                    def = answer.equals(DESKTOP_ID);
                }
                st.put("registered", Files.isRegularFile(
                        dataHome(System.getenv()).resolve("mime/packages/welmebex-mrpack.xml")));
            }
            case "osx" -> {
                String duti = duti();
                if (duti != null) {
                    String answer = run(Map.of(), duti, "-x", EXT.substring(1));
                    if (answer != null) {
                        // The answer counts as ours when it names either the bundle id or the app
                        // name.
                        def = answer.contains(BUNDLE_ID) || answer.contains(APP_NAME);
                    }
                }
                // Reported as registered without any check; the plist keys come from refresh.
                st.put("registered", true);
                st.put("duti", duti != null);
            }
            default -> {
                // Any other OS has no support, so it reports not registered with an unknown
                // default.
                st.put("registered", false);
            }
        }
        st.put("default", def);
        return st;
    }

    /**
     * Makes us the default handler where the system allows it; on Windows
     * the Settings are opened instead.
     */
    static Map<String, Object> makeDefault() throws Exception {
        Map<String, Object> r = new LinkedHashMap<>();
        switch (Game.osName()) {
            case "windows" -> {
                // Brings the registry entries up to date before the Settings page lists the app;
                // refresh returns early when this is not an installed copy.
                refresh();
                new ProcessBuilder("explorer.exe",
                        "ms-settings:defaultapps?registeredAppUser=" + APP_NAME.replace(" ", "%20")).start();
                r.put("done", false);
                r.put("hint", "Windows asks you to choose it yourself: in Default apps, set "
                        + EXT + " to " + APP_NAME + ". On Windows 10 click \"Choose default apps by file type\" and look for " + EXT + ".");
            }
            case "osx" -> {
                String duti = duti();
                // The UTI is set first; only if that succeeds is the extension set as well, and
                // the result of that second call is ignored.
                String done = duti != null ? run(Map.of(),
                        duti, "-s", BUNDLE_ID, UTI, "all") : null;
                if (done != null) {
                    run(Map.of(), duti, "-s", BUNDLE_ID, EXT, "all");
                    r.put("done", true);
                    r.put("hint", "WelmeBex Launcher now opens " + EXT + " files.");
                } else {
                    r.put("done", false);
                    r.put("hint", "In Finder select a " + EXT + " file, press Cmd+I (Get Info), "
                            + "choose " + APP_NAME + " under \"Open with\" and click \"Change All…\".");
                }
            }
            // Covers Linux and any other OS name.
            default -> {
                // only an install made by install.sh has the launcher script
                String install = System.getProperty("welmebex.install");
                if (install == null || !Files.isExecutable(Path.of(install, "welmebex-launcher"))) {
                    r.put("done", false);
                    r.put("hint", "Only a launcher installed with install.sh can be the default app. "
                            + "Right-click a " + EXT + " file and choose \"Open with\" instead.");
                    break;
                }
                Map<String, String> env = new HashMap<>(System.getenv());
                Path d = Path.of(install).toAbsolutePath().normalize();
                // forceDefault is true, so xdg-mime default runs even over a handler the user
                // chose.
                linuxRegister(env, d, linuxExec(d, handlerJar(d)), true);
                // Success is judged by asking xdg-mime again; a missing tool or a failed query
                // gives false.
                boolean done = DESKTOP_ID.equals(onPath("xdg-mime")
                        ? run(env, "xdg-mime", "query", "default", MIME) : null);
                r.put("done", done);
                r.put("hint", done
                        ? "WelmeBex Launcher now opens " + EXT + " files."
                        : "Your desktop did not take the change. Right-click a " + EXT + " file, "
                        + "choose \"Open with\" and pick WelmeBex Launcher as the default.");
            }
        }
        return r;
    }
}
