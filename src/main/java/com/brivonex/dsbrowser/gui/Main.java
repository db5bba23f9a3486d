/*
 * Parses the command-line arguments into one of five commands and prints every result as text to
 * the given stream. The commands work on the local disk, the favorites store, a DS3 client or the
 * update service. run picks the command by its first argument and by the argument count, and any
 * mismatch falls through to the usage text with status 2. A command that fails returns 1, and an
 * IOException thrown by any of them is caught in run and printed through reason. compare and
 * delete build their session from the ds3.folder system property, so it must be set before they
 * run.
 */
package com.brivonex.dsbrowser.gui;

import com.brivonex.ds3client.Ds3Client;
import com.brivonex.dsbrowser.api.services.BuildInfoService;
import com.brivonex.dsbrowser.gui.components.ds3panel.ds3treetable.Ds3TreeTableValue;
import com.brivonex.dsbrowser.gui.components.localfiletreetable.LocalFileTreeTable;
import com.brivonex.dsbrowser.gui.services.FavoritePathsStore;
import com.brivonex.dsbrowser.gui.services.FolderComparison;
import com.brivonex.dsbrowser.gui.services.sessionStore.Session;
import com.brivonex.dsbrowser.gui.services.tasks.Ds3DeleteSelectionTask;
import com.brivonex.dsbrowser.gui.services.update.UpdateService;
import com.brivonex.dsbrowser.gui.util.FileSizeFormatKt;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/** Starts the program: runs one typed command and exits with its status. */
public final class Main {
    /** The system property that names the folder the DS3 stand-in serves. */
    public static final String DS3_FOLDER = "ds3.folder";

    /**
     * Printed whenever the arguments match no command, with one line for each command form and its
     * effect.
     */
    private static final String USAGE = String.join("\n",
            "Usage: java -jar target/moderneon.jar <command>",
            "  open <location>                          show a local folder (or \"My Computer\")",
            "  favorite <folder>                        mark or unmark a favorite folder",
            "  compare <local folder> <bucket> [<dir>]  compare a local folder with a DS3 folder (-D" + DS3_FOLDER + "=...)",
            "  delete <bucket> <name>...                delete files and folders (ending in /) from DS3",
            "  update [download|skip]                   check for, download or skip the published update");

    private Main() {
    }

    /** Runs the command in the arguments and exits with its status. */
    public static void main(final String[] args) throws InterruptedException {
        // The process exits with run's status: 0 for success, 1 for a failed command and 2 for a
        // usage error. The tests call run directly so they can read the status without ending the
        // JVM.
        System.exit(run(System.out, args));
    }

    /** Runs one command, printing to out; returns 0 on success. */
    static int run(final PrintStream out, final String... args) throws InterruptedException {
        // With no arguments the command is empty, which matches no branch and so reaches the usage
        // text.
        final String command = args.length == 0 ? "" : args[0];
        // Holds the second argument only when exactly two are given. "update download" gives
        // "download". "update download x" gives "", and because it has three arguments it also
        // fails the update check and prints the usage text.
        final String option = args.length == 2 ? args[1] : "";
        try {
            // Each branch checks the argument count as well as the name, so a known command with
            // the wrong count still gets the usage text.
            if (command.equals("open") && args.length == 2) {
                return open(out, args[1]);
            } else if (command.equals("favorite") && args.length == 2) {
                return favorite(out, args[1]);
            } else if (command.equals("compare") && (args.length == 3 || args.length == 4)) {
                // Without a fourth argument the directory is empty, and the compare test shows
                // that the whole bucket is then compared.
                return compare(out, Paths.get(args[1]), args[2], args.length == 4 ? args[3] : "");
            } else if (command.equals("delete") && args.length >= 3) {
                // Every argument after the bucket is a name to delete. subList is a view over the
                // argument array and is read once by delete.
                return delete(out, args[1], Arrays.asList(args).subList(2, args.length));
            } else if (command.equals("update") && (args.length == 1 || option.equals("download") || option.equals("skip"))) {
                return update(out, option);
            }
        } catch (final IOException e) {
            // Only IOException is caught here. reason searches the cause chain for a readable
            // message, so a refused connection prints "Failed: Could not connect.".
            out.println("Failed: " + reason(e));
            return 1;
        }
        // Reached only when no branch matched; status 2 keeps a usage error apart from a failed
        // command.
        out.println(USAGE);
        return 2;
    }

