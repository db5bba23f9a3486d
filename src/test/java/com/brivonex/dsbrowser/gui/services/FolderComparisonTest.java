/*
 * Tests the static helpers of FolderComparison: prefix matching, the counts and row limit of
 * compare, the local and remote listings, and the folder tree.
 */
package com.brivonex.dsbrowser.gui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonex.ds3client.Ds3Client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderComparisonTest {
    /**
     * NEVER never cancels and QUIET discards the progress counts.
     */
    private static final FolderComparison.Cancel NEVER = () -> false;
    private static final FolderComparison.Progress QUIET = count -> { };

    @TempDir
    Path temp;

    @Test
    void prefixesMatchWholeFolderNamesOnly() {
        assertEquals("", FolderComparison.normalizePrefix(null));
        assertEquals("photos/", FolderComparison.normalizePrefix("photos"));
        // The prefix ends in a slash, so "photos2/" does not match. A key that is itself a folder,
        // such as "photos/jan/", returns null.
        assertNull(FolderComparison.relativeKey("photos2/a.jpg", "photos/"));
        assertNull(FolderComparison.relativeKey("photos/jan/", "photos/"));
        assertEquals("jan/a.jpg", FolderComparison.relativeKey("photos/jan/a.jpg", "photos/"));
    }

    @Test
    void compareCountsEveryDifferenceButKeepsAtMost2000Rows() {
        final Map<String, Long> local = new HashMap<>();
        // 2001 local-only files, plus the size difference and the remote-only file, make 2003
        // differences, more than the row limit.
        for (int i = 0; i < 2001; i++) {
            local.put("only" + i, 1L);
        }
        // A null local size against a remote 0 still counts as identical.
        local.put("same", null);
        local.put("size", 5L);
        final FolderComparison.Result result = FolderComparison.compare(local, Map.of("same", 0L, "size", 6L, "remote", 7L));
        assertEquals(2001, result.localOnly);
        assertEquals(1, result.identical);
        assertEquals(1, result.sizeDiffers);
        assertEquals(1, result.remoteOnly);
        // The local bytes are 2001 × 1 + 5 = 2006, so the null size adds nothing.
        assertEquals(2006L, result.localBytes);
        assertEquals(FolderComparison.MAX_DIFFERENCE_ROWS, result.rows.size());
        assertTrue(result.truncated);
        // A single difference stays under the limit and is not truncated.
        assertFalse(FolderComparison.compare(Map.of("a", 1L), Map.of()).truncated);
    }

    @Test
    void localListingFollowsLinksOnceAndRefusesALinkedRoot() throws Exception {
        Files.createDirectories(temp.resolve("root/sub"));
        Files.writeString(temp.resolve("root/sub/a.txt"), "abc");
        // The loop link points back to root, yet a.txt is listed once. A root that is itself a
        // link is refused.
        Files.createSymbolicLink(temp.resolve("root/sub/loop"), temp.resolve("root"));
        Files.createSymbolicLink(temp.resolve("link"), temp.resolve("root"));
        assertEquals(Map.of("sub/a.txt", 3L), FolderComparison.listLocal(temp.resolve("root"), NEVER, QUIET).files);
        assertEquals(temp.resolve("link") + " is not a folder.", FolderComparison.listLocal(temp.resolve("link"), NEVER, QUIET).failure);
        // A cancel that answers true marks the listing cancelled.
        assertTrue(FolderComparison.listLocal(temp.resolve("root"), () -> true, QUIET).cancelled);
    }

    @Test
    void remoteListingUsesThePrefixAndRetriesAMissingBucket() throws Exception {
        Files.createDirectories(temp.resolve("photos/jan"));
        Files.writeString(temp.resolve("photos/jan/a.jpg"), "ab");
        Files.writeString(temp.resolve("photos/top.jpg"), "c");
        final Ds3Client client = new Ds3Client(temp);
        // Keys are made relative to the "jan/" prefix, and top.jpg, which sits outside it, is left
        // out.
        assertEquals(Map.of("a.jpg", 2L), FolderComparison.listRemote(client, "photos", "jan/", NEVER, QUIET).files);
        final long start = System.currentTimeMillis();
        assertEquals("Could not list BlackPearl. The bucket missing does not exist.",
                FolderComparison.listRemote(client, "missing", "", NEVER, QUIET).failure);
        // The failure for a missing bucket takes at least three seconds, which shows the listing
        // retried before giving up.
        assertTrue(System.currentTimeMillis() - start >= 3000L);
    }

    @Test
    void folderTreeMarksMissingFilesAndListsFoldersFirst() {
        final FolderComparison.DirNode root = FolderComparison.folderTree(
                Map.of("b.txt", 1L, "Docs/new.txt", 2L, "a/same.txt", 3L), Map.of("a/same.txt", 3L, "c.txt", 4L));
        // Folders come before files. Within each group names are ordered ignoring case, so "a"
        // sorts before "Docs".
        assertEquals(List.of("a", "Docs", "b.txt", "c.txt"), root.children.stream().map(node -> node.name).collect(Collectors.toList()));
        assertFalse(root.children.get(0).containsMissing);
        assertTrue(root.children.get(1).containsMissing);
        assertTrue(root.children.get(1).children.get(0).missingFromBlackPearl);
        // c.txt exists only remotely and is not marked as missing.
        assertFalse(root.children.get(3).missingFromBlackPearl);
    }
}
