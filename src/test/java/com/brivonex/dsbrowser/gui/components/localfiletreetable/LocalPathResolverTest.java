/*
 * Tests resolve against fixed sets of folders and files, which are passed in as its existence
 * checks, and against a French drive label. The tests cover empty input, the drive overview,
 * quoted paths, files that open their folder, and the failure messages.
 */
package com.brivonex.dsbrowser.gui.components.localfiletreetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LocalPathResolverTest {
    private static final Set<Path> FOLDERS = Set.of(Paths.get("/data"), Paths.get("/data/a b"));
    /**
     * The relative x.txt counts as a file, yet the tests show that it still fails with the
     * missing-folder message.
     */
    private static final Set<Path> FILES = Set.of(Paths.get("/data/a b/x.txt"), Paths.get("x.txt"));

    private static LocalPathResolver.Opened resolve(final String typed) {
        return LocalPathResolver.resolve(typed, "Poste de travail", FOLDERS::contains, FILES::contains);
    }

    @Test
    void emptyTextOrQuotesAroundNothingLeaveTheViewUnchanged() {
        assertTrue(resolve(null).unchanged);
        assertTrue(resolve("  \" \"  ").unchanged);
        // A lone quote is a failure, not an unchanged view.
        assertTrue(resolve("\"").failure != null);
    }

    @Test
    void driveOverviewAcceptsTheLiteralAndTheLabelIgnoringCase() {
        assertEquals("My Computer", resolve("My Computer").directory);
        // The label matches ignoring case and quotes, but the result is always the literal "My
        // Computer".
        assertEquals("My Computer", resolve("\"POSTE DE TRAVAIL\"").directory);
    }

    @Test
    void quotedFolderOrFileOpensTheFolder() {
        assertEquals(Paths.get("/data/a b").toString(), resolve(" \"/data/a b\" ").directory);
        assertEquals(Paths.get("/data/a b").toString(), resolve("/data/a b/x.txt").directory);
        assertEquals("Could not open x.txt. The folder is missing or cannot be read.", resolve("x.txt").failure);
    }

    @Test
    void shareAndMissingPathsSayWhyTheyFail() {
        // A path starting with two slashes gets its own message about mounting the share.
        assertEquals("Could not open //server/share. Mount the network share, then open the mounted folder.",
                resolve("//server/share").failure);
        assertEquals("Could not open /missing. The folder is missing or cannot be read.", resolve("/missing").failure);
        assertNull(resolve("/missing").directory);
    }
}