    private static int open(final PrintStream out, final String typed) throws IOException {
        final LocalFileTreeTable table = new LocalFileTreeTable();
        // A message comes back only on failure. null also covers text that leaves the folder
        // unchanged, and in that case the new table's starting folder, the user's home, is listed.
        final String failure = table.open(typed);
        if (failure != null) {
            out.println(failure);
            return 1;
        }
        final FavoritePathsStore favorites = new FavoritePathsStore();
        // The favorite check uses the folder string as opened. The store's tests show that it
        // matches paths ignoring case, quotes, "./" and a trailing slash.
        out.println(table.getDirectory() + (favorites.isFavorite(table.getDirectory()) ? "  (favorite)" : ""));
        for (final LocalFileTreeTable.Row row : table.rows()) {
            // Rows come sorted by name. A file's size goes through toByteRepresentation, so 5
            // bytes prints "5 B" and 1536 bytes prints "1.50 KB" (1536 / 1024 = 1.5).
            out.println("  " + row.name() + "  " + (row.folder() ? "(folder)" : FileSizeFormatKt.toByteRepresentation(row.size())));
        }
        return 0;
    }

    private static int favorite(final PrintStream out, final String folder) {
        final FavoritePathsStore favorites = new FavoritePathsStore();
        // The listener is registered before toggle, so the saved list is printed first and the
        // toggle result after it, the order the test expects.
        favorites.addListener(() -> out.println("Favorites: " + favorites.paths()));
        // true when the folder became a favorite, false when it was removed. This command always
        // returns 0.
        final boolean favorite = favorites.toggle(folder);
        out.println(folder + (favorite ? " is now a favorite." : " is no longer a favorite."));
        return 0;
    }

    private static Session session() throws IOException {
        // Without the property an IOException is thrown, which run prints as a failure with status
        // 1.
        final String served = System.getProperty(DS3_FOLDER);
        if (served == null) {
            throw new IOException("Set -D" + DS3_FOLDER + " to the folder that the DS3 stand-in serves.");
        }
        return new Session(new Ds3Client(Paths.get(served)));
    }

    private static int compare(final PrintStream out, final Path local, final String bucket, final String directory) throws IOException {
        final Session session = session();
        // Cancellation follows the current thread's interrupt flag, read through isInterrupted,
        // which leaves the flag set.
        final FolderComparison.Cancel cancel = Thread.currentThread()::isInterrupted;
        final FolderComparison.Progress progress = count -> out.println("Found " + count + " files...");
        final FolderComparison.LocalListing localListing = FolderComparison.listLocal(local, cancel, progress);
        // The local listing runs first, and a local failure ends the command before the remote
        // listing starts.
        if (localListing.failure != null) {
            out.println(localListing.failure);
            return 1;
        }
        final FolderComparison.RemoteListing remoteListing = FolderComparison.listRemote(
                session.getClient(), bucket, FolderComparison.normalizePrefix(directory), cancel, progress);
        if (remoteListing.failure != null) {
            out.println(remoteListing.failure);
            return 1;
        }
        // Cancellation is checked only after both listings have returned, so a cancelled local
        // listing still lets the remote one run.
        if (localListing.cancelled || remoteListing.cancelled) {
            out.println("Cancelled.");
            return 1;
        }
        // compare counts every difference but keeps at most MAX_DIFFERENCE_ROWS rows, and
        // truncated triggers the notice below.
        final FolderComparison.Result result = FolderComparison.compare(localListing.files, remoteListing.files);
        out.println("This computer: " + result.localCount + " files, " + FileSizeFormatKt.toByteRepresentation(result.localBytes));
        out.println("BlackPearl: " + result.remoteCount + " files, " + FileSizeFormatKt.toByteRepresentation(result.remoteBytes));
        out.println("Identical: " + result.identical + ", only on this computer: " + result.localOnly
                + ", only on BlackPearl: " + result.remoteOnly + ", different size: " + result.sizeDiffers
                + ", unreadable local entries: " + localListing.unreadable);
        for (final FolderComparison.Row row : result.rows) {
            // The bracket shows the local size, then the remote size. The test expects "[2 B | 1
            // B]" for a 2-byte local file against a 1-byte remote one.
            out.println("  " + row.getStatus() + ": " + row.getPath() + "  [" + row.getLocalSize() + " | " + row.getRemoteSize() + "]");
        }
        if (result.truncated) {
            out.println("  Only the first " + FolderComparison.MAX_DIFFERENCE_ROWS + " differences are listed.");
        }
        // The tree is printed from the root's children with no indent.
        printTree(out, FolderComparison.folderTree(localListing.files, remoteListing.files), "");
        return 0;
    }

