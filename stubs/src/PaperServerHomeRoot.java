// Stands in for the homeroot-link plugin inside the stand-in Paper server (packed into its jar with
// PaperServer): with a homeroot-link-paper-*.jar in plugins it reads plugins/HomeRoot/config.yml, writes
// plugins/HomeRoot/status.json and prints the plugin's console lines ("Public address: ...", "linked to
// your HomeRoot account"). Console: "homeroot reload" rereads config.yml, "homeroot name <name>" renames.

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PaperServerHomeRoot {
    static final Path DIR = Path.of("plugins", "HomeRoot");
    static String name = "";

    /** Called once the plugins are enabled. */
    static void enable() throws Exception {
        boolean installed;
        try (var files = Files.list(Path.of("plugins"))) {
            installed = files.anyMatch(p -> p.getFileName().toString().matches("homeroot-link-paper-[0-9.]+-[0-9.]+\\.jar"));
        } catch (Exception e) {
            installed = false;
        }
        if (!installed) return;
        PaperServer.COMMANDS.put("homeroot", a -> PaperServer.need(a, 2, () -> {
            if (a[1].equals("name") && a.length > 2 && a[2].matches("[a-z0-9-]{3,32}")) { name = a[2]; announce(false); }
            else if (a[1].equals("reload")) read();
            else PaperServer.log("[HomeRoot] Usage: homeroot reload | homeroot name <name>");
        }));
        read();
    }

    static void read() throws Exception {
        Path config = DIR.resolve("config.yml");
        String yml = Files.exists(config) ? Files.readString(config) : "";
        if (!"true".equals(value(yml, "enabled"))) {
            status("disabled", false, "", false, yml);
            PaperServer.log("[HomeRoot] Disabled in config.yml.");
            return;
        }
        String token = value(yml, "account_token"), configured = value(yml, "name");
        name = configured.isEmpty() ? "srv-" + Integer.toHexString(Path.of("").toAbsolutePath().hashCode() & 0xfffffff) : configured;
        // A link made once is kept by the plugin; a token in config.yml makes the link.
        boolean linked = Files.exists(DIR.resolve("linked"));
        if (!linked && token.matches("hr_[A-Za-z0-9_-]{8,512}")) {
            Files.writeString(DIR.resolve("linked"), "yes\n");
            linked = true;
            PaperServer.log("[HomeRoot] This server is now linked to your HomeRoot account.");
        } else if (!linked) PaperServer.log("[HomeRoot] No account token: this server is online as a HomeRoot guest.");
        announce(linked);
    }

    static void announce(boolean linked) throws Exception {
        String address = name + ".welmebex.top";
        PaperServer.log("[HomeRoot] Tunnel connected. Public address: " + address);
        String yml = Files.exists(DIR.resolve("config.yml")) ? Files.readString(DIR.resolve("config.yml")) : "";
        status("online", true, address, linked || Files.exists(DIR.resolve("linked")), yml);
    }

    static void status(String state, boolean online, String address, boolean linked, String yml) throws Exception {
        StringBuilder tunnels = new StringBuilder();
        if ("true".equals(value(yml, "voicechat")) && jar("voicechat")) tunnels.append("\"voicechat\":{\"address\":\"").append(address).append(":24454\"}");
        if ("true".equals(value(yml, "geyser")) && jar("geyser"))
            tunnels.append(tunnels.length() > 0 ? "," : "").append("\"geyser\":{\"address\":\"").append(address).append(":19132\"}");
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("status.json"), "{\"state\":\"" + state + "\",\"online\":" + online + ",\"address\":\"" + address
            + "\",\"linked\":" + linked + ",\"tunnels\":{" + (online ? tunnels : "") + "},\"updated\":" + System.currentTimeMillis() / 1000 + "}");
    }

    static boolean jar(String part) {
        try (var files = Files.list(Path.of("plugins"))) {
            return files.anyMatch(p -> p.getFileName().toString().toLowerCase().contains(part) && p.toString().endsWith(".jar"));
        } catch (Exception e) {
            return false;
        }
    }

    /** A top-level key's value in config.yml, unquoted; "" when missing. */
    static String value(String yml, String key) {
        Matcher m = Pattern.compile("(?m)^" + key + ":\\s*\"?([^\"\\r\\n]*)\"?\\s*$").matcher(yml);
        return m.find() ? m.group(1).trim() : "";
    }
}
