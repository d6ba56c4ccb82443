/*
 * Signs a user in to Minecraft through the OAuth device-code flow and turns the resulting
 * Microsoft token into a Minecraft session. start asks for a device code, finish polls the token
 * endpoint until the user confirms, and refresh trades a stored refresh token for a new access
 * token. finish and refresh both hand off to chain, which calls Xbox Live, XSTS, the Minecraft
 * login endpoint and the profile endpoint in that order, each step needing the previous step's
 * token. JSON answers are read with a depth-first field lookup rather than fixed paths, and
 * progress lines go to the replaceable LOG sink.
 */
package com.welmebex.launcher;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Microsoft sign-in through the device-code flow (no client secret, no local webview).
 * The client ID comes from welmebex.clientId or WELMEBEX_CLIENT_ID.
 */
final class MsAuth {

    /**
     * The system property wins over the environment variable, which wins over the built-in
     * default; the value is read once when the class loads, and being non-final it can be
     * reassigned at run time.
     */
    static String CLIENT_ID = System.getProperty("welmebex.clientId",
        System.getenv().getOrDefault("WELMEBEX_CLIENT_ID", "YOUR_CLIENT_ID"));
    // Consumer authority, so personal Microsoft accounts can sign in.
    static final String SCOPE = "XboxLive.signin offline_access";
    /**
     * The base URL must end in a slash, because start, finish and refresh append "devicecode" or
     * "token" directly to it.
     */
    static String TENANT = System.getProperty("welmebex.auth.tenant",
        "https://login.microsoftonline.com/consumers/oauth2/v2.0/");
    static String XBL = System.getProperty("welmebex.auth.xbl",
        "https://user.auth.xboxlive.com/user/authenticate");
    static String XSTS = System.getProperty("welmebex.auth.xsts",
        "https://xsts.auth.xboxlive.com/xsts/authorize");
    /**
     * Like TENANT, XBL and XSTS, this can be overridden by a system property; it has no trailing
     * slash, because chain appends paths that start with '/'.
     */
    static String MC = System.getProperty("welmebex.auth.mc",
        "https://api.minecraftservices.com");

