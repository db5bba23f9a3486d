/*
 * Checks the update site's HTML for a published release and downloads its asset. latestPublished
 * reads a version from the page with two patterns and confirms that the page links to this
 * platform's asset. It also notes whether the app runs from a packaged root that the Windows
 * uninstall registry mentions. The resulting PublishedRelease feeds downloadName,
 * downloadDirectory and download. download streams to a ".partial" file, checks its first two
 * bytes, then renames it. compareVersions and shouldPromptAutomatically decide whether to prompt,
 * given the skipped version held by SkippedUpdateStore.
 */
package com.brivonex.dsbrowser.gui.services.update;

import com.brivonex.dsbrowser.api.services.BuildInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the version currently shown on the update site and downloads only
 * release assets hosted under that site's HTTPS release path.
 */
@Singleton
public class UpdateService {
    private static final Logger LOG = LoggerFactory.getLogger(UpdateService.class);
    private static final String SITE = "https://downloads.example/";
    private static final String DOWNLOAD_ROOT = "https://downloads.example/releases/";

    /**
     * Matches an h2 heading "Download" followed by two to four dot-separated numbers, so
     * "<h2>Download 2.1.0" captures "2.1.0".
     */
    private static final Pattern CURRENT_DOWNLOAD = Pattern.compile(
            "<h2>\\s*Download\\s+(\\d+(?:\\.\\d+){1,3})\\b");
    /**
     * Requires the whole h1 to be the product name plus a version. It is consulted only when the
     * current pattern finds nothing.
     */
    private static final Pattern LEGACY_HEADING = Pattern.compile(
            "<h1>\\s*ModernEon\\s+(\\d+(?:\\.\\d+){1,3})\\s*</h1>");

    private final BuildInfoService buildInfoService;
    private final SkippedUpdateStore skippedUpdates;

    @Inject
    public UpdateService(final BuildInfoService buildInfoService) {
        // The injected constructor builds its own store, while the package-private one lets a
        // store be passed in.
        this(buildInfoService, new SkippedUpdateStore());
    }

    UpdateService(final BuildInfoService buildInfoService, final SkippedUpdateStore skippedUpdates) {
        this.buildInfoService = buildInfoService;
        this.skippedUpdates = skippedUpdates;
    }

    public String currentVersion() {
        return buildInfoService.getBuildVersion();
    }

    public String skippedVersion() {
        return skippedUpdates.read();
    }

    public void skipVersion(final String version) {
        skippedUpdates.write(version);
    }

    /**
     * Clears only when the given version equals the stored one, writing an empty string. A null
     * version or any other version leaves the store unchanged.
     */
    public void clearSkip(final String version) {
        if (version != null && version.equals(skippedVersion())) {
            skippedUpdates.write("");
        }
    }

    /**
     * With current "1.2" and published "1.3", this prompts unless skipped is exactly "1.3". A
     * skipped value of "v1.3" still prompts because this last test is a plain string comparison.
     */
    public static boolean shouldPromptAutomatically(final String current, final String published, final String skipped) {
        if (published == null || published.isBlank() || compareVersions(current, published) >= 0) {
            return false;
        }
        return !published.equals(skipped);
    }

    /**
     * @param packaged whether an application install root was found
     * @param installed whether the Windows uninstall registry mentions this root
     */
    public record PublishedRelease(
            String version,
            String tag,
            boolean hasInstaller,
            boolean hasPortable,
            boolean packaged,
            boolean installed) {}

    /**
     * The message key doubles as the exception message.
     */
    public static final class Unavailable extends Exception {
        private final String messageKey;

        public Unavailable(final String messageKey) {
            super(messageKey);
            this.messageKey = messageKey;
        }

        public String getMessageKey() {
            return messageKey;
        }
    }

    /**
     * totalBytes is -1 when the response has no Content-Length, except in the final call made by
     * download.
     */
    public interface Progress {
        void update(long bytesDone, long totalBytes);
    }

