package com.welmebex.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The signed WelmeBex mod feed: verified entries, jars downloaded to a hash-addressed cache, and the newest jar chosen per file. */
final class ModFeed {

	/**
	 * The feed host here must equal HOST, because https() refuses any URI that allowedHost()
	 * rejects, the feed URI included.
	 */
	static final URI FEED = URI.create("https://modhost.example/assets/launcher/mods/mods.json");
	static final String HOST = "modhost.example";

	static final int     MAX_FEED = 256 * 1024;
	static final long    MAX_JAR = 32L * 1024 * 1024;
	static final int     MAX_ENTRIES = 256;
	static final int     FORMAT = 1;
	/**
	 * Either exactly "welmebex" or "welmebex_" followed by 1 to 60 lowercase letters, digits or
	 * underscores.
	 */
	static final Pattern ID = Pattern.compile("welmebex(_[a-z0-9_]{1,60})?");
	static final Pattern REQUIRES = Pattern.compile("[a-z][a-z0-9_-]{0,63}");
	/**
	 * No slash is allowed, so a matching name cannot leave the /bundled/ resource folder or the
	 * jars cache.
	 */
	static final Pattern FILE = Pattern.compile("welmebex-[a-z0-9][a-z0-9._-]{0,100}\\.jar");
	static final Pattern URL_PATH = Pattern.compile("/assets/launcher/mods/[A-Za-z0-9][A-Za-z0-9._-]{0,150}\\.jar");
	static final Pattern MC = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}");
	static final Pattern VERSION = Pattern.compile("[0-9][0-9A-Za-z.+_-]{0,39}");
	static final Pattern SHA = Pattern.compile("[a-f0-9]{64}");
	static final Set<String> LOADERS = Set.of("fabric", "legacy-fabric");

	static volatile ModFeed current;

	/** One entry of the feed; a retired entry has no url, hash or size. */
	record Entry(String id, String name, String version, String file, URI url, String sha256, long size,
				 List<String> mc, String loader, String minLauncher, List<String> requires,
				 boolean defaultOn, boolean required, boolean retired) {

		boolean appliesTo(Profiles.Profile profile) {
			return loader.equals(profile.loader()) && mc.contains(profile.mc());
		}
	}

	record Feed(String envelope, long generation, long issued, List<Entry> mods) {}

	interface Source { byte[] get(URI uri, long cap, Duration timeout) throws Exception; }

	final Path dir;                  // cache: mods.json, floor.txt, jars/<sha256>.jar
	private final PublicKey key;
	private final Source source;
	private final String launcherVersion;
	private volatile Feed feed;      // last good, verified feed (envelope + parsed entries)
	private volatile long refreshedAt;
	private final ReentrantLock lock = new ReentrantLock();

	ModFeed(Path dir, PublicKey key, Source source, String launcherVersion) {
		this.dir = dir;
		this.key = key;
		this.source = source;
		this.launcherVersion = launcherVersion;
	}

	/** Switched off by the welmebex.nomodfeed system property. */
	static boolean disabled() {
		return Boolean.getBoolean("welmebex.nomodfeed");
	}

	/** Load the cached feed synchronously (fast), then refresh it in the background. */
	static void start(Path root) {
		if (disabled() || current != null) return;
		try {
			ModFeed feed = new ModFeed(root.resolve("mod-feed"), Bootstrap.publicKey(), ModFeed::https, "0.15.87");
			// The cached feed is loaded before current is published, so jar() sees it from the
			// first call.
			feed.loadCached();
			current = feed;

			// With a lock wait of 0, this refresh gives up at once if another refresh already
			// holds the lock.
			Thread worker = new Thread(() -> feed.refresh(Duration.ofSeconds(10), 120_000, 0), "mod-feed");
			worker.setDaemon(true);
			worker.start();
		} catch (Throwable error) {
			System.err.println("Mod feed unavailable: " + error);
		}
	}

	/** At play: wait briefly for an in-flight refresh, refresh again only if stale. */
	static void beforePlay(Task progress) {
		ModFeed feed = current;
		if (feed == null) return;
		if (progress != null) progress.step("Checking WelmeBex mods", 0.03);
		// A refresh is already running. Taking and releasing the lock only waits for it, for at
		// most 10 s, and play goes ahead whether or not it finished.
		if (feed.lock.isLocked()) {
			try { if (feed.lock.tryLock(10, TimeUnit.SECONDS)) feed.lock.unlock(); }
			catch (InterruptedException ignored) {}
			return;
		}
		// Refreshed within the last minute: nothing to do.
		if (System.currentTimeMillis() - feed.refreshedAt < 60_000) return;
		feed.refresh(Duration.ofSeconds(4), 20_000, 3_000);
	}

	/** The jar for a bundled filename: the freshest of the bundle and the feed cache; with no feed, the bundled jar. */
	static byte[] jar(String filename) {
		byte[] bundled = bundled(filename);
		ModFeed feed = current;
		if (feed == null) return bundled;
		try {
			return feed.choose(filename, bundled);
		} catch (Exception | StackOverflowError ignored) {
			return bundled;
		}
	}

	/** Whether a jar is bundled or cached from the feed. */
	static boolean available(String filename) {
		if (Ui.class.getResource("/bundled/" + filename) != null) return true;
		ModFeed feed = current;
		Entry entry = feed == null ? null : feed.entryFor(filename);
		return entry != null && feed.cached(entry) != null;
	}

	static byte[] bundled(String filename) {
		// Names outside the FILE grammar are never looked up as resources.
		if (filename == null || !FILE.matcher(filename).matches()) return null;
		try (InputStream in = Ui.class.getResourceAsStream("/bundled/" + filename)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException ignored) {
			return null;
		}
	}

	List<Entry> entries() {
		Feed parsed = feed;
		return parsed == null ? List.of() : parsed.mods;
	}

	Feed feed() { return feed; }

	boolean supported(Entry entry) {
		return entry.minLauncher == null || compare(launcherVersion, entry.minLauncher) >= 0;
	}

	// -- Feed parsing -----------------------------------------------------------

	/** Verify the envelope, enforce the anti-rollback floor, and keep well-formed entries (a malformed one is skipped, never a crash). */
	Feed parse(String envelope, long floor) throws Exception {
		// This checks the length in chars before the signature check. The raw byte count is
		// checked separately in refreshLocked.
		if (envelope.length() > MAX_FEED) throw new IOException("Mod feed too large");
		byte[] payload = Bootstrap.signedPayload(envelope, key);
		Map<String, Object> root = Json.obj(Json.parse(new String(payload, StandardCharsets.UTF_8)));

		long generation = Json.num(root.get("generation"));
		if (Json.num(root.get("format")) != FORMAT) throw new IOException("Unsupported mod feed format");
		// A generation equal to the floor is accepted, so the feed that set the floor still loads
		// from the cache.
		if (generation < 1 || generation < floor)
			throw new IOException("Mod feed generation " + generation + " is older than " + floor);

		List<Object> rawEntries = Json.arr(root.get("mods"));
		if (rawEntries.size() > MAX_ENTRIES) throw new IOException("Mod feed has too many entries");

		List<Entry> result = new ArrayList<>();
		for (Object raw : rawEntries) {
			Entry entry = entry(Json.obj(raw));
			if (entry != null) result.add(entry);
		}
		return new Feed(envelope, generation, Json.num(root.get("issued")), List.copyOf(result));
	}

	/** A well-formed entry, or null. */
	static Entry entry(Map<String, Object> obj) {
		try {
			String id = Json.str(obj.get("id"));
			String file = Json.str(obj.get("file"));
			String loader = Json.str(obj.get("loader"));
			if (id == null || !ID.matcher(id).matches() || file == null || !FILE.matcher(file).matches()
				|| !LOADERS.contains(loader)) return null;
			List<String> mc = strings(obj.get("mc"), MC);
			// A missing "requires" means no requirements. A present but malformed one drops the
			// whole entry.
			List<String> requires = obj.get("requires") == null ? List.of() : strings(obj.get("requires"), REQUIRES);
			if (mc == null || mc.isEmpty() || requires == null) return null;
			String minLauncher = Json.str(obj.get("minLauncher"));
			if (minLauncher != null && !VERSION.matcher(minLauncher).matches()) return null;
			// The name defaults to the id. Control characters and <>&" are stripped, then the name
			// is cut to 80 chars.
			String name = Json.str(obj.get("name"), id).replaceAll("[\\p{Cntrl}<>&\"]", "");
			if (name.length() > 80) name = name.substring(0, 80);
			boolean defaultOn = Boolean.TRUE.equals(obj.get("defaultOn"));
			boolean required = Boolean.TRUE.equals(obj.get("required"));

			// A retired entry skips the version, hash, size and url checks. It gets version "0",
			// and defaultOn and required are forced to false.
			if (Boolean.TRUE.equals(obj.get("retired")))
				return new Entry(id, name, "0", file, null, null, 0, mc, loader, minLauncher, requires, false, false, true);

			String version = Json.str(obj.get("version"));
			String sha256 = Json.str(obj.get("sha256"));
			String url = Json.str(obj.get("url"));
			long size = Json.num(obj.get("size"));
			if (version == null || !VERSION.matcher(version).matches() ||
				sha256 == null || !SHA.matcher(sha256).matches() || size < 1 || size > MAX_JAR ||
				url == null) return null;
			URI downloadUrl = URI.create(url);
			if (!allowedJarUrl(downloadUrl)) return null;
			return new Entry(id, name, version, file, downloadUrl, sha256, size,
				mc, loader, minLauncher, requires, defaultOn, required, false);
		} catch (RuntimeException | StackOverflowError evil) {
			return null;
		}
	}

	private static List<String> strings(Object value, Pattern grammar) {
		// A non-list value or more than 32 items rejects the field, as does any single item that
		// fails the grammar.
		if (!(value instanceof List<?> raw) || raw.size() > 32) return null;
		List<String> result = new ArrayList<>();
		for (Object item : raw) {
			if (!(item instanceof String str) || !grammar.matcher(str).matches()) return null;
			result.add(str);
		}
		return List.copyOf(result);
	}

	/** A download must stay on the feed host and be a jar asset -- a signed entry can never point off-allowlist. */
	static boolean allowedJarUrl(URI uri) {
		// The raw path is matched, so percent-encoded characters never match URL_PATH.
		return allowedHost(uri) && uri.getRawPath() != null && URL_PATH.matcher(uri.getRawPath()).matches();
	}

	/** HTTPS to the feed host only: default port, no user info, query or fragment. */
	static boolean allowedHost(URI uri) {
		return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
			uri.getPort() == -1 && uri.getUserInfo() == null &&
			uri.getRawQuery() == null && uri.getRawFragment() == null;
	}

	// -- Anti-rollback floor ----------------------------------------------------

	/** The highest generation ever seen; a feed below it may never be persisted or used (rollback defense). */
	long floor() {
		try {
			// A missing or unreadable floor counts as 0, which accepts any generation of 1 or
			// more.
			return Long.parseLong(Files.readString(dir.resolve("floor.txt")).trim());
		} catch (Exception ignored) {
			return 0;
		}
	}

	// -- Cache ------------------------------------------------------------------

	/** Load the persisted feed envelope; a bad cache is ignored, never fatal. */
	void loadCached() {
		try {
			Path envelope = dir.resolve("mods.json");
			if (Files.isRegularFile(envelope) && Files.size(envelope) <= MAX_FEED)
				feed = parse(Files.readString(envelope), floor());
		} catch (Exception | StackOverflowError ignored) {
			System.err.println("Cached mod feed ignored: " + ignored.getMessage());
		}
	}

	/** Fetch, verify and persist a newer feed, then download the jars it advertises; one refresh at a time -- a caller that cannot get the lock in time returns instead of waiting out the download. */
	boolean refresh(Duration timeout, long budgetMillis, long lockWaitMillis) {
		try {
			if (!lock.tryLock(lockWaitMillis, TimeUnit.MILLISECONDS)) return false;
		} catch (InterruptedException ignored) {
			return false;
		}
		try {
			return refreshLocked(timeout, budgetMillis);
		} catch (Throwable unexpected) {
			System.err.println("Mod feed refresh failed: " + unexpected);
			return false;
		} finally {
			lock.unlock();
		}
	}

	private boolean refreshLocked(Duration timeout, long budgetMillis) {
		long deadline = System.currentTimeMillis() + budgetMillis;
		refreshedAt = System.currentTimeMillis();
		Feed fresh;
		try {
			byte[] raw = source.get(FEED, MAX_FEED, timeout);
			if (raw == null || raw.length > MAX_FEED) throw new IOException("Mod feed too large");
			fresh = parse(new String(raw, StandardCharsets.UTF_8), floor());
			Files.createDirectories(dir);
			Feed old = feed;
			// Disk is written only when the envelope changed. mods.json goes first: if floor.txt
			// were written first and mods.json then failed, the older cached feed would fall below
			// the floor and be rejected on load.
			if (old == null || !old.envelope.equals(fresh.envelope)) {
				Bootstrap.atomic(dir.resolve("mods.json"), fresh.envelope);
				// The floor only ever rises.
				if (fresh.generation > floor())
					Bootstrap.atomic(dir.resolve("floor.txt"), Long.toString(fresh.generation));
			}
			feed = fresh;
		} catch (Exception | StackOverflowError stale) {
			System.err.println("Mod feed not refreshed, using " +
				(feed == null ? "the bundled mods" : "the cached feed") + ": " + stale.getMessage());
			return false;
		}
		for (Entry entry : fresh.mods) {
			// Jars already cached, retired, unsupported, or not newer than the bundled copy are
			// not fetched.
			if (entry.retired || !supported(entry) || !wanted(entry) || cached(entry) != null) continue;
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) break;
			try {
				// Each download gets the remaining budget, capped at 60 s.
				download(entry, Duration.ofMillis(Math.min(left, 60_000)));
			} catch (Exception failed) {
				// A single bad jar does not abort the rest, nor the refresh.
				System.err.println("Mod " + entry.file + " not downloaded: " + failed.getMessage());
			}
		}
		// Cleanup runs even when the budget ran out before every jar was fetched.
		cleanup(fresh);
		return true;
	}

	/** Worth downloading: no bundled jar, or the entry is newer than the bundled one. */
	boolean wanted(Entry entry) {
		String bundled = bundledVersion(entry.file);
		return bundled == null || compare(entry.version, bundled) > 0;
	}

	/** Download one jar to the hash-addressed cache, deep-verifying the downloaded bytes. */
	private void download(Entry entry, Duration timeout) throws Exception {
		if (!allowedJarUrl(entry.url))
			throw new IOException("Not an WelmeBex download: " + entry.url);
		// The advertised size is the read cap. https() reads one extra byte to detect a larger
		// body.
		byte[] jar = source.get(entry.url, entry.size, timeout);
		if (jar == null || jar.length != entry.size) throw new IOException("Wrong size");
		if (!hex(sha256(jar)).equals(entry.sha256)) throw new IOException("Checksum mismatch");
		// Never cache a jar whose fabric.mod.json disagrees with the signed manifest.
		String[] meta = modMeta(jar);
		// id and version must match the signed entry exactly as strings, not just by compare().
		if (meta == null || !entry.id.equals(meta[0]) || !entry.version.equals(meta[1]))
			throw new IOException("The jar is not " + entry.id + " " + entry.version);

		Path jars = dir.resolve("jars");
		Files.createDirectories(jars);
		// The temp file is created inside jars/, so the move stays on one filesystem and cached()
		// never sees a partial jar under its hash name.
		Path tmp = Files.createTempFile(jars, ".download-", ".part");
		try {
			Files.write(tmp, jar);
			try {
				Files.move(tmp, jars.resolve(entry.sha256 + ".jar"),
					StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException rare) {
				Files.move(tmp, jars.resolve(entry.sha256 + ".jar"), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move this does nothing. After a failure it removes the .part
			// file.
			Files.deleteIfExists(tmp);
		}
	}

	/** Drop every cached jar no longer advertised by the feed. */
	private void cleanup(Feed fresh) {
		Set<String> wanted = new HashSet<>();
		for (Entry entry : fresh.mods)
			if (!entry.retired) wanted.add(entry.sha256 + ".jar");
		Path jars = dir.resolve("jars");
		if (!Files.isDirectory(jars)) return;
		try (Stream<Path> files = Files.list(jars)) {
			for (Path file : files.toList())
				if (!wanted.contains(file.getFileName().toString())) Files.deleteIfExists(file);
		} catch (IOException ignored) {
			System.err.println("Mod cache not cleaned: " + ignored.getMessage());
		}
	}

	/** A cached jar matching the advertised SHA-256, or null (a corrupt file is deleted). */
	byte[] cached(Entry entry) {
		if (entry == null || entry.retired) return null;
		Path file = dir.resolve("jars").resolve(entry.sha256 + ".jar");
		try {
			// The size is checked first, so a wrong-sized file is never read or hashed.
			if (!Files.isRegularFile(file) || Files.size(file) != entry.size) return null;
			byte[] bytes = Files.readAllBytes(file);
			if (hex(sha256(bytes)).equals(entry.sha256)) return bytes;
			// A file whose hash does not match its name is deleted and fetched again on a later
			// refresh.
			Files.deleteIfExists(file);
		} catch (Exception ignored) {
		}
		return null;
	}

	/** The newest supported, non-retired feed entry for a filename, or null. */
	Entry entryFor(String file) {
		Entry best = null;
		for (Entry entry : entries())
			if (entry.file.equals(file) && !entry.retired && supported(entry) &&
				(best == null || compare(entry.version, best.version) > 0)) best = entry;
		return best;
	}

	/** The jar to install: the cached copy when its entry is newer than the bundle, otherwise the bundled jar. */
	byte[] choose(String filename, byte[] bundled) {
		// No entry: the bundled jar needs no deep parse this way.
		Entry entry = entryFor(filename);
		if (entry == null) return bundled;
		// A bundled jar at least as new as the entry wins.
		if (bundled != null) {
			String[] meta = modMeta(bundled);
			// On a tie the bundled jar wins. An unparseable bundled jar falls through to the
			// cached copy.
			if (meta != null && compare(entry.version, meta[1]) <= 0)
				return bundled;
		}
		byte[] downloaded = cached(entry);
		// This may still be null when there is neither a cached nor a bundled jar.
		return downloaded != null ? downloaded : bundled;
	}

	// -- Versions ---------------------------------------------------------------

	/** The bundled mod version for a filename, cached (null without a parseable id/version). */
	static String bundledVersion(String file) {
		// Optional stores "no version" as well, because ConcurrentHashMap cannot hold null values.
		// A bundled jar is parsed at most once per name.
		return BUNDLED_VERSION.computeIfAbsent(file, name -> {
			byte[] jar = bundled(name);
			String[] meta = jar == null ? null : modMeta(jar);
			return Optional.ofNullable(meta == null ? null : meta[1]);
		}).orElse(null);
	}

	private static final Map<String, Optional<String>> BUNDLED_VERSION = new ConcurrentHashMap<>();

	/** [id, version] from a jar's fabric.mod.json, or null; the entry is read up to 1 MiB. */
	static String[] modMeta(byte[] jar) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (!"fabric.mod.json".equals(entry.getName())) continue;
				// A fabric.mod.json longer than 1 MiB is truncated, fails to parse and yields
				// null.
				byte[] capped = zip.readNBytes(1024 * 1024);
				String text = new String(capped, StandardCharsets.UTF_8);
				// A leading byte-order mark is dropped so the JSON parses.
				if (text.startsWith("\uFEFF")) text = text.substring(1);
				Map<String, Object> json = Json.obj(Json.parse(text));
				String id = Json.str(json.get("id"));
				String version = Json.str(json.get("version"));
				return id != null && version != null ? new String[] { id, version } : null;
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/** Numeric dot-segment comparison up to 8 segments, missing segments counting as zero. */
	static int compare(String a, String b) {
		int[] left = numbers(a);
		int[] right = numbers(b);
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int l = i < left.length ? left[i] : 0;
			int r = i < right.length ? right[i] : 0;
			if (l != r) return Integer.compare(l, r);
		}
		return 0;
	}

	private static int[] numbers(String value) {
		if (value == null) return new int[0];
		// Only the leading numeric dotted prefix counts, so suffixes are ignored.
		Matcher match = Pattern.compile("^[0-9]+(\\.[0-9]+)*").matcher(value);
		if (!match.find()) return new int[0];
		String[] parts = match.group().split("\\.");
		int[] result = new int[Math.min(parts.length, 8)];
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException tooBig) {
				// A segment too large for an int saturates to Integer.MAX_VALUE instead of
				// failing.
				result[i] = Integer.MAX_VALUE;
			}
		}
		return result;
	}

	// -- IO ---------------------------------------------------------------------

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	private static final HttpClient HTTP = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(5))
		.followRedirects(HttpClient.Redirect.NEVER)
		.build();

	/** Fetch at most maxBytes over the shared no-redirect client; a watchdog closes the body stream at the timeout so a silent server cannot stall the caller. */
	static byte[] https(URI uri, long maxBytes, Duration timeout) throws Exception {
		if (disabled()) throw new IOException("Mod feed switched off");
		if (!allowedHost(uri)) throw new IOException("Refusing " + uri);
		HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout)
			.header("User-Agent", "WelmeBex/WelmeBexLauncher/0.15.87 (modhost.example)")
			.header("Cache-Control", "no-cache").GET().build();
		CompletableFuture<HttpResponse<InputStream>> pending = HTTP.sendAsync(
			request, HttpResponse.BodyHandlers.ofInputStream());
		HttpResponse<InputStream> response;
		try {
			// This timeout covers only the response headers. The body read is bounded by the
			// watchdog below.
			response = pending.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException tooSlow) {
			pending.cancel(true);
			throw new IOException("Timed out: " + uri);
		}
		InputStream body = response.body();

		// Read on this thread; a daemon watchdog closes the body once the timeout has passed.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(timeout.toMillis());
				body.close();
			} catch (Exception ignored) {
			}
		}, "mod-feed-timeout");
		watchdog.setDaemon(true);
		watchdog.start();
		// The status is checked inside the try, so the body is closed on a non-200 response too.
		try (InputStream stream = body) {
			if (response.statusCode() != 200)
				throw new IOException("HTTP " + response.statusCode() + " for " + uri);
			byte[] bytes = stream.readNBytes(
				(int) Math.min(Integer.MAX_VALUE - 16, maxBytes + 1));
			if (bytes.length > maxBytes) throw new IOException("Too large: " + uri);
			return bytes;
		} finally {
			// Interrupting ends the watchdog's sleep, so it exits early instead of lingering until
			// the timeout.
			watchdog.interrupt();
		}
	}
}
