package com.welmebex.launcher;

/** The WelmeBex Perf jar that fits a profile, picked from what the mod feed knows of the bundled and feed jars. */
final class PerfMod {

    private PerfMod() {}

    /**
     * The file name of the WelmeBex Perf jar for the profile's Minecraft version and loader, or null when
     * there is none. Only the feed's entries say which versions and loader a jar is for, so without a feed
     * nothing is known to fit; an entry counts only when ModFeed.jar can hand out its file (bundled or cached).
     */
    static String jarFor(Profiles.Profile profile) {
        ModFeed feed = ModFeed.current;
        if (feed == null) return null;
        String best = null;
        String bestVersion = null;
        for (ModFeed.Entry entry : feed.entries()) {
            // A retired entry is a jar the maker withdrew; a newer-launcher entry this launcher cannot use.
            if (!"welmebex_perf".equals(entry.id()) || entry.retired() || !feed.supported(entry) || !entry.appliesTo(profile)
                || !ModFeed.available(entry.file())) continue;
            // The jar handed out is the newer of the bundled copy and the feed's, so that version decides.
            String bundled = ModFeed.bundledVersion(entry.file());
            String version = bundled != null && ModFeed.compare(bundled, entry.version()) > 0 ? bundled : entry.version();
            if (best == null || ModFeed.compare(version, bestVersion) > 0) {
                best = entry.file();
                bestVersion = version;
            }
        }
        return best;
    }
}
