/*
 * Compares a local folder tree with a remote bucket listing, matching files by relative path and
 * byte size. listLocal walks the folder depth-first, and listRemote reads the client's object
 * listing with up to three attempts. Each produces a map from a "/"-separated relative path to a
 * size, or else a cancelled or failed outcome. compare turns the two maps into counts and a capped
 * list of display rows. folderTree turns the same maps into a sorted folder hierarchy whose flags
 * roll up from files to folders. Cancellation is polled through the caller's Cancel, and each
 * listing reports Progress at every multiple of 200 files.
 */
package com.brivonex.dsbrowser.gui.services;

import com.brivonex.ds3client.Ds3Client;
import com.brivonex.ds3client.helpers.Ds3ClientHelpers;
import com.brivonex.ds3client.models.Contents;
import com.brivonex.dsbrowser.gui.util.FileSizeFormatKt;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Headless logic for comparing a local folder with a BlackPearl directory. Computes which files
 * exist on only one side or have different sizes, using key + byte size only (timestamps and checksums
 * are ignored). Cancellation and progress are supplied by the caller.
 */
public final class FolderComparison {

    /** Cap on detail rows shown; summary counts remain complete. */
    public static final int MAX_DIFFERENCE_ROWS = 2000;

    private FolderComparison() {}

    /** Normalizes a BlackPearl directory name to the object-key prefix ("" for the root). */
    public static String normalizePrefix(final String directoryName) {
        if (directoryName == null || directoryName.isEmpty()) {
            return "";
        }
        // "photos" becomes "photos/", and "photos/" stays as it is. The trailing slash stops keys
        // such as "photos2/x" from matching the prefix "photos".
        return directoryName.endsWith("/") ? directoryName : (directoryName + "/");
    }

    /**
     * Returns the relative path used for comparison, or null when the object is not comparable
     * (a folder placeholder or a key outside the prefix) and should be ignored.
     */
    public static String relativeKey(final String key, final String prefix) {
        if (key == null || key.isEmpty() || key.endsWith("/")) {
            return null;
        }
        // An empty prefix means the whole bucket, so the key is returned unchanged.
        if (prefix == null || prefix.isEmpty()) {
            return key;
        }
        if (!key.startsWith(prefix)) {
            return null;
        }
        // With prefix "photos/", the key "photos/2020/a.jpg" gives "2020/a.jpg". The key "photos/"
        // was already rejected for its trailing slash, and "other/a.jpg" gives null.
        final String relative = key.substring(prefix.length());
        return relative.isEmpty() ? null : relative;
    }

    /** Cooperative cancellation poll, supplied by the caller. */
    public interface Cancel {
        boolean isCancelled();
    }

    /** Progress callback invoked with the running count of regular files found. */
    public interface Progress {
        void filesFound(long count);
    }

    /** Result of listing one side; exactly one outcome (files / cancelled / failure) is populated. */
    public static final class LocalListing {
        /**
         * Maps each relative path, with "/" separators, to its size in bytes. The map is empty for
         * failed or cancelled results.
         */
        public final Map<String, Long> files;
        /**
         * Counts directories that could not be listed and entries whose attributes could not be
         * read. The walk carries on past each of them.
         */
        public final int unreadable;
        public final String failure;
        public final boolean cancelled;

        private LocalListing(final Map<String, Long> files, final int unreadable, final String failure, final boolean cancelled) {
            this.files = files;
            this.unreadable = unreadable;
            this.failure = failure;
            this.cancelled = cancelled;
        }

        static LocalListing failed(final String failure) {
            return new LocalListing(Collections.emptyMap(), 0, failure, false);
        }

        static LocalListing cancelled() {
            return new LocalListing(Collections.emptyMap(), 0, null, true);
        }
    }

    public static final class RemoteListing {
        public final Map<String, Long> files;
        public final String failure;
        public final boolean cancelled;