    /**
     * Shared by send and by the profile request in chain; connection attempts give up after 15
     * seconds, while each request sets its own 30-second overall timeout.
     */
    static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15)).build();

    /**
     * interval and expires are in seconds, taken from the device-code response and clamped by
     * start to at least 1.
     */
    record Device(String deviceCode, String userCode, String uri, int interval, int expires) {}
    /**
     * xuid is an empty string, never null, when XSTS returns no xid.
     */
    record Session(String name, String uuid, String mcToken, String refreshToken, String xuid) {}

    /**
     * Only values are URL-encoded, so keys must already be form-safe; for example scope
     * "XboxLive.signin offline_access" is sent as "XboxLive.signin+offline_access".
     */
    static String form(Map<String, String> params) {
        var q = new java.util.StringJoiner("&");
        params.forEach((k, v) -> q.add(k + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return q.toString();
    }

    /**
     * Returns only the body and drops the status code; callers that need the status use send.
     */
    static String post(String url, String contentType, String body) throws Exception {
        return send(url, contentType, body).body();
    }

    record Resp(int status, String body) {}

    /** Sink for sign-in progress lines. */
    static volatile java.util.function.Consumer<String> LOG = s -> {};

    /**
     * Any RuntimeException thrown by the sink is swallowed, so a failing progress callback cannot
     * abort a sign-in midway. Because LOG is volatile, a sink assigned on one thread is seen by
     * sign-in code running on another.
     */
    static void log(String line) { try { LOG.accept(line); } catch (RuntimeException ignored) {} }

    /**
     * The status code is not checked here: a 400 or 500 comes back like a 200, and callers judge
     * the outcome from the body fields and Resp.status. Network failures and timeouts propagate as
     * exceptions.
     */
    static Resp send(String url, String contentType, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", contentType).header("Accept", "application/json")
            .header("User-Agent", "WelmeBexLauncher/0.15.67")
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> r = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        return new Resp(r.statusCode(), r.body());
    }

    /** Depth-first lookup of a JSON field; null when it is missing or the body is not JSON. */
    static String field(String json, String name) {
        // A parse failure, for example on an HTML error page, becomes null, so every caller treats
        // a non-JSON body the same as a missing field.
        try { return find(Json.parse(json), name); } catch (RuntimeException ignored) { return null; }
    }

    /**
     * The current object's own key is checked before descending, so a top-level "Token" wins over
     * a nested one. A value under the name that is neither a string nor a number is not returned,
     * and the search continues into the children.
     */
    private static String find(Object node, String name) {
        if (node instanceof Map<?, ?> map) {
            Object hit = map.get(name);
            if (hit instanceof String s) return s;
            // Numbers become whole-number strings through longValue, so 5.9 reads as "5"; this is
            // how integer obtains "interval" and "expires_in".
            if (hit instanceof Number n) return Long.toString(n.longValue());
            // Children are searched in the map's iteration order, and the first match in that
            // order is returned.
            for (Object child : map.values()) {
                String found = find(child, name);
                if (found != null) return found;
            }
        } else if (node instanceof List<?> list) {
            for (Object child : list) {
                String found = find(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Falls back when the field is missing, is not numeric, or does not fit in an int. For
     * example, "interval": 5 gives 5, a missing field gives the fallback, and 3000000000 makes
     * parseInt throw, which also gives the fallback.
     */
    static int integer(String json, String name, int fallback) {
        try {
            String v = field(json, name);
            return v == null ? fallback : Integer.parseInt(v);
        } catch (NumberFormatException e) { return fallback; }
    }

    /** The most readable error a failed OAuth response carries. */
    static String oauthError(String body, String fallback) {
        String desc = field(body, "error_description");
        // A '+' in the description is shown as a space, so "Invalid+grant" becomes "Invalid
        // grant".
        if (desc != null && !desc.isBlank()) return desc.replace('+', ' ');
        String code = field(body, "error");
        // Falls back to the short error code, and then to the caller's message when both fields
        // are missing or blank.
        return code == null || code.isBlank() ? fallback : code;
    }

    /** Maps the documented XSTS error codes to actionable messages. */
    static String xstsError(String body) {
        String xerr = field(body, "XErr");
        // A switch needs a non-null selector, so a missing XErr is mapped to "" and lands in
        // default.
        String known = switch (xerr == null ? "" : xerr) {
            case "2148916233" -> "This Microsoft account has no Xbox account yet. Sign in once at xbox.com.";
            case "2148916235" -> "Xbox Live is not available in this account's country.";
            case "2148916236", "2148916237" -> "This account needs adult verification on the Xbox website first.";
            case "2148916238" -> "This is a child account. Add it to a Microsoft family, then try again.";
            case "2148916227" -> "This Xbox account is banned from Xbox Live.";
            default -> null;
        };
        // An unlisted code such as 123 gives "Xbox Live login failed (XErr 123)"; with no XErr at
        // all, only the generic text remains.
        return (known != null ? known : "Xbox Live login failed")
            + (xerr != null ? " (XErr " + xerr + ")" : "");
    }

    /** Requests a device code; the UI shows the code and verification URI to the user. */
    static Device start() throws Exception {
        // Fails before any network call when the resolved client ID is blank.
        if (CLIENT_ID.isBlank()) throw new IllegalStateException("No Microsoft client ID configured (WELMEBEX_CLIENT_ID)");
        Resp r = send(TENANT + "devicecode", "application/x-www-form-urlencoded",
            form(Map.of("client_id", CLIENT_ID, "scope", SCOPE)));
        String body = r.body();
        String code = field(body, "device_code");
        // A missing device_code means the request failed; the OAuth error text is preferred, and
        // the HTTP status message is used only when no such text exists.
        if (code == null) throw new IllegalStateException(oauthError(body, "Microsoft did not return a login code (HTTP " + r.status() + ")"));
        log("Microsoft login: code " + field(body, "user_code") + " requested (HTTP " + r.status() + ")");
        // Defaults of 5 s and 900 s apply when the fields are missing. Math.max keeps both values
        // at least 1, so a returned 0 cannot make finish poll without pausing or give up at once.
        return new Device(code, field(body, "user_code"), field(body, "verification_uri"),
            Math.max(1, integer(body, "interval", 5)), Math.max(1, integer(body, "expires_in", 900)));
    }

    /** Polls until the user enters the code, then walks the Microsoft -> Xbox Live -> XSTS ->
     *  Minecraft chain. */
    static Session finish(Device device) throws Exception {
        // The deadline is measured from when finish is called; the 1000L factor keeps the
        // millisecond product in long arithmetic.
        long deadline = System.currentTimeMillis() + device.expires() * 1000L;
        int interval = device.interval();
        int lastStatus = -1;
        while (System.currentTimeMillis() < deadline) {
            // Sleeping before every request, including the first, keeps polls at least interval
            // seconds apart.
            Thread.sleep(interval * 1000L);
            Resp r = send(TENANT + "token", "application/x-www-form-urlencoded", form(Map.of(
                "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                "client_id", CLIENT_ID, "device_code", device.deviceCode())));
            String error = field(r.body(), "error");
            // A line is logged only when the status changes, so many identical pending polls
            // produce a single line.
            if (r.status() != lastStatus) {
                log("Microsoft login poll: HTTP " + r.status() + (error == null ? "" : " " + error));
                lastStatus = r.status();
            }
            // A non-JSON body has no error field either, so it reaches this branch and fails with
            // the no-token message instead of being retried.
            if (error == null) {
                String accessToken = field(r.body(), "access_token");
                if (accessToken == null) {
                    throw new IllegalStateException(oauthError(r.body(),
                        "Microsoft login returned no token (HTTP " + r.status() + ")"));
                }
                log("Microsoft login confirmed, requesting Xbox Live token");
                // refresh_token is null when the response has none, and chain stores whatever it
                // is given in the Session.
                return chain(accessToken, field(r.body(), "refresh_token"));
            }
            switch (error) {
                case "authorization_pending" -> {}
                case "slow_down" -> {
                    // Each slow_down raises the interval for the rest of this loop, for example 5
                    // to 10 to 15 seconds.
                    interval += 5;
                    log("Microsoft asked to slow down, polling every " + interval + " s");
                }
                case "expired_token" -> throw new IllegalStateException(
                    "The Microsoft login code expired. Start the sign-in again.");
                case "authorization_declined" -> throw new IllegalStateException(
                    "The Microsoft sign-in was declined.");
                case "temporarily_unavailable", "server_error" ->
                    log("Microsoft is temporarily unavailable, retrying");
                default -> {
                    // Transient gateway errors are retried like pending; an actionable error
                    // (e.g. a consent failure) is surfaced instead of silently polling away.
                    if (r.status() >= 500 || r.status() == 429) {
                        log("Microsoft returned HTTP " + r.status() + ", retrying");
                    } else {
                        throw new IllegalStateException(oauthError(r.body(),
                            "Microsoft login failed: " + error));
                    }
                }
            }
        }
        // Reached when the deadline passes while the server is still answering pending or
        // transient errors.
        throw new IllegalStateException("The Microsoft login code expired. Start the sign-in again.");
    }

    /** Silently renews a session from a stored refresh token. Transient Microsoft gateway
     *  failures are reported as IOException; an actionable OAuth error (revoked/expired account)
     *  is surfaced so the caller can ask for a fresh sign-in. */
    static Session refresh(String refreshToken) throws Exception {
        Resp r = send(TENANT + "token", "application/x-www-form-urlencoded", form(Map.of(
            "grant_type", "refresh_token", "client_id", CLIENT_ID,
            "refresh_token", refreshToken, "scope", SCOPE)));
        String body = r.body();
        // The checks run in a fixed order. Any 5xx or 429 status, or a body with neither error nor
        // access_token, becomes an IOException first, so a non-JSON reply counts as transient even
        // with a 400 status.
        boolean transientGateway = r.status() >= 500 || r.status() == 429;
        if (transientGateway || (field(body, "error") == null && field(body, "access_token") == null)) {
            throw new IOException("Microsoft is not reachable right now (HTTP " + r.status() + ")");
        }
        String error = field(body, "error");
        // These two OAuth errors are retryable, so they stay an IOException rather than forcing a
        // new sign-in.
        if (error != null && ("temporarily_unavailable".equals(error) || "server_error".equals(error))) {
            throw new IOException("Microsoft is busy (" + error + ")");
        }
        if (error != null) {
            // Any other OAuth error, such as invalid_grant, means the stored token is unusable;
            // the message keeps the description, or the error code when no description is present.
            throw new IllegalStateException("Microsoft session expired. Sign in again. ("
                + oauthError(body, error) + ")");
        }
        String accessToken = field(body, "access_token");
        if (accessToken == null) {
            throw new IOException("Microsoft did not answer correctly (HTTP " + r.status() + ")");
        }
        // Microsoft rotates refresh tokens; keep the newest one.
        String rotated = field(body, "refresh_token");
        // When no new refresh token comes back, the old one is kept so the session still carries
        // one.
        return chain(accessToken, rotated != null ? rotated : refreshToken);
    }

    /** Microsoft access token -> Xbox Live -> XSTS -> Minecraft bearer -> profile. */
    static Session chain(String msAccessToken, String refreshToken) throws Exception {
        // Exchanges the Microsoft access token for an Xbox Live user token; the access token is
        // sent in RpsTicket with a "d=" prefix.
        Resp xblResp = send(XBL, "application/json",
            "{\"Properties\":{\"AuthMethod\":\"RPS\",\"SiteName\":\"user.auth.xboxlive.com\",\"RpsTicket\":\"d="
            + msAccessToken + "\"},\"RelyingParty\":\"http://auth.xboxlive.com\",\"TokenType\":\"JWT\"}");
        String xblBody = xblResp.body();
        String xblToken = field(xblBody, "Token");
        // uhs, the user hash from this response, is combined with the XSTS token in the Minecraft
        // login below.
        String uhs = field(xblBody, "uhs");
        if (xblToken == null) {
            throw new IllegalStateException("Xbox Live rejected the Microsoft login (HTTP "
                + xblResp.status() + "). Try again in a minute.");
        }

        // Exchanges the Xbox Live token for an XSTS token for the relying party named in the
        // request body.
        Resp xstsResp = send(XSTS, "application/json",
            "{\"Properties\":{\"SandboxId\":\"RETAIL\",\"UserTokens\":[\"" + xblToken
            + "\"]},\"RelyingParty\":\"rp://api.minecraftservices.com/\",\"TokenType\":\"JWT\"}");
        String xstsBody = xstsResp.body();
        String xsts = field(xstsBody, "Token");
        if (xsts == null) {
            // On failure the message combines the xstsError text with the HTTP status, for example
            // "Xbox Live login failed (XErr 123) (HTTP 401)".
            throw new IllegalStateException(xstsError(xstsBody) + " (HTTP " + xstsResp.status() + ")");
        }
        // xid is optional; when it is missing, the Session gets "" instead.
        String xuid = field(xstsBody, "xid");

        // The identity token takes the form "XBL3.0 x=<uhs>;<XSTS token>".
        Resp mcResp = send(MC + "/authentication/login_with_xbox", "application/json",
            "{\"identityToken\":\"XBL3.0 x=" + uhs + ";" + xsts + "\"}");
        String mcBody = mcResp.body();
        String mcToken = field(mcBody, "access_token");
        if (mcToken == null) {
            // When the response carries no error text, the message points to missing game
            // ownership.
            throw new IllegalStateException("Minecraft login refused: "
                + oauthError(mcBody, "the account may not own Minecraft Java Edition")
                + " (HTTP " + mcResp.status() + ")");
        }

        // This is a GET, so it is built here rather than through send, which only POSTs; it uses
        // the same client and the same 30-second timeout.
        HttpRequest req = HttpRequest.newBuilder(URI.create(MC + "/minecraft/profile"))
            .header("Authorization", "Bearer " + mcToken)
            .header("User-Agent", "WelmeBexLauncher/0.15.67")
            .timeout(Duration.ofSeconds(30)).build();
        HttpResponse<String> profileResp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        String profileBody = profileResp.body();
        String name = field(profileBody, "name");
        String uuid = field(profileBody, "id");
        // The 404 check runs before the name and uuid check, so an account without a profile gets
        // this specific message instead of the generic one.
        if (profileResp.statusCode() == 404) throw new IllegalStateException("This Microsoft account has no Minecraft Java Edition profile.");
        if (name == null || uuid == null) throw new IllegalStateException("Could not read the Minecraft profile (HTTP " + profileResp.statusCode() + ").");
        log("Microsoft login complete: Xbox Live, XSTS, Minecraft token and profile "
            + name + " (HTTP " + profileResp.statusCode() + ")");
        // refreshToken is whatever the caller passed: from finish it may be null, and from refresh
        // it is the rotated or the original token.
        return new Session(name, uuid, mcToken, refreshToken, xuid == null ? "" : xuid);
    }

    // Command-line sign-in; stores the account under welmebex.home.
    static void cli() throws Exception {
        // Blocks on the console until the user signs in or the code expires.
        Device d = start();
        System.out.println("Open " + d.uri() + " and enter the code " + d.userCode());
        Session s = finish(d);
        // The storage root is the welmebex.home property, or else ".welmebex" under the user's
        // home directory.
        Path home = Path.of(System.getProperty("welmebex.home",
            System.getProperty("user.home") + "/.welmebex"));
        new Accounts(home).put(s);
        System.out.println("Signed in as " + s.name() + " (" + s.uuid() + ")");
    }
}
