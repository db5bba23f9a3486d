package com.brivonex.dsbrowser.gui.components.localfiletreetable;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.function.Predicate;

/** Resolves a typed location to the local folder it should open. */
final class LocalPathResolver {
    private LocalPathResolver() {
    }

    /** Result of resolving typed text into the directory the local file table should show. */
    static final class Opened {
        final String directory;
        final String failure;
        final boolean unchanged;

        private Opened(final String directory, final String failure, final boolean unchanged) {
            this.directory = directory;
            this.failure = failure;
            this.unchanged = unchanged;
        }

        static Opened directory(final String directory) {
            return new Opened(directory, null, false);
        }

        static Opened unchanged() {
            return new Opened(null, null, true);
        }

        static Opened failed(final String failure) {
            return new Opened(null, failure, false);
        }
    }

    /**
     * Maps typed text to how the file table should navigate. A location that cannot be opened yields an
     * explicit failure message instead of a directory.
     *
     * @param typed           the path the user entered
     * @param myComputerLabel the localized label of the drive-overview view
     * @param isDirectory     how to test whether a path names an existing folder
     * @param isFile          how to test whether a path names an existing file, so opening a file can open its containing folder
     */
    static Opened resolve(final String typed,
                          final String myComputerLabel,
                          final Predicate<Path> isDirectory,
                          final Predicate<Path> isFile) {
        final String raw = typed == null ? "" : typed.trim();
        // Trimming runs first so quotes surrounded by spaces are still stripped.
        final String trimmed = stripQuotes(raw);
        // Quotes enclosing nothing also end here, which leaves the view as it was.
        if (trimmed.isEmpty()) {
            return Opened.unchanged();
        }
        // The literal "My Computer" is always accepted besides the localized label, and the result
        // always uses the literal name.
        if (trimmed.equals("My Computer") || trimmed.equalsIgnoreCase(myComputerLabel)) {
            return Opened.directory("My Computer");
        }
        final Path target;
        try {
            target = Paths.get(trimmed);
        } catch (final InvalidPathException e) {
            return Opened.failed("Could not open " + trimmed + ". " + e.getReason());
        }
        if (isDirectory.test(target)) {
            return Opened.directory(target.toString());
        }
        // A file opens its containing folder. A bare file name has no parent and falls through to
        // the failure below.
        if (isFile.test(target)) {
            final Path parent = target.getParent();
            if (parent != null && isDirectory.test(parent)) {
                return Opened.directory(parent.toString());
            }
        }
        // This check runs only after both existence tests fail, so a share path that does resolve,
        // as on Windows, still opens normally.
        if (!windows() && (trimmed.startsWith("\\\\") || trimmed.startsWith("//"))) {
            // A network share path outside Windows has to be opened through its mounted folder.
            return Opened.failed("Could not open " + trimmed + ". Mount the network share, then open the mounted folder.");
        }
        return Opened.failed("Could not open " + trimmed + ". The folder is missing or cannot be read.");
    }

    /** True only on Windows. */
    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows");
    }

    /** Drops one matched pair of surrounding double quotes. */
    static String stripQuotes(final String value) {
        // The length check stops a lone quote from matching as both the opening and the closing
        // quote.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }
}
