/*
 * Reads and toggles a per-executable GPU preference kept as a semicolon-separated string under
 * KEY, named by the JVM's java.exe path. state reports whether a store exists and what preference
 * it holds. set rewrites the stored string through withPreference, then writes it, deletes it or
 * leaves it unchanged. On Windows, system returns a Reg that runs reg.exe and reads its output
 * with parseQuery; elsewhere it returns null, which state reports as unavailable.
 */
package com.welmebex.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * High-performance GPU opt-in kept in the Windows Graphics settings store
 * (HKCU UserGpuPreferences). The store is abstracted behind {@link Reg} so
 * the value handling can be exercised without touching the real registry.
 */
final class GpuPref {

    static final String KEY =
        "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences";

    interface Reg {
        String get(String name) throws Exception;
        void set(String name, String sz) throws Exception;
        void delete(String name) throws Exception;
    }

    private GpuPref() {}

    static boolean windows() {
        return Game.osName().equals("windows");
    }

    /** The value name is the absolute path of the running JVM's java.exe. */
    static String gameExe() {
        return Path.of(System.getProperty("java.home"), "bin", "java.exe")
            .toAbsolutePath().toString();
    }

    /**
     * "preference" stays -1 when there is no store, no value, no parsable entry, or a failed read;
     * a failure's message goes under "error". "on" is true only for preference 2.
     */
    static Map<String, Object> state(Reg reg, String exe) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("available", reg != null);
        s.put("exe", exe);
        int pref = -1;
        if (reg != null) {
            try {
                pref = preference(reg.get(exe));
            } catch (Exception e) {
                s.put("error", String.valueOf(e.getMessage()));
            }
        }
        s.put("preference", (long) pref);
        s.put("on", pref == 2);
        return s;
    }

    /**
     * Example: old "SwapEffectUpgradeEnable=1;" with on=true becomes
     * "SwapEffectUpgradeEnable=1;GpuPreference=2;". Turning off a value holding only
     * "GpuPreference=2;" gives "", so the value is deleted. A string equal to the old one causes
     * no write. reg must be non-null.
     */
    static void set(Reg reg, String exe, boolean on) throws Exception {
        String old = reg.get(exe);
        String next = withPreference(old, on ? "2" : null);
        if (next.isEmpty()) {
            // Deletes only when a value was read, so an absent value is never passed to delete.
            if (old != null) reg.delete(exe);
        } else if (!next.equals(old)) {
            reg.set(exe, next);
        }
    }

    /**
     * Uses only the first entry starting with "GpuPreference=". It returns -1 for null, for no
     * such entry, or for non-numeric text. Example: "A=1;GpuPreference=2;" gives 2.
     */
    static int preference(String value) {
        if (value == null) return -1;
        for (String part : value.split(";")) {
            String p = part.trim();
            if (!p.startsWith("GpuPreference=")) continue;
            try {
                // 14 is the length of "GpuPreference=".
                return Integer.parseInt(p.substring(14).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Replaces or drops the GpuPreference entry while keeping all other entries. */
    static String withPreference(String old, String preference) {
        // Only the first GpuPreference entry is replaced, in its original place. Later duplicates
        // and empty segments are dropped. A null preference removes every such entry.
        List<String> parts = new ArrayList<>();
        boolean wrote = false;
        if (old != null) {
            for (String raw : old.split(";")) {
                String p = raw.trim();
                if (p.isEmpty()) continue;
                if (p.startsWith("GpuPreference=")) {
                    if (preference != null && !wrote) {
                        parts.add("GpuPreference=" + preference);
                        wrote = true;
                    }
                } else {
                    parts.add(p);
                }
            }
        }
        // With no existing entry, the new one is appended last.
        if (preference != null && !wrote) {
            parts.add("GpuPreference=" + preference);
        }
        if (parts.isEmpty()) return "";
        // A non-empty result always ends with ';'.
        return String.join(";", parts) + ";";
    }

    static Reg system() {
        if (!windows()) return null;
        return new Reg() {
            @Override public String get(String name) throws Exception {
                Run r = run(List.of("reg", "query", KEY, "/v", name));
                // Any non-zero exit, such as a missing value or key, reads as null, the same as
                // absence.
                return r.code != 0 ? null : parseQuery(r.out, name);
            }

            @Override public void set(String name, String sz) throws Exception {
                Run r = run(List.of("reg", "add", KEY, "/v", name,
                    "/t", "REG_SZ", "/d", sz, "/f"));
                if (r.code != 0) {
                    throw new IllegalStateException("reg add failed: " + r.out.trim());
                }
            }

            @Override public void delete(String name) throws Exception {
                Run r = run(List.of("reg", "delete", KEY, "/v", name, "/f"));
                if (r.code != 0) {
                    throw new IllegalStateException(
                        "reg delete failed: " + r.out.trim());
                }
            }
        };
    }

    /** Picks the data of the named REG_SZ value out of "reg query" output. */
    static String parseQuery(String output, String name) {
        // A matching line holds the name, then REG_SZ, then the data. The text before the type is
        // compared to name ignoring case, and the data starts 6 characters later, past "REG_SZ".
        for (String line : output.split("\\R")) {
            int type = line.indexOf("REG_SZ");
            if (type < 0) continue;
            String found = line.substring(0, type).trim();
            if (found.equalsIgnoreCase(name)) {
                return line.substring(type + 6).trim();
            }
        }
        return null;
    }

    private record Run(int code, String out) {}

    private static Run run(List<String> command) throws Exception {
        // Stderr is merged into stdout so that failure messages reach the exception text. The
        // output is read fully before waiting and decoded as UTF-8.
        Process process = new ProcessBuilder(command)
            .redirectErrorStream(true).start();
        byte[] bytes = process.getInputStream().readAllBytes();
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("reg.exe timed out");
        }
        return new Run(process.exitValue(),
            new String(bytes, StandardCharsets.UTF_8));
    }
}