    public PublishedRelease latestPublished() throws IOException, InterruptedException, Unavailable {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(SITE))
                .header("User-Agent", "ModernEon")
                .header("Accept", "text/html")
                .timeout(Duration.ofSeconds(30))
                .GET().build();
        // A new client per call follows redirects, so the 200 check applies to the final response.
        final HttpResponse<String> response = httpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new Unavailable("updateReleasesNotVisible");
        }
        final String version = publishedVersion(response.body());
        if (version == null) {
            throw new Unavailable("updateCheckFailed");
        }
        // Version "2.1.0" gives tag "v2.1.0". The tag is used both in the link search below and in
        // the download URL.
        final String tag = "v" + version;
        final String page = response.body();
        // Asset presence is a substring search in the HTML. On Linux hasInstaller is always false,
        // and hasPortable means the tar.gz link.
        final boolean hasInstaller = !linux()
                && page.contains("/releases/" + tag + "/ModernEon-" + version + ".exe");
        final boolean hasPortable = linux()
                ? page.contains("/releases/" + tag + "/ModernEon-" + version + "-linux-x64.tar.gz")
                : page.contains("/releases/" + tag + "/ModernEon-" + version + "-portable.zip");
        if (!hasInstaller && !hasPortable) {
            throw new Unavailable("updateCheckFailed");
        }
        // A null directory yields packaged false, and isInstalled then returns false.
        final Path appDirectory = packagedDirectory();
        return new PublishedRelease(version, tag, hasInstaller, hasPortable,
                appDirectory != null, isInstalled(appDirectory));
    }

    public Path download(final PublishedRelease release,
                         final boolean installer,
                         final Path directory,
                         final Progress progress) throws IOException, InterruptedException, Unavailable {
        // On Linux hasInstaller is always false, so asking for the installer there ends in
        // Unavailable.
        final String name = downloadName(release, installer);
        if ((installer && !release.hasInstaller()) || (!installer && !release.hasPortable())) {
            throw new Unavailable("updateCheckFailed");
        }
        final URI uri = URI.create(DOWNLOAD_ROOT + release.tag() + "/" + name);
        // URI.create throws IllegalArgumentException before this check if the tag or name holds
        // characters not allowed in a URI.
        if (!uri.toString().startsWith(DOWNLOAD_ROOT)) {
            throw new Unavailable("updateCheckFailed");
        }
        // Writing under a ".partial" name keeps an incomplete or rejected download from ever
        // taking the final name.
        Files.createDirectories(directory);
        final Path partial = directory.resolve(name + ".partial");
        final Path finished = directory.resolve(name);
        final HttpResponse<InputStream> response = httpClient().send(
                HttpRequest.newBuilder(uri)
                        .header("User-Agent", "ModernEon")
                        .header("Accept", "application/octet-stream")
                        .timeout(Duration.ofMinutes(10))
                        .GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The unread body is closed so the connection is released before throwing.
            response.body().close();
            throw new Unavailable("updateDownloadFailed");
        }
        // A missing Content-Length gives -1.
        final long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        long readTotal = 0L;
        long reported = 0L;
        try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(partial)) {
            final byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) >= 0;) {
                output.write(buffer, 0, read);
                readTotal += read;
                // Report progress at most every 256 KiB, and once the full length is read.
                if (progress != null && (readTotal - reported >= 256 * 1024 || readTotal == total)) {
                    // reported holds the byte count last passed to progress. With 64 KiB reads of
                    // a 1 MiB file, updates fire near 256, 512, 768 and 1024 KiB. When total is
                    // -1, only the byte threshold applies.
                    reported = readTotal;
                    progress.update(readTotal, total);
                }
            }
            // This final report always runs and substitutes readTotal for an unknown total, so the
            // listener sees done equal to total. It may repeat the last in-loop report.
            if (progress != null) {
                progress.update(readTotal, total < 0 ? readTotal : total);
            }
        }
        // A file shorter than two bytes, or one with the wrong leading pair, is deleted. Only the
        // installer case gets its own message key.
        if (!hasExpectedHeader(partial, headerKind(installer))) {
            Files.deleteIfExists(partial);
            throw new Unavailable(installer ? "updateInstallerRejected" : "updateDownloadFailed");
        }
        // REPLACE_EXISTING overwrites an earlier download with the same name.
        Files.move(partial, finished, StandardCopyOption.REPLACE_EXISTING);
        return finished;
    }

    /** Linux always gets the tar.gz archive, whether an installer was asked for or not. */
    public String downloadName(final PublishedRelease release, final boolean installer) {
        if (linux()) {
            return "ModernEon-" + release.version() + "-linux-x64.tar.gz";
        }
        return installer ? "ModernEon-" + release.version() + ".exe"
                : "ModernEon-" + release.version() + "-portable.zip";
    }

    /**
     * A missing os.name becomes "", which gives false.
     */
    public static boolean linux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /**
     * Starts the installer with its output discarded and returns without waiting for it.
     */
    public void launchInstaller(final Path installer) throws IOException {
        new ProcessBuilder(installer.toAbsolutePath().toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /**
     * The current heading wins over the legacy one. Returns null when neither pattern matches.
     */
    static String publishedVersion(final String page) {
        final Matcher current = CURRENT_DOWNLOAD.matcher(page);
        if (current.find()) {
            return current.group(1);
        }
        final Matcher legacy = LEGACY_HEADING.matcher(page);
        return legacy.find() ? legacy.group(1) : null;
    }

    /**
     * Compares numerically part by part, with missing parts counting as 0. "1.10" vs "1.9" gives
     * 1, and "1.2" vs "1.2.0" or "v2" vs "2" give 0. The result is the raw difference, not -1, 0
     * or 1.
     */
    public static int compareVersions(final String left, final String right) {
        final int[] leftParts = parts(left);
        final int[] rightParts = parts(right);
        final int length = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < length; index++) {
            final int difference = (index < leftParts.length ? leftParts[index] : 0)
                    - (index < rightParts.length ? rightParts[index] : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    /**
     * The temp directory is used only for an installer when the packaged root is registered.
     * Otherwise files go to ~/Downloads, or to the home directory when that folder is absent.
     */
    public Path downloadDirectory(final boolean installer) {
        if (installer && packagedDirectory() != null && isInstalled(packagedDirectory())) {
            return Paths.get(System.getProperty("java.io.tmpdir"));
        }
        final Path downloads = Paths.get(System.getProperty("user.home"), "Downloads");
        return Files.isDirectory(downloads) ? downloads : Paths.get(System.getProperty("user.home"));
    }

    /**
     * Strips one leading "v" or "V" and splits on dots. Non-numeric tokens become 0, so "1.x.3"
     * gives [1, 0, 3] and "" gives [0]. Null gives an empty array.
     */
    private static int[] parts(final String version) {
        if (version == null) {
            return new int[0];
        }
        final String trimmed = (version.startsWith("v") || version.startsWith("V"))
                ? version.substring(1) : version;
        final String[] tokens = trimmed.split("\\.");
        final int[] values = new int[tokens.length];
        for (int index = 0; index < tokens.length; index++) {
            try {
                values[index] = Integer.parseInt(tokens[index]);
            } catch (final NumberFormatException ex) {
                values[index] = 0;
            }
        }
        return values;
    }

    /**
     * Reads only the first two bytes of the downloaded file. A single read returning fewer than
     * two rejects the file.
     */
    private static boolean hasExpectedHeader(final Path file, final HeaderKind kind) throws IOException {
        final byte[] header = new byte[2];
        try (InputStream input = Files.newInputStream(file)) {
            if (input.read(header) < 2) {
                return false;
            }
        }
        // Each kind compares against the fixed leading byte pair of its format.
        return switch (kind) {
            case EXE -> header[0] == 'M' && header[1] == 'Z';
            case ZIP -> header[0] == 'P' && header[1] == 'K';
            case GZIP -> header[0] == (byte) 0x1f && header[1] == (byte) 0x8b;
        };
    }

    private enum HeaderKind { EXE, ZIP, GZIP }

    /**
     * Mirrors downloadName's choice, so the checked format matches the file that was fetched.
     */
    private static HeaderKind headerKind(final boolean installer) {
        if (linux()) {
            return HeaderKind.GZIP;
        }
        return installer ? HeaderKind.EXE : HeaderKind.ZIP;
    }

    /**
     * Climbs from java.home through at most five directories looking for the launcher. For
     * /opt/app/lib/runtime it checks runtime, lib, app, opt and /.
     */
    private static Path packagedDirectory() {
        final String javaHome = System.getProperty("java.home");
        if (javaHome == null || javaHome.isBlank()) {
            return null;
        }
        Path directory = Paths.get(javaHome).toAbsolutePath().normalize();
        for (int hop = 0; hop < 5 && directory != null; hop++, directory = directory.getParent()) {
            if (Files.isRegularFile(directory.resolve("ModernEon.exe"))
                    || Files.isRegularFile(directory.resolve("bin").resolve("ModernEon"))) {
                return directory;
            }
        }
        return null;
    }

    /**
     * Checks the machine-wide uninstall key first and then the per-user one. Any non-Windows
     * os.name or a null root gives false.
     */
    private static boolean isInstalled(final Path appDirectory) {
        final String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (appDirectory == null || !operatingSystem.contains("win")) {
            return false;
        }
        final String home = appDirectory.toString();
        return registryContainsInstall(home, "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall")
                || registryContainsInstall(home, "HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
    }

    /**
     * Reads all output of "reg query /s", with errors merged in, before waiting, so the 20-second
     * wait starts only after output ends. A match needs the product name and the directory
     * somewhere in the output, case-insensitively, but not necessarily in the same entry. Any
     * exception gives false.
     */
    private static boolean registryContainsInstall(final String appDirectory, final String key) {
        try {
            final Process process = new ProcessBuilder("reg", "query", key, "/s")
                    .redirectErrorStream(true).start();
            final String output;
            try (InputStream input = process.getInputStream()) {
                output = new String(input.readAllBytes(), Charset.defaultCharset());
            }
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }
            final String folded = output.toLowerCase(Locale.ROOT);
            final String wanted = appDirectory.toLowerCase(Locale.ROOT);
            return folded.contains("moderneon")
                    && folded.contains(wanted);
        } catch (final Exception ex) {
            LOG.info("Could not read uninstall information from {}", key);
            return false;
        }
    }

    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP. Only the connect timeout is set
     * here, because each request sets its own overall timeout.
     */
    private static HttpClient httpClient() {
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();
    }
}