        private RemoteListing(final Map<String, Long> files, final String failure, final boolean cancelled) {
            this.files = files;
            this.failure = failure;
            this.cancelled = cancelled;
        }

        static RemoteListing failed(final String failure) {
            return new RemoteListing(Collections.emptyMap(), failure, false);
        }

        static RemoteListing cancelled() {
            return new RemoteListing(Collections.emptyMap(), null, true);
        }
    }

    /** Walks the local folder recursively, returning relative path -> size for regular files. */
    public static LocalListing listLocal(final Path root, final Cancel cancel, final Progress progress) {
        if (cancel.isCancelled()) {
            return LocalListing.cancelled();
        }
        try {
            // A root that is itself a symbolic link is rejected even when it points to a folder,
            // although links found below the root can be followed by walk.
            if (Files.isSymbolicLink(root) || !Files.isDirectory(root)) {
                return LocalListing.failed(root + " is not a folder.");
            }
        } catch (final Exception e) {
            return LocalListing.failed("Could not read " + root + ". " + reason(e));
        }
        final Map<String, Long> files = new HashMap<>();
        // One-element arrays act as counters shared across the recursive walk calls.
        final int[] unreadable = {0};
        final long[] found = {0L};
        // A fresh visited set per listing, so loop detection covers only this walk.
        walk(root, "", files, unreadable, found, cancel, progress, new HashSet<>());
        // Cancellation during the walk leaves a partial map, which is discarded here instead of
        // being returned.
        if (cancel.isCancelled()) {
            return LocalListing.cancelled();
        }
        return new LocalListing(files, unreadable[0], null, false);
    }

    /** Lists the BlackPearl directory as relative path -> size, retrying transient failures. */
    public static RemoteListing listRemote(final Ds3Client client, final String bucket, final String prefix, final Cancel cancel, final Progress progress) {
        IOException last = null;
        // The waits before retries are 1000 ms after the first failure and 2000 ms after the
        // second. The third failure breaks out without waiting, so there are at most three reads.
        for (long delayMs = 1000L, attempt = 1; attempt <= 3; attempt++, delayMs *= 2) {
            if (cancel.isCancelled()) {
                return RemoteListing.cancelled();
            }
            try {
                // Each attempt starts over, because readRemote builds a new map, so nothing from a
                // failed attempt carries into the next one.
                return readRemote(client, bucket, prefix, cancel, progress);
            } catch (final IOException e) {
                last = e;
                if (attempt == 3 || cancel.isCancelled()) {
                    break;
                }
                if (!pause(delayMs, cancel)) {
                    return RemoteListing.cancelled();
                }
            }
        }
        // A cancellation that arrives after the last failure is reported as cancelled rather than
        // as the error.
        if (cancel.isCancelled()) {
            return RemoteListing.cancelled();
        }
        // last holds the final IOException, and reason supplies a generic message when it has no
        // text.
        return RemoteListing.failed("Could not list BlackPearl. " + reason(last));
    }

