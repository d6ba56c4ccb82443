/*
 * Decides whether a version string satisfies Fabric-style dependency ranges, with no shared state
 * between calls. matchesAny tries each range in turn, and matches splits one range into
 * whitespace-separated comparators that must all hold. comparator strips an operator prefix, then
 * either checks a wildcard prefix or orders the two versions with compare. compare ranks by the
 * numeric core first and then by pre-release identifiers, built on core, pre and bump.
 */
package com.welmebex.launcher;

import java.util.ArrayList;
import java.util.List;

/** Evaluates the {@code version} ranges Fabric puts on mods ("~1.21.4", ">=0.16.5 <0.17", "*"). */
final class FabricVersions {

  private FabricVersions() {}

  /** True when the version is inside any of the given ranges (an empty list matches nothing). */
  static boolean matchesAny(List<String> ranges, String version) {
    // Ranges are OR-ed: a range whose parsing throws, such as a non-numeric part before a
    // wildcard, counts as a non-match instead of aborting the loop.
    for (String range : ranges) {
      try {
        if (matches(range, version)) return true;
      } catch (RuntimeException badRange) {
        // An unparseable range is treated as a non-match, nothing more
      }
    }
    return false;
  }

  /** One range: space-separated comparators that must all hold; "*" and blank match everything. */
  static boolean matches(String range, String version) {
    String trimmed = range.trim();
    if (trimmed.isEmpty() || trimmed.equals("*")) return true;
    for (String comparator : trimmed.split("\\s+")) if (!comparator(comparator, version)) return false;
    return true;
  }

  private static boolean comparator(String comparator, String version) {
    String op = "=";
    String bound = comparator;
    // Two-character operators are tried first, so ">=0.16.5" is not read as ">" with bound
    // "=0.16.5"; a comparator with no prefix keeps the default exact-equality check.
    for (String operator : new String[] {">=", "<=", ">", "<", "=", "~", "^"}) {
      if (bound.startsWith(operator)) {
        op = operator;
        bound = bound.substring(operator.length());
        break;
      }
    }
    if (bound.equals("*") || bound.isEmpty()) return true;

    // Build metadata after "+" and the pre-release after the first "-" are dropped before wildcard
    // parts are searched for.
    String[] boundParts = bound.split("[+]")[0].split("-", 2)[0].split("\\.");
    boolean wildcard = false;
    for (String part : boundParts) wildcard |= part.equalsIgnoreCase("x") || part.equals("*");
    if (wildcard) {
      // "1.21.x" style: the fixed numeric prefix must be equal
      long[] v = core(version);
      // The operator is not consulted here. For example, "1.21.x" against "1.21.4" compares 1 and
      // 21, stops at x and matches, while against "1.20.1" it fails at index 1.
      for (int i = 0; i < boundParts.length; i++) {
        String wild = boundParts[i];
        if (wild.equalsIgnoreCase("x") || wild.equals("*")) break;
        if (i >= v.length || v[i] != Long.parseLong(wild)) return false;
      }
      return true;
    }

    int cmp = compare(version, bound);
    return switch (op) {
      case ">=" -> cmp >= 0;
      case ">" -> cmp > 0;
      case "<=" -> cmp <= 0;
      case "<" -> cmp < 0;
      case "~" -> cmp >= 0 && compare(version, bump(bound, 1)) < 0; // ~1.21.4: < 1.22.0
      case "^" -> cmp >= 0 && compare(version, bump(bound, 0)) < 0; // ^1.2.3: < 2.0.0
      default -> cmp == 0;
    };
  }

  /** Ordering: numeric core, then pre-release (release > pre). */
  static int compare(String a, String b) {
    long[] av = core(a);
    long[] bv = core(b);
    // Missing components count as 0, so "1.21" compares equal to "1.21.0".
    for (int i = 0, n = Math.max(av.length, bv.length); i < n; i++) {
      long x = i < av.length ? av[i] : 0;
      long y = i < bv.length ? bv[i] : 0;
      if (x != y) return x > y ? 1 : -1;
    }
    String pa = pre(a);
    String pb = pre(b);
    if (pa.isEmpty() && pb.isEmpty()) return 0;
    // A release ranks above any pre-release of the same core: "1.0.0" > "1.0.0-beta".
    if (pa.isEmpty()) return 1;
    if (pb.isEmpty()) return -1;
    String[] ap = pa.split("\\.");
    String[] bp = pb.split("\\.");
    // Numeric identifiers rank below alphanumeric ones, and with an equal prefix the shorter list
    // ranks lower: "alpha" < "alpha.1".
    for (int i = 0, n = Math.max(ap.length, bp.length); i < n; i++) {
      if (i >= ap.length) return -1;
      if (i >= bp.length) return 1;
      boolean an = ap[i].matches("\\d+");
      boolean bn = bp[i].matches("\\d+");
      int c;
      if (an && bn) c = Long.compare(Long.parseLong(ap[i]), Long.parseLong(bp[i]));
      else if (an) c = -1;
      else if (bn) c = 1;
      else c = ap[i].compareTo(bp[i]);
      if (c != 0) return c < 0 ? -1 : 1;
    }
    return 0;
  }

  /** The numeric release core, suffixes stripped: "1.21.4+build.5" -> [1, 21, 4]. */
  private static long[] core(String version) {
    String[] parts = version.split("[+]")[0].split("-", 2)[0].split("\\.");
    long[] out = new long[parts.length];
    for (int i = 0; i < parts.length; i++) {
      try {
        // Only leading digits are kept, so "4rc1" gives 4; a part starting with a non-digit
        // becomes empty, fails to parse and yields 0.
        out[i] = Long.parseLong(parts[i].replaceAll("\\D.*$", ""));
      } catch (NumberFormatException nan) {
        out[i] = 0;
      }
    }
    return out;
  }

  private static String pre(String version) {
    String head = version.split("[+]")[0];
    int dash = head.indexOf('-');
    // Everything after the first dash of the pre-"+" head is returned: "1.0-rc.1+b" gives "rc.1".
    return dash < 0 ? "" : head.substring(dash + 1);
  }

  /** "~1.21.4" -> exclusive upper bound "1.22" (minor), "^1.2.3" -> "2" (major). */
  private static String bump(String version, int level) {
    long[] v = core(version);
    List<String> out = new ArrayList<>();
    // Level 1 on "1.21.4" yields [1, 22], giving "1.22"; absent components are filled with 0, so
    // "~1" bumps to "1.1".
    for (int i = 0; i <= level; i++) {
      out.add(String.valueOf((i < v.length ? v[i] : 0) + (i == level ? 1 : 0)));
    }
    return String.join(".", out);
  }
}