    /**
     * Prints the tree depth first, two spaces deeper at each level, and gives folders a trailing
     * slash. The missing-file mark takes priority over the contains-missing mark, so a node never
     * carries both. For example, a local-only new/only.jpg prints "new/  (contains missing files)"
     * and then the indented only.jpg with its missing mark.
     */
    private static void printTree(final PrintStream out, final FolderComparison.DirNode node, final String indent) {
        for (final FolderComparison.DirNode child : node.children) {
            final String mark = child.missingFromBlackPearl ? "  (missing from BlackPearl)"
                    : child.containsMissing ? "  (contains missing files)" : "";
            out.println(indent + child.name + (child.file ? "" : "/") + mark);
            printTree(out, child, indent + "  ");
        }
    }

    private static int delete(final PrintStream out, final String bucket, final List<String> names) throws IOException {
        final List<Ds3TreeTableValue> files = new ArrayList<>();
        final ImmutableMultimap.Builder<String, String> folders = ImmutableMultimap.builder();
        for (final String name : names) {
            // A trailing slash marks a folder, which is collected under the bucket in a multimap.
            // Every other name becomes a file value.
            if (name.endsWith("/")) {
                folders.put(bucket, name);
            } else {
                files.add(new Ds3TreeTableValue(name));
            }
        }
        final Ds3DeleteSelectionTask task = new Ds3DeleteSelectionTask(
                session(), files.isEmpty() ? Map.of() : Map.of(bucket, files), folders.build());
        if (!task.run()) {
            // The error message is appended as it is. The test shows it starts with a newline,
            // giving "Nothing was deleted:" followed by "The bucket missing does not exist." on
            // its own line.
            out.println("Nothing was deleted:" + task.getErrorMsg());
            return 1;
        }
        // The test deletes a.jpg, 2024/ and 2024/jan/ and expects a count of 3.
        out.println("Deleted " + task.deletedCount() + " item(s).");
        // The test shows an object listed here when its bucket has a policy that keeps multiple
        // versions.
        for (final Ds3DeleteSelectionTask.DeletedObject restorable : task.getRestorable()) {
            out.println("  Restorable: " + restorable.getBucketName() + "/" + restorable.getName());
        }
        return 0;
    }

    private static int update(final PrintStream out, final String option) throws IOException, InterruptedException {
        // BuildInfoService supplies the current version from build.properties.
        final UpdateService updates = new UpdateService(new BuildInfoService());
        try {
            // The published release is read first for every option. If the site cannot be reached,
            // the IOException goes up to run.
            final UpdateService.PublishedRelease release = updates.latestPublished();
            if (option.equals("skip")) {
                // Saving the skip stops the plain check from offering this version.
                updates.skipVersion(release.version());
                out.println("Version " + release.version() + " will not be offered.");
            } else if (option.equals("download")) {
                // Downloading clears any skip of this version, so the plain check offers it again
                // afterwards, as the update test expects after "skip" then "download".
                updates.clearSkip(release.version());
                // The installer is used only when the release has one and installed() is true.
                // Otherwise the archive is saved, which in the test lands in the home folder.
                final boolean installer = release.hasInstaller() && release.installed();
                final Path saved = updates.download(release, installer, updates.downloadDirectory(installer),
                        (done, total) -> out.println("Downloaded " + done + " of " + total + " bytes"));
                if (installer) {
                    updates.launchInstaller(saved);
                }
                out.println("Saved to " + saved);
            } else {
                // Compares the current version with the published one and the skipped one; the
                // test shows 99.0 offered until it is skipped.
                final boolean offered = UpdateService.shouldPromptAutomatically(
                        updates.currentVersion(), release.version(), updates.skippedVersion());
                out.println("This version: " + updates.currentVersion() + ", published: " + release.version());
                out.println(offered ? "Update to " + release.version() + " is offered." : "No update is offered.");
            }
            return 0;
        } catch (final UpdateService.Unavailable e) {
            // Unavailable carries a message key that is looked up in the lang/update bundle,
            // giving text such as "the file is not a valid archive.".
            out.println(ResourceBundle.getBundle("lang/update").getString(e.getMessageKey()));
            return 1;
        }
    }

    /** The first message in the exception's causes; a refused connection has none. */
    private static String reason(final IOException e) {
        // Walks from the exception down its causes and returns the first message that is not null.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null) {
                return cause.getMessage();
            }
        }
        // Reached only when no exception in the chain has a message. A ConnectException then gives
        // "Could not connect.", and anything else gives its toString.
        return e instanceof ConnectException ? "Could not connect." : e.toString();
    }
}
