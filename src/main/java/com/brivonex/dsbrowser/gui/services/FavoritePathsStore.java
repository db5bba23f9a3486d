/*
 * Keeps the favorite folder paths in memory. They are loaded once from a JSON file when the store
 * is built, and the whole file is rewritten on each toggle. Paths are compared after normalize and
 * without regard to case, so quoted, padded or dotted forms of one folder count as one favorite.
 * Listeners added through addListener run after every toggle, once the write has been attempted.
 * The injected constructor uses a file under the user's home directory, and the package
 * constructor accepts any path.
 */
package com.brivonex.dsbrowser.gui.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brivonex.dsbrowser.gui.util.JsonMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persists the folders marked as favorites. */
@Singleton
public class FavoritePathsStore {
    private static final Logger LOG = LoggerFactory.getLogger(FavoritePathsStore.class);
    private final Path file;
    /**
     * Favorites in insertion order. Entries loaded from disk are kept as stored, while entries
     * added by toggle are stored in normalized form.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Copy-on-write, so a listener added while others are being run does not disturb the forEach
     * in toggle.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    @Inject
    public FavoritePathsStore() {
        this(Paths.get(System.getProperty("user.home"), ".dsbrowser", "favorite-paths.json"));
    }

    /**
     * Loading here means paths() and isFavorite reflect the file as soon as the store exists. A
     * missing file leaves the list empty, and a read error is logged and also leaves it empty.
     */
    FavoritePathsStore(final Path file) {
        this.file = file;
        load();
    }

    public List<String> paths() {
        // Returns a snapshot copy, so a later toggle does not change a list the caller already
        // holds.
        return Collections.unmodifiableList(new ArrayList<>(paths));
    }

    public void addListener(final Runnable listener) {
        listeners.add(listener);
    }

    public boolean isFavorite(final String path) {
        final String key = normalize(path);
        // Both sides are normalized because loaded entries may not be. For example, "\"
        // /data/./Photos \"" becomes "/data/Photos", which matches a saved "/DATA/photos".
        return paths.stream().anyMatch(candidate -> normalize(candidate).equalsIgnoreCase(key));
    }

    /** Adds or removes the path and persists the change, returning whether it is now a favorite. */
    public boolean toggle(final String path) {
        final String key = normalize(path);
        // removeIf drops every matching entry, so duplicates that came from the file all go in one
        // toggle.
        final boolean removed = paths.removeIf(saved -> normalize(saved).equalsIgnoreCase(key));
        if (!removed) {
            paths.add(key);
        }
        // The file is written before listeners are notified. A failed write is only logged, and
        // the in-memory change is kept.
        save();
        listeners.forEach(Runnable::run);
        return !removed;
    }

    private void load() {
        if (!Files.exists(file)) {
            return;
        }
        try (final InputStream inputStream = Files.newInputStream(file)) {
            final FavoritePathList stored = JsonMapping.fromJson(inputStream, FavoritePathList.class);
            // A file without a "paths" property leaves the list empty.
            if (stored.paths != null) {
                paths.addAll(stored.paths);
            }
        } catch (final IOException e) {
            LOG.warn("Could not read saved folders from {}", file, e);
        }
    }

    private void save() {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // CREATE with TRUNCATE_EXISTING replaces the whole file each time instead of appending
            // to it.
            try (final OutputStream outputStream = Files.newOutputStream(
                    file,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE)) {
                JsonMapping.toJson(outputStream, new FavoritePathList(paths));
            }
        } catch (final IOException e) {
            LOG.warn("Could not save folders to {}", file, e);
        }
    }

    static String normalize(final String path) {
        String normalized = path == null ? "" : path.trim();
        if (normalized.length() >= 2 && normalized.startsWith("\"") && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        // "My Computer" names the drive overview rather than a real folder, so it is kept
        // verbatim.
        if (normalized.isEmpty() || normalized.equals("My Computer")) {
            return normalized;
        }
        try {
            // normalize() removes "." segments and "name/.." pairs, so "/a/b/../c" becomes "/a/c".
            // Text that the platform cannot parse as a path is returned as the trimmed text.
            return Paths.get(normalized).normalize().toString();
        } catch (final InvalidPathException e) {
            return normalized;
        }
    }

    /**
     * Jackson binding for the file format, which is a single object with a "paths" array. The
     * JsonCreator constructor lets the immutable class be read back.
     */
    static final class FavoritePathList {
        private final List<String> paths;

        @JsonCreator
        FavoritePathList(@JsonProperty("paths") final List<String> paths) {
            this.paths = paths;
        }

        @JsonProperty("paths")
        public List<String> getPaths() {
            return paths;
        }
    }
}