    /** Counts identical/missing/size-differing files between the two listings. */
    public static Result compare(final Map<String, Long> local, final Map<String, Long> remote) {
        long localBytes = 0L;
        // Null sizes count as 0, both in these byte totals and in the size checks below.
        for (final Long size : local.values()) {
            localBytes += size == null ? 0L : size;
        }
        long remoteBytes = 0L;
        for (final Long size : remote.values()) {
            remoteBytes += size == null ? 0L : size;
        }
        int identical = 0;
        int localOnly = 0;
        int remoteOnly = 0;
        int sizeDiffers = 0;
        final List<Row> rows = new ArrayList<>();
        for (final Map.Entry<String, Long> entry : local.entrySet()) {
            final Long remoteSize = remote.get(entry.getKey());
            final long localSize = entry.getValue() == null ? 0L : entry.getValue();
            // containsKey is used rather than a null check, so a remote entry with a null size
            // counts as present with size 0. A local 0 against a remote null is identical, while a
            // local 5 against a remote null is a size difference.
            if (!remote.containsKey(entry.getKey())) {
                localOnly++;
                addRow(rows, "Only on this computer", entry.getKey(), localSize, null);
            } else if ((remoteSize == null ? 0L : remoteSize) == localSize) {
                identical++;
            } else {
                sizeDiffers++;
                addRow(rows, "Different size", entry.getKey(), localSize, remoteSize);
            }
        }
        // The second pass adds only the keys that are absent locally, because keys present on both
        // sides were classified in the first pass.
        for (final Map.Entry<String, Long> entry : remote.entrySet()) {
            if (!local.containsKey(entry.getKey())) {
                remoteOnly++;
                addRow(rows, "Only on BlackPearl", entry.getKey(), null, entry.getValue());
            }
        }
        // Counters keep rising after the row cap is reached, so truncated is true exactly when
        // rows hold fewer than all differences, for example 2500 differences against 2000 rows.
        // Rows from the local pass are added first, so once the cap is hit, remote-only rows may
        // be missing entirely.
        final int differences = localOnly + remoteOnly + sizeDiffers;
        return new Result(local.size(), remote.size(), localBytes, remoteBytes, identical, localOnly, remoteOnly, sizeDiffers, differences > rows.size(), Collections.unmodifiableList(rows));
    }

    /** Immutable summary of a completed comparison. */
    public static final class Result {
        public final int localCount;
        public final int remoteCount;
        public final long localBytes;
        public final long remoteBytes;
        public final int identical;
        public final int localOnly;
        public final int remoteOnly;
        public final int sizeDiffers;
        public final boolean truncated;
        public final List<Row> rows;

        Result(final int localCount, final int remoteCount, final long localBytes, final long remoteBytes, final int identical, final int localOnly, final int remoteOnly, final int sizeDiffers, final boolean truncated, final List<Row> rows) {
            this.localCount = localCount;
            this.remoteCount = remoteCount;
            this.localBytes = localBytes;
            this.remoteBytes = remoteBytes;
            this.identical = identical;
            this.localOnly = localOnly;
            this.remoteOnly = remoteOnly;
            this.sizeDiffers = sizeDiffers;
            this.truncated = truncated;
            this.rows = rows;
        }
    }

    /** One detail row; sizes are already formatted for display ("" when absent on that side). */
    public static final class Row {
        private final String status;
        private final String path;
        private final String localSize;
        private final String remoteSize;

        Row(final String status, final String path, final String local, final String remote) {
            this.status = status;
            this.path = path;
            this.localSize = local;
            this.remoteSize = remote;
        }

        public String getStatus() {
            return status;
        }

        public String getPath() {
            return path;
        }

        public String getLocalSize() {
            return localSize;
        }

        public String getRemoteSize() {
            return remoteSize;
        }
    }

    private static void addRow(final List<Row> rows, final String status, final String path, final Long localSize, final Long remoteSize) {
        // Rows beyond MAX_DIFFERENCE_ROWS are dropped silently, and callers learn of this only
        // through Result.truncated.
        if (rows.size() >= MAX_DIFFERENCE_ROWS) {
            return;
        }
        rows.add(new Row(status, path, sizeText(localSize), sizeText(remoteSize)));
    }

    private static String sizeText(final Long size) {
        // A null size means the file is absent on that side and shows as "". A size of zero is
        // still formatted.
        return size == null ? "" : FileSizeFormatKt.toByteRepresentation(size);
    }

