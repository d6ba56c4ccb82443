/*
 * Reads and rewrites a binary tagged file whose root compound holds a list named "servers" of
 * compound entries, each carrying string fields "name" and "ip". Parsing splits the file into the
 * bytes before the list, the raw bytes of each entry, and the bytes after it. Every edit then
 * rebuilds the file from those saved pieces and the new entry list, so unrelated fields and
 * unknown entry fields survive byte for byte. Entries are matched by a normalized ip key, and each
 * write goes to a sibling ".tmp" file that is then moved over the target.
 */
package com.welmebex.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

final class ServersDat {

    /**
     * One list element: its parsed name and ip, plus the exact bytes of its compound body,
     * including its closing end tag, which are what get written back.
     */
    record Entry(String name, String ip, byte[] raw) {

        /**
         * Trims and lowercases with the root locale, so " Host:1 " and "host:1" give the same key;
         * a missing ip gives "", which callers treat as having no key.
         */
        String key() {
            return ip == null ? "" : ip.trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The before and after arrays hold the root's other fields on either side of the servers list,
     * without the root header and final end tag, which build writes itself.
     */
    private record Parsed(byte[] before, List<Entry> entries, byte[] after, boolean hasList) {
    }

    /**
     * Any failure, including a missing or malformed file, yields an empty list rather than an
     * exception.
     */
    static List<Entry> read(final Path file) {
        try {
            return parse(Files.readAllBytes(file)).entries();
        } catch (final Exception e) {
            return List.of();
        }
    }

    /**
     * Same as the three-argument merge with nothing excluded.
     */
    static int merge(final Path sourceFile, final Path targetFile) throws IOException {
        return merge(sourceFile, targetFile, Set.of());
    }

    /**
     * Returns null when the file cannot be read or parsed, so callers can tell a bad file from one
     * with no keyed entries; the insertion-ordered set keeps file order and drops duplicates.
     */
    static Set<String> keys(final Path file) {
        try {
            final Set<String> out = new LinkedHashSet<>();

            for (final Entry e : parse(Files.readAllBytes(file)).entries()) {
                if (!e.key().isEmpty()) out.add(e.key());
            }
            return out;
        } catch (final Exception e) {
            return null;
        }
    }

    static int remove(final Path file, final Set<String> ips) throws IOException {
        // An empty set or absent file is a no-op that returns 0 without touching disk.
        if (ips.isEmpty() || !Files.isRegularFile(file)) return 0;

        final Parsed parsed;

        try {
            parsed = parse(Files.readAllBytes(file));
        } catch (final IOException e) {
            return 0;
        }

        final List<Entry> kept = new ArrayList<>();

        for (final Entry e : parsed.entries()) {
            if (!ips.contains(e.key())) kept.add(e);
        }
        // Counts every entry whose key is in the set, duplicates included; entries with no key
        // drop only if the set contains "".
        final var dropped = parsed.entries().size() - kept.size();

        if (dropped == 0) return 0;

        // The full content goes to a sibling temp file first and is then moved over the original,
        // replacing it.
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, build(parsed, kept));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);

        return dropped;
    }

    /**
     * Appends source entries whose key is non-empty, not excluded and not yet in the target, and
     * returns how many were added. For example, target "a" and source "A ", "b", "b" add only one
     * "b" and return 1.
     */
    static int merge(final Path sourceFile, final Path targetFile, final Set<String> excluded)
            throws IOException {
        final List<Entry> src = read(sourceFile);

        if (src.isEmpty()) return 0;

        // A missing target is treated as an empty file, which will be created if anything is
        // added.
        final byte[] targetBytes = Files.isRegularFile(targetFile) ? Files.readAllBytes(targetFile) : null;

        Parsed dst;

        try {
            dst = targetBytes == null ? empty() : parse(targetBytes);
        } catch (final IOException e) {
            return 0;
        }

        final Set<String> seen = new HashSet<>();

        for (final Entry e : dst.entries()) {
            if (!e.key().isEmpty()) seen.add(e.key());
        }

        final List<Entry> merged = new ArrayList<>(dst.entries());
        int added = 0;

        for (final Entry e : src) {
            // seen.add fails for keys already present, which also drops duplicates within the
            // source itself.
            if (!e.key().isEmpty() && !excluded.contains(e.key()) && seen.add(e.key())) {
                merged.add(e);
                added++;
            }
        }

        if (added == 0) return 0;

        // The absolute path guarantees a parent even for a bare file name.
        Files.createDirectories(targetFile.toAbsolutePath().getParent());

        final Path tmp = targetFile.resolveSibling(targetFile.getFileName() + ".tmp");
        Files.write(tmp, build(dst, merged));
        Files.move(tmp, targetFile, StandardCopyOption.REPLACE_EXISTING);
        return added;
    }

