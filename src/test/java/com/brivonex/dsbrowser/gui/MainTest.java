/*
 * Drives Main.run end to end and checks both the status and the captured output of each command.
 * Before each test, user.home and the DS3 folder property point into a fresh temporary folder.
 * Files written under "served" become buckets and objects, and files under "local" become the
 * folders being compared. The update tests publish a version on a local HTTPS update site, run the
 * update commands against it, and stop the site in a finally block so a failed assertion still
 * frees the server.
 */
package com.brivonex.dsbrowser.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updatesite.UpdateSite;

/** Runs each job through the program's own commands, on the stand-ins in stubs/. */
class MainTest {
    @TempDir
    Path temp;
    /**
     * Holds the real user.home so that each test can put it back.
     */
    private String home;
    /**
     * Holds the text of the last run call only; each call replaces it.
     */
    private String output;

    @BeforeEach
    void useTemporaryHome() throws IOException {
        home = System.getProperty("user.home");
        // The skipped version and the downloads are written under this home, so they never touch
        // the real home folder.
        System.setProperty("user.home", Files.createDirectories(temp.resolve("home")).toString());
        // First-level folders under "served" act as buckets, as the "served/photos/..." writes
        // show, and data-policies.properties sits beside them.
        System.setProperty(Main.DS3_FOLDER, temp.resolve("served").toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    private int run(final String... args) throws InterruptedException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream flushes automatically and encodes as UTF-8, so decoding the bytes the same
        // way gives back the exact text.
        final int status = Main.run(new PrintStream(bytes, true, StandardCharsets.UTF_8), args);
        output = bytes.toString(StandardCharsets.UTF_8);
        return status;
    }

    private Path write(final String path, final String content) throws IOException {
        final Path file = temp.resolve(path);
        Files.createDirectories(file.getParent());
        // Creates the parent folders first, so any relative path under temp can be written in one
        // call.
        return Files.writeString(file, content);
    }

    @Test
    void openShowsTheFolderOfATypedFile() throws Exception {
        final Path file = write("a folder/file.txt", "hello");
        Files.createDirectories(temp.resolve("a folder/sub"));
        // A quoted path with a space that names a file opens the file's folder. The listing is
        // sorted by name: file.txt at 5 B, then the folder sub.
        assertEquals(0, run("open", "\"" + file + "\""));
        assertEquals(temp.resolve("a folder") + "\n  file.txt  5 B\n  sub  (folder)\n", output);
        // A missing folder gives status 1 and its message; a bare "open" gives the usage text with
        // status 2.
        assertEquals(1, run("open", temp.resolve("missing").toString()));
        assertTrue(output.contains("The folder is missing or cannot be read."));
        assertEquals(2, run("open"));
        assertTrue(output.startsWith("Usage:"));
    }

    @Test
    void favoriteTogglesAndOpenShowsIt() throws Exception {
        final String folder = temp.toString();
        assertEquals(0, run("favorite", folder));
        // The listener's line comes before the toggle result.
        assertEquals("Favorites: [" + folder + "]\n" + folder + " is now a favorite.\n", output);
        run("open", folder);
        assertTrue(output.startsWith(folder + "  (favorite)\n"));
        run("favorite", folder);
        assertEquals("Favorites: []\n" + folder + " is no longer a favorite.\n", output);
    }

    @Test
    void compareListsDifferencesAndTree() throws Exception {
        // One identical file, one whose local copy is 2 bytes against 1 remote, one file only on
        // this computer and one only in the bucket: one case of each count.
        write("served/photos/2024/same.jpg", "same");
        write("local/2024/same.jpg", "same");
        write("served/photos/2024/size.jpg", "1");
        write("local/2024/size.jpg", "22");
        write("local/new/only.jpg", "x");
        write("served/photos/remote.jpg", "r");
        assertEquals(0, run("compare", temp.resolve("local").toString(), "photos"));
        assertTrue(output.contains("Identical: 1, only on this computer: 1, only on BlackPearl: 1, different size: 1"), output);
        assertTrue(output.contains("  Different size: 2024/size.jpg  [2 B | 1 B]\n"), output);
        assertTrue(output.contains("new/  (contains missing files)\n  only.jpg  (missing from BlackPearl)\n"), output);
        // With directory 2024, only photos/2024/ keys are compared against local/2024, so
        // remote.jpg and new/ drop out.
        assertEquals(0, run("compare", temp.resolve("local/2024").toString(), "photos", "2024"));
        assertTrue(output.contains("Identical: 1, only on this computer: 0, only on BlackPearl: 0, different size: 1"), output);
    }

    @Test
    void deleteRemovesFilesAndNestedFolders() throws Exception {
        write("served/photos/a.jpg", "a");
        write("served/photos/keep.jpg", "k");
        write("served/photos/2024/jan/b.jpg", "b");
        write("served/docs/d.txt", "d");
        // Gives the docs bucket a policy that keeps multiple versions, which makes its deletion
        // restorable.
        write("served/data-policies.properties", "docs=KEEP_MULTIPLE_VERSIONS\n");
        // A folder named together with its own subfolder still succeeds. The count of 3 covers
        // a.jpg and both folders, and keep.jpg stays.
        assertEquals(0, run("delete", "photos", "a.jpg", "2024/", "2024/jan/"));
        assertEquals("Deleted 3 item(s).\n", output);
        assertFalse(Files.exists(temp.resolve("served/photos/a.jpg")));
        assertFalse(Files.exists(temp.resolve("served/photos/2024")));
        assertTrue(Files.exists(temp.resolve("served/photos/keep.jpg")));
        assertEquals(0, run("delete", "docs", "d.txt"));
        assertEquals("Deleted 1 item(s).\n  Restorable: docs/d.txt\n", output);
        // A missing bucket deletes nothing and returns 1.
        assertEquals(1, run("delete", "missing", "x.txt"));
        assertEquals("Nothing was deleted:\nThe bucket missing does not exist.\n", output);
    }

    /** Publishes a version on the update-site stand-in, with the given bytes as its Linux archive. */
    private HttpsServer publish(final String version, final byte[] archive) throws Exception {
        // The index page names the version and links to the archive under its release folder.
        final String name = "ModernEon-" + version + "-linux-x64.tar.gz";
        write("site/index.html", "<h2>Download " + version + "</h2><a href=\"/releases/v" + version + "/" + name + "\">");
        Files.write(Files.createDirectories(temp.resolve("site/releases/v" + version)).resolve(name), archive);
        // The caller must stop the returned server.
        return UpdateSite.start(temp.resolve("site"));
    }

    private static byte[] gzip(final String content) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final OutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void updateSkipAndDownload() throws Exception {
        final HttpsServer site = publish("99.0", gzip("release"));
        try {
            assertEquals(0, run("update"));
            assertTrue(output.endsWith("published: 99.0\nUpdate to 99.0 is offered.\n"), output);
            assertEquals(0, run("update", "skip"));
            run("update");
            assertTrue(output.endsWith("No update is offered.\n"), output);
            assertEquals(0, run("update", "download"));
            // The archive is saved directly under the temporary home folder.
            final Path saved = temp.resolve("home/ModernEon-99.0-linux-x64.tar.gz");
            assertTrue(output.endsWith("Saved to " + saved + "\n"), output);
            assertTrue(Files.exists(saved));
            run("update");
            assertTrue(output.endsWith("Update to 99.0 is offered.\n"), output);
        } finally {
            site.stop(0);
        }
    }

    @Test
    void updateFailuresPrintTheirMessage() throws Exception {
        // Bytes that are not gzip make the download fail the archive check.
        final HttpsServer site = publish("99.0", "not gzip".getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals(1, run("update", "download"));
            assertTrue(output.endsWith("the file is not a valid archive.\n"), output);
            // No partial download is left behind after the failure.
            assertFalse(Files.exists(temp.resolve("home/ModernEon-99.0-linux-x64.tar.gz.partial")));
        } finally {
            site.stop(0);
        }
        // Once the site is stopped, the connection is refused and reason falls back to "Could not
        // connect.".
        assertEquals(1, run("update"));
        assertEquals("Failed: Could not connect.\n", output);
    }
}
