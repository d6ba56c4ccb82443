/*
 * Builds the command that starts the server jar, wrapping the JVM in macOS sandbox-exec or Linux
 * bubblewrap when one is available and mode is not "off". getActiveSandboxType repeats
 * buildCommand's checks, so the type it reports matches the wrapper actually used.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class ServerSandbox {
  /**
   * Matches os.name by substring: "Mac OS X" gives osx, and anything that contains neither "win"
   * nor "mac" is treated as linux.
   */
  static String osName() { String n = System.getProperty("os.name").toLowerCase(); return n.contains("win") ? "windows" : (n.contains("mac") ? "osx" : "linux"); }
  /**
   * Caches the bwrap probe; null means it has not run yet.
   */
  private static Boolean bwrapAvailable = null;

  static boolean hasBubblewrap() {
    if (bwrapAvailable != null) return bwrapAvailable;
    // A zero exit status from `which bwrap` means it was found. Any exception, such as `which`
    // being absent, counts as not available.
    try { bwrapAvailable = new ProcessBuilder("which", "bwrap").start().waitFor() == 0; }
    catch (Exception _ignored) { bwrapAvailable = false; }
    return bwrapAvailable;
  }

  static String getActiveSandboxType(String mode) {
    if ("off".equalsIgnoreCase(mode)) return "none";
    String os = osName();
    if (os.equals("osx") && Files.exists(Path.of("/usr/bin/sandbox-exec"))) return "mac-seatbelt";
    if (os.equals("linux") && hasBubblewrap()) return "linux-bwrap";
    // No OS sandbox applies; buildCommand then runs the JVM directly with its own tmp and home
    // directories.
    return "jvm-isolated";
  }

  static List<String> buildCommand(Path serverDir, Path javaBin, int memoryMb, Path serverJar, String mode) throws IOException {
    List<String> cmd = new ArrayList<>();
    String os = osName(); boolean disabled = "off".equalsIgnoreCase(mode);
    // Created first so that -Djava.io.tmpdir points at an existing directory.
    Files.createDirectories(serverDir.resolve("tmp"));

    if (!disabled && os.equals("osx") && Files.exists(Path.of("/usr/bin/sandbox-exec"))) {
      Path profile = serverDir.resolve(".sandbox.sb");
      // The profile allows everything by default, then restricts writes to /tmp, /private/tmp and
      // the server directory, and allows program execution from the Java binary's directory.
      Files.writeString(profile, """
        (version 1)
        (allow default)
        (deny file-write* (subpath "/"))
        (allow file-write* (subpath "/private/tmp"))
        (allow file-write* (subpath "/tmp"))
        (allow file-write* (subpath "%s"))
        (allow process-exec (subpath "%s"))
        (deny process-exec (subpath "/bin"))
        (deny process-exec (subpath "/usr/bin"))
        (deny process-exec (subpath "/usr/local/bin"))
        """.formatted(serverDir.toAbsolutePath(), javaBin.getParent().toAbsolutePath()));
      cmd.add("/usr/bin/sandbox-exec"); cmd.add("-f"); cmd.add(profile.toAbsolutePath().toString());
    } else if (!disabled && os.equals("linux") && hasBubblewrap()) {
      cmd.add("bwrap");
      // The whole filesystem is mounted read-only, with the server directory bound writable at its
      // own path. /tmp is a fresh tmpfs, and fresh /proc and /dev are mounted.
      cmd.add("--ro-bind"); cmd.add("/"); cmd.add("/");
      cmd.add("--bind"); cmd.add(serverDir.toAbsolutePath().toString()); cmd.add(serverDir.toAbsolutePath().toString());
      cmd.add("--tmpfs"); cmd.add("/tmp");
      cmd.add("--proc"); cmd.add("/proc");
      cmd.add("--dev"); cmd.add("/dev");
      // All namespaces are unshared, then the network is shared again so the server stays
      // reachable.
      cmd.add("--unshare-all");
      cmd.add("--share-net");
    }
    cmd.add(javaBin.toAbsolutePath().toString());
    // The initial heap is half the maximum: 4096 gives -Xms2048M -Xmx4096M.
    cmd.add("-Xms" + (memoryMb / 2) + "M"); cmd.add("-Xmx" + memoryMb + "M");
    cmd.addAll(Gc.base64Workaround(List.of()));
    cmd.add("-Djava.io.tmpdir=" + serverDir.resolve("tmp").toAbsolutePath());
    // Points the server's home at its own directory.
    cmd.add("-Duser.home=" + serverDir.toAbsolutePath());
    cmd.add("-jar"); cmd.add(serverJar.toAbsolutePath().toString()); cmd.add("nogui");
    return cmd;
  }
}