    static Entry make(final String name, final String ip) throws IOException {
        return rewrite(null, name, ip);
    }

    /**
     * Copies every field of the original except string fields named "name" or "ip", then appends
     * fresh name and ip strings and an end tag. With a null original only those three items are
     * written.
     */
    static Entry rewrite(final Entry original, final String name, final String ip) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        final var out = new DataOutputStream(buffer);

        if (original != null) {
            final byte[] raw = original.raw();
            final var in = new DataInputStream(new ByteArrayInputStream(raw));

            while (true) {
                // A byte-array stream reports exactly the bytes left, so this is the offset of the
                // tag about to be read.
                final int start = raw.length - in.available();
                final byte t = in.readByte();

                if (t == 0) {
                    break;
                }
                final var key = in.readUTF();

                // A "name" or "ip" field of another type is copied unchanged, not replaced.
                if (t != 8 || (!key.equals("name") && !key.equals("ip"))) {
                    skip(in, t);
                    out.write(raw, start, raw.length - in.available() - start);
                } else {
                    // Drops the old string value by skipping its two-byte length and that many
                    // bytes.
                    in.skipNBytes(in.readUnsignedShort());
                }
            }
        }
        out.writeByte(8);
        out.writeUTF("name");
        out.writeUTF(name);
        out.writeByte(8);
        out.writeUTF("ip");
        out.writeUTF(ip);
        out.writeByte(0);