    /**
     * Recursive depth-first traversal. Each directory is listed through the path it was reached by,
     * falling back to its resolved path; symbolic links to directories are followed, and a directory
     * whose identity was already seen is skipped, which also stops circular links.
     */
    private static void walk(final Path logicalDir, final String relativeDir, final Map<String, Long> files, final int[] unreadable, final long[] found, final Cancel cancel, final Progress progress, final Set<Object> visitedDirs) {
        if (cancel.isCancelled()) {
            return;
        }
        // The listing may come from the resolved real path instead of logicalDir, and identity is
        // taken from whichever path was actually listed.
        final ListedDirectory listed = listDirectory(logicalDir);
        if (listed == null) {
            unreadable[0]++;
            return;
        }
        // add returns false for an identity already seen. A second route to the same directory,
        // including a link back to an ancestor, is then skipped without listing its contents.
        if (!visitedDirs.add(directoryKey(listed.listed))) {
            return;
        }
        for (final Path child : listed.children) {
            if (cancel.isCancelled()) {
                return;
            }
            final Path childName = child.getFileName();
            // Entries without a file name cannot form a relative path and are skipped.
            if (childName == null) {
                continue;
            }
            final String name = childName.toString();
            // Relative paths always join segments with "/" whatever the platform separator is, so
            // they line up with remote keys: "a", then "a/b", then "a/b/c.txt".
            final String relative = relativeDir.isEmpty() ? name : (relativeDir + "/" + name);
            // Children are resolved against the logical path, not the listed one, so deeper paths
            // stay under the route that reached them.
            final Path logicalChild = logicalDir.resolve(name);
            try {
                // NOFOLLOW_LINKS makes the attributes describe a link itself. The isDirectory
                // check on logicalChild then decides whether to descend into it.
                final BasicFileAttributes attrs = Files.readAttributes(child, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // Descends only into a real directory or a link that resolves to a directory. For
                // a symbolic link to a file, isRegularFile is false under NOFOLLOW_LINKS, so such
                // a link is not counted.
                if (!attrs.isDirectory() && (!attrs.isSymbolicLink() || !Files.isDirectory(logicalChild))) {
                    if (attrs.isRegularFile()) {
                        files.put(relative, attrs.size());
                        found[0]++;
                        // Progress fires at 200, 400 and so on, so a final count that is not a
                        // multiple of 200 is never reported here.
                        if (found[0] % 200L == 0L) {
                            progress.filesFound(found[0]);
                        }
                    }
                    continue;
                }
                walk(logicalChild, relative, files, unreadable, found, cancel, progress, visitedDirs);
            } catch (final IOException e) {
                // An entry whose attributes cannot be read adds one to unreadable, and the loop
                // moves on to its siblings.
                unreadable[0]++;
            }
        }
    }

    /** Lists a directory directly, or through its resolved path if that differs; null when neither can be read. */
    private static ListedDirectory listDirectory(final Path logicalDir) {
        // The fallback through toRealPath applies only when listing through logicalDir fails. If
        // the real path is the same path, there is nothing different to try.
        final List<Path> direct = readChildren(logicalDir);
        if (direct != null) {
            return new ListedDirectory(logicalDir, direct);
        }
        try {
            final Path real = logicalDir.toRealPath();
            if (real.equals(logicalDir)) {
                return null;
            }
            final List<Path> target = readChildren(real);
            if (target == null) {
                return null;
            }
            return new ListedDirectory(real, target);
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Entries are read eagerly so that the stream is closed before any recursion. null signals a
     * failure, as distinct from an empty directory.
     */
    private static List<Path> readChildren(final Path dir) {
        final List<Path> children = new ArrayList<>();
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (final Path child : stream) {
                children.add(child);
            }
            return children;
        } catch (final IOException e) {
            return null;
        }
    }

    /** Stable identity for loop detection; falls back to the resolved path where keys are unavailable. */
    private static Object directoryKey(final Path path) {
        try {
            // BasicFileAttributes documents that fileKey may be null on some file systems, which
            // is why a path-based key follows.
            final Object fileKey = Files.readAttributes(path, BasicFileAttributes.class).fileKey();
            if (fileKey != null) {
                return fileKey;
            }
        } catch (final IOException ignored) {
            // Fall through to the path-based identity.
        }
        try {
            // The path is lower-cased, so paths differing only in case map to one identity. When
            // the real path cannot be resolved, the absolute normalized path is used instead.
            return path.toRealPath().toString().toLowerCase();
        } catch (final IOException e) {
            return path.toAbsolutePath().normalize().toString().toLowerCase();
        }
    }

    /** A directory's children together with the path they were actually listed from. */
    private static final class ListedDirectory {
        private final Path listed;
        private final List<Path> children;

        private ListedDirectory(final Path listed, final List<Path> children) {
            this.listed = listed;
            this.children = children;
        }
    }

    private static RemoteListing readRemote(final Ds3Client client, final String bucket, final String prefix, final Cancel cancel, final Progress progress) throws IOException {
        // Without a prefix the whole bucket is listed; with one, only keys starting with it are
        // listed.
        final Iterable<Contents> objects = (prefix == null || prefix.isEmpty())
                ? Ds3ClientHelpers.wrap(client).listObjects(bucket)
                : Ds3ClientHelpers.wrap(client).listObjects(bucket, prefix);
        if (objects == null) {
            return RemoteListing.failed("BlackPearl did not return a file list.");
        }
        final Map<String, Long> files = new HashMap<>();
        long found = 0;
        for (final Contents contents : objects) {
            if (cancel.isCancelled()) {
                return RemoteListing.cancelled();
            }
            if (contents == null) {
                continue;
            }
            final String relative = relativeKey(contents.getKey(), prefix);
            // An entry not marked as latest never replaces one already recorded for the same key.
            if (relative == null || (Boolean.FALSE.equals(contents.getIsLatest()) && files.containsKey(relative))) {
                continue;
            }
            files.put(relative, contents.getSize());
            found++;
            if (found % 200L == 0L) {
                progress.filesFound(found);
            }
        }
        return new RemoteListing(files, null, false);
    }

    private static boolean pause(final long delayMs, final Cancel cancel) {
        // Sleeps in 100 ms steps so that a cancel is noticed within about 100 ms. An interrupt
        // restores the thread's flag and, like a cancel, returns false.
        final long deadline = System.currentTimeMillis() + delayMs;
        while (System.currentTimeMillis() < deadline) {
            if (cancel.isCancelled()) {
                return false;
            }
            try {
                Thread.sleep(100L);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private static String reason(final Exception exception) {
        return (exception == null || exception.getMessage() == null || exception.getMessage().isEmpty()) ? "The request failed." : exception.getMessage();
    }

    /** Directory node in the finished comparison tree; sizes are raw bytes (null = absent on that side). */
    public static final class DirNode {
        public final String name;
        public final boolean file;
        public final Long localSize;
        public final Long remoteSize;
        /**
         * Set only on a file leaf that has a local size but no remote size.
         */
        public final boolean missingFromBlackPearl;
        /**
         * True when this node or any node beneath it has missingFromBlackPearl set.
         */
        public final boolean containsMissing;
        public final boolean onLocal;
        public final boolean onRemote;
        public final List<DirNode> children;

        DirNode(final String name, final boolean file, final Long localSize, final Long remoteSize, final boolean missingFromBlackPearl, final boolean containsMissing, final boolean onLocal, final boolean onRemote, final List<DirNode> children) {
            this.name = name;
            this.file = file;
            this.localSize = localSize;
            this.remoteSize = remoteSize;
            this.missingFromBlackPearl = missingFromBlackPearl;
            this.containsMissing = containsMissing;
            this.onLocal = onLocal;
            this.onRemote = onRemote;
            this.children = children;
        }
    }

    /** Mutable node used during tree building, before flags are aggregated bottom-up. */
    private static final class MutableNode {
        private final String name;
        private final Map<String, MutableNode> children = new HashMap<>();
        private Long localSize;
        private Long remoteSize;
        private boolean file;
        private boolean missingFromBlackPearl;
        private boolean containsMissing;
        private boolean onLocal;
        private boolean onRemote;

        private MutableNode(final String name) {
            this.name = name;
        }
    }

    /**
     * Builds an aggregated folder hierarchy from the two listings: each file is a leaf carrying its
     * left/right sizes; folders carry flags aggregated from their subtree (missing files / content on
     * only one side). Relative paths use "/" separators.
     */
    public static DirNode folderTree(final Map<String, Long> local, final Map<String, Long> remote) {
        final MutableNode root = new MutableNode("");
        // A key absent remotely gives a null remoteSize, which finish later reads as missing from
        // the remote side.
        for (final Map.Entry<String, Long> entry : local.entrySet()) {
            // A file present on both sides is inserted once, carrying both sizes; a missing remote
            // size counts as 0, as in the comparison.
            insert(root, entry.getKey(), entry.getValue(), remote.get(entry.getKey()) == null && remote.containsKey(entry.getKey()) ? Long.valueOf(0L) : remote.get(entry.getKey()));
        }
        // Remote-only files carry a null localSize, so they set onRemote but never
        // missingFromBlackPearl.
        for (final Map.Entry<String, Long> entry : remote.entrySet()) {
            if (!local.containsKey(entry.getKey())) {
                insert(root, entry.getKey(), null, entry.getValue());
            }
        }
        finish(root);
        return freeze(root);
    }

    private static void insert(final MutableNode root, final String relative, final Long localSize, final Long remoteSize) {
        // An empty path would name the root itself, so it is ignored.
        if (relative == null || relative.isEmpty()) {
            return;
        }
        MutableNode current = root;
        // Empty segments, as in "a//b" or a leading "/", are skipped, so "a//b" lands at a then b.
        // Sizes are set only on the last segment, so intermediate folders keep null sizes unless
        // the same path was also inserted as a file.
        final String[] parts = relative.split("/");
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }
            MutableNode child = current.children.get(part);
            if (child == null) {
                child = new MutableNode(part);
                current.children.put(part, child);
            }
            if (i == parts.length - 1) {
                child.localSize = localSize;
                child.remoteSize = remoteSize;
            }
            current = child;
        }
    }

    private static void finish(final MutableNode node) {
        boolean missing = false;
        boolean onLocal = false;
        boolean onRemote = false;
        // Children are finished first, so their rolled-up flags are ready before this node
        // combines them. Recursion is as deep as the longest path.
        for (final MutableNode child : node.children.values()) {
            finish(child);
            missing = missing || child.containsMissing;
            onLocal = onLocal || child.onLocal;
            onRemote = onRemote || child.onRemote;
        }
        // A node is a file only when it has no children. If both "a" and "a/b" exist, "a" becomes
        // a folder: its own sizes still set onLocal and onRemote, but never missingFromBlackPearl.
        node.file = node.children.isEmpty();
        node.missingFromBlackPearl = node.file && node.localSize != null && node.remoteSize == null;
        node.containsMissing = node.missingFromBlackPearl || missing;
        node.onLocal = node.localSize != null || onLocal;
        node.onRemote = node.remoteSize != null || onRemote;
    }

    private static DirNode freeze(final MutableNode node) {
        // Deterministic order: folders before files, each group case-insensitively by name.
        final List<MutableNode> ordered = new ArrayList<>(node.children.values());
        // Folders come first because a file sorts after a non-file. Within each group, names
        // compare without case, giving for example folder "Docs", then "a.txt", then "B.txt".
        ordered.sort((left, right) -> {
            if (left.file != right.file) {
                return left.file ? 1 : -1;
            }
            return left.name.compareToIgnoreCase(right.name);
        });
        final List<DirNode> children = new ArrayList<>(ordered.size());
        for (final MutableNode child : ordered) {
            // Children are frozen recursively, so the whole returned tree is built from
            // unmodifiable child lists.
            children.add(freeze(child));
        }
        return new DirNode(node.name, node.file, node.localSize, node.remoteSize, node.missingFromBlackPearl, node.containsMissing, node.onLocal, node.onRemote, Collections.unmodifiableList(children));
    }
}
