package com.welmebex.launcher;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Send feedback through POST /api/report. The optional excerpt is folded into the body. */
final class Feedback {

  /** Used only if the server's /api/report/types cannot be reached. */
  static final String FALLBACK_TYPES =
      "{\"types\":[{\"key\":\"bug\",\"label\":\"Bug\"},{\"key\":\"suggestion\",\"label\":\"Suggestion\"},"
          + "{\"key\":\"feature\",\"label\":\"Feature request\"}]}";

  /**
   * These limits are checked on the stripped text before the excerpt is appended, so the excerpt
   * does not count toward BODY_MAX.
   */
  static final int TITLE_MIN = 3;
  static final int TITLE_MAX = 150;
  static final int BODY_MAX = 3800;
  static final int CONTACT_MAX = 200;

  private Feedback() {}

  /** The live type list as JSON. */
  static String types() {
    try {
      // Any failure, whether network or HTTP, falls back to the fixed three-type list, so the type
      // picker never comes up empty.
      return Net.get(Queue.BASE + "/api/report/types");
    } catch (Exception e) {
      return FALLBACK_TYPES;
    }
  }

  /**
   * Send one report. Throws IllegalStateException with a user-facing message on any problem:
   * field limits are checked locally first, then the server's {"error":"..."} replies are
   * surfaced verbatim.
   *
   * @param excerpt optional extra text, appended to the body after a blank line
   */
  static void send(String type, String title, String body, String contact, String excerpt)
      throws Exception {
    String t = title == null ? "" : title.strip();
    String b = body == null ? "" : body.strip();
    String c = contact == null ? "" : contact.strip();
    if (t.length() < TITLE_MIN) {
      throw new IllegalStateException("Please write a short title (at least " + TITLE_MIN
          + " characters).");
    }
    if (t.length() > TITLE_MAX) {
      throw new IllegalStateException("The title is too long (at most " + TITLE_MAX + " characters).");
    }
    if (b.length() > BODY_MAX) {
      throw new IllegalStateException("The description is too long (at most " + BODY_MAX
          + " characters).");
    }
    if (c.length() > CONTACT_MAX) {
      throw new IllegalStateException("The contact field is too long.");
    }
    if (excerpt != null && !excerpt.isBlank()) {
      // The excerpt is appended after the length checks, so a body that passed the limit can still
      // reach the server longer than BODY_MAX.
      b = (b.isEmpty() ? "" : b + "\n\n") + excerpt.strip();
    }
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("type", type == null ? "" : type);
    payload.put("title", t);
    payload.put("body", b);
    payload.put("contact", c);
    // Every field is always sent, with empty strings in place of nulls. The "website" field is
    // always sent empty.
    payload.put("source", "/launcher");
    payload.put("website", "");
    HttpResponse<String> res;
    try {
      res = Net.HTTP.send(
              HttpRequest.newBuilder(URI.create(Queue.BASE + "/api/report"))
                  .timeout(Duration.ofSeconds(20))
                  .header("User-Agent", "WelmeBex/WelmeBexLauncher/0.15.67 (launcher-site.example)")
                  .header("Content-Type", "application/json")
                  .POST(HttpRequest.BodyPublishers.ofString(Json.write(payload)))
                  .build(),
              HttpResponse.BodyHandlers.ofString());
    } catch (Exception network) {
      // The network exception is replaced by a fixed user-facing message, so its cause is not
      // passed on.
      throw new IllegalStateException("Could not reach WelmeBex. Check the internet connection and "
          + "try again.");
    }
    // Any 2xx status counts as success. The response body is not read.
    if (res.statusCode() / 100 == 2) return;
    String error = null;
    try {
      // If the error body is not JSON or has no "error" string, error stays null and the generic
      // HTTP message is used.
      error = Json.str(Json.obj(Json.parse(res.body())).get("error"));
    } catch (Exception ignored) {
    }
    // A 429 status always uses the fixed rate-limit text, even if the server sent its own error.
    if (res.statusCode() == 429) {
      error = "You sent a lot of reports in the last hour. Please try again later.";
    }
    throw new IllegalStateException(error != null && !error.isBlank()
        ? error
        : "The report could not be sent (HTTP " + res.statusCode() + ").");
  }

  /** The small technical-context footer (launcher, OS, architecture, profile). */
  static String tech(Profiles.Profile selected) {
    StringBuilder sb = new StringBuilder();
    // The version here is a separate literal and must be kept in step with the User-Agent and
    // launcher_version strings.
    sb.append("--\nSent from WelmeBex Launcher ").append("0.15.67").append(" on ")
        .append(Game.osName()).append(" ").append(System.getProperty("os.arch", ""));
    if (selected != null) {
      sb.append("\nProfile: ").append(selected.name()).append(" (").append(selected.mc()).append(", ")
          .append(selected.loader()).append(")");
    }
    return sb.toString();
  }

  /** An action that sends a report and may fail. */
  interface Sender {
    void run() throws Exception;
  }
}