        return new Entry(name, ip, buffer.toByteArray());
    }

    /**
     * Applies the edit to a copy of the entries, writes the file only if something changed, and
     * returns 1 if it wrote and 0 otherwise. A missing file returns 0 unless create is set.
     */
    private static int change(
            final Path file,
            final boolean create,
            final UnaryOperator<List<Entry>> edit) throws IOException {
        final boolean exists = Files.isRegularFile(file);

        final Parsed parsed;

        if (exists) {
            try {
                parsed = parse(Files.readAllBytes(file));
            } catch (final IOException e) {
                return 0;
            }
        } else {
            if (!create) return 0;

            parsed = empty();
        }
        final var entries = edit.apply(new ArrayList<>(parsed.entries()));
        // Compares raw bytes position by position, so a pure reordering also counts as a change.
        boolean unchanged = entries.size() == parsed.entries().size();

        for (int i = 0; unchanged && i < entries.size(); i++) {
            unchanged = Arrays.equals(entries.get(i).raw(), parsed.entries().get(i).raw());
        }

        // A new file is still written when create is set and the edit produced entries; an
        // unchanged empty result creates nothing.
        if (unchanged && (exists || entries.isEmpty())) return 0;

        Files.createDirectories(file.toAbsolutePath().getParent());

        final var tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, build(parsed, entries));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);

        return 1;
    }

    /**
     * Adds the entry only if no existing entry has the same key; a duplicate leaves the list
     * equal, so nothing is written and 0 comes back.
     */
    static int add(final Path file, final String name, final String ip) throws IOException {
        final var entry = make(name, ip);

        return change(file, true, entries -> {
            if (entries.stream().noneMatch(e -> e.key().equals(entry.key()))) {
                entries.add(entry);
            }
            return entries;
        });
    }

    /**
     * Rewrites only the first entry whose key equals the given key exactly; the key is compared as
     * passed, without normalization. A missing file or no match returns 0.
     */
    static int edit(final Path file, final String key, final String name, final String ip)
            throws IOException {
        return change(file, false, entries -> {
            for (int i = 0; i < entries.size(); i++) {
                if (!entries.get(i).key().equals(key)) continue;
                try {
                    entries.set(i, rewrite(entries.get(i), name, ip));
                } catch (IOException e) {
                    // a copy of an in-memory entry: no IO runs
                    throw new UncheckedIOException(e);
                }
                break;
            }
            return entries;
        });
    }

    static int order(final Path file, final List<String> keys) throws IOException {
        final Map<String, Integer> rank = new HashMap<>();

        for (final String k : keys) {
            // The first occurrence of a key fixes its rank, so ["b", "a", "b"] ranks b as 0 and a
            // as 1.
            rank.putIfAbsent(k, rank.size());
        }
        return change(file, false, entries -> {
            /*
             * Entries the rule does not name keep their place, behind the
             * named ones, and among themselves: the sort is stable.
             */
            entries.sort(Comparator.comparingInt(e -> rank.getOrDefault(e.key(), Integer.MAX_VALUE)));
            return entries;
        });
    }

    private static Parsed empty() {
        return new Parsed(new byte[0], new ArrayList<>(), new byte[0], false);
    }

    /**
     * Needs a root compound tag; the root name is read and discarded. It scans top-level fields
     * until the servers list and throws if the root ends first.
     */
    private static Parsed parse(final byte[] bytes) throws IOException {
        final var in = new DataInputStream(new ByteArrayInputStream(bytes));

        if (in.readByte() != 10) throw new IOException("not a compound");
        in.readUTF();

        // Offset just past the root header, where the before bytes start.
        final int afterHeader = bytes.length - in.available();

        while (true) {
            final int valueStart = bytes.length - in.available();
            final byte t = in.readByte();

            if (t == 0) throw new IOException("no servers list");
            final var key = in.readUTF();

            if (t != 9 || !key.equals("servers")) {
                skip(in, t);
                continue;
            }
            final byte elemType = in.readByte();
            final int count = in.readInt();
            final List<Entry> entries = new ArrayList<>();

            // An empty list is accepted whatever its element type, since build always writes the
            // compound type.
            if (count > 0 && elemType != 10) throw new IOException("servers is not a list of compounds");

            for (int i = 0; i < count; i++) {
                // Each entry's raw slice runs from its first field to just past its end tag.
                final int start = bytes.length - in.available();
                final var nameIp = new String[2];
                compound(in, nameIp);
                final int end = bytes.length - in.available();
                final byte[] raw = Arrays.copyOfRange(bytes, start, end);
                entries.add(new Entry(nameIp[0], nameIp[1], raw));
            }
            // Everything from here to the byte before the root's end tag is kept as the after
            // bytes.
            final int afterList = bytes.length - in.available();

            // keep the bytes around the list, minus the root's end tag
            return new Parsed(
                    Arrays.copyOfRange(bytes, afterHeader, valueStart),
                    entries,
                    Arrays.copyOfRange(bytes, afterList, bytes.length - 1),
                    true
            );
        }
    }

    /* reads the entries of a compound, pulling out its name and ip */
    private static void compound(final DataInputStream in, final String[] nameIp) throws IOException {
        // Reads fields until an end tag; if "name" or "ip" repeats, the last string value wins,
        // and an absent one stays null.
        while (true) {
            final byte t = in.readByte();

            if (t == 0) return;
            final var key = in.readUTF();

            if (t == 8) {
                final var v = in.readUTF();

                if (key.equals("name")) nameIp[0] = v;
                else if (key.equals("ip")) nameIp[1] = v;
            } else {
                skip(in, t);
            }
        }
    }

    /**
     * Advances past one value of tag type t without keeping it; an unknown type throws, which read
     * and the editing methods turn into an empty result or a 0.
     */
    private static void skip(final DataInputStream in, final byte t) throws IOException {
        switch (t) {
            case 1 -> in.skipNBytes(1);
            case 2 -> in.skipNBytes(2);
            case 3, 5 -> in.skipNBytes(4);
            case 4, 6 -> in.skipNBytes(8);
            // Byte, int and long arrays carry a four-byte element count; the long multipliers
            // below keep the byte count from overflowing an int.
            case 7 -> in.skipNBytes(in.readInt());
            case 8 -> in.skipNBytes(in.readUnsignedShort());
            case 9 -> {
                final byte et = in.readByte();
                // Lists carry an element type and count, and each element is skipped by recursing
                // on that type.
                for (int n = in.readInt(), i = 0; i < n; i++) skip(in, et);
            }
            case 10 -> compound(in, new String[2]);
            case 11 -> in.skipNBytes(4L * in.readInt());
            case 12 -> in.skipNBytes(8L * in.readInt());
            default -> throw new IOException("bad tag " + t);
        }
    }

    /**
     * Writes the root with an empty name, then the saved before bytes, the servers list of
     * compounds, the saved after bytes and the root's end tag. Each entry's raw bytes already end
     * in their own end tag, so they are concatenated as-is.
     */
    private static byte[] build(final Parsed parsed, final List<Entry> entries) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        final var out = new DataOutputStream(buffer);

        out.writeByte(10);
        out.writeUTF("");
        out.write(parsed.before());
        out.writeByte(9);

        out.writeUTF("servers");
        out.writeByte(10);
        out.writeInt(entries.size());

        for (final Entry e : entries) {
            out.write(e.raw());
        }
        out.write(parsed.after());
        out.writeByte(0);
        return buffer.toByteArray();
    }

    /**
     * Builds a file holding only a servers list, one entry per row of name and ip. Each row needs
     * at least two non-null strings.
     */
    static byte[] sample(final String[][] rows) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        final var out = new DataOutputStream(buffer);

        out.writeByte(10);
        out.writeUTF("");
        out.writeByte(9);

        out.writeUTF("servers");
        out.writeByte(10);
        out.writeInt(rows.length);

        for (final String[] row : rows) {
            out.writeByte(8);
            out.writeUTF("name");
            out.writeUTF(row[0]);
            out.writeByte(8);
            out.writeUTF("ip");
            out.writeUTF(row[1]);
            out.writeByte(0);
        }
        out.writeByte(0);
        return buffer.toByteArray();
    }
}
