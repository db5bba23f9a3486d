/*
 * Tests FavoritePathsStore on a JSON file in a temporary folder. Each check reopens a new store on
 * the same file to see what was saved.
 */
package com.brivonex.dsbrowser.gui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FavoritePathsStoreTest {
    @TempDir
    Path temp;

    @Test
    void normalizedPathsMatchIgnoringCaseAndLastAcrossRuns() {
        final Path file = temp.resolve("favorites/favorite-paths.json");
        final FavoritePathsStore store = new FavoritePathsStore(file);
        // The quotes, "./" and trailing slash are dropped, so the path is saved as "/Data/photos"
        // and matches "/data/photos" and "/DATA/photos" ignoring case.
        assertTrue(store.toggle("\"/Data/./photos/\""));
        assertTrue(store.isFavorite("/data/photos"));
        assertEquals(List.of("/Data/photos"), new FavoritePathsStore(file).paths());
        assertFalse(new FavoritePathsStore(file).toggle("/DATA/photos"));
    }

    @Test
    void toggleRemovesEveryDuplicateLoadedFromTheFile() throws Exception {
        // "/a" and "/A/" are the same folder after normalizing, so toggling "/a" removes both and
        // leaves "/b".
        final Path file = Files.writeString(temp.resolve("favorite-paths.json"), "{\"paths\":[\"/a\",\"/A/\",\"/b\"]}");
        final FavoritePathsStore store = new FavoritePathsStore(file);
        assertFalse(store.toggle("/a"));
        assertEquals(List.of("/b"), new FavoritePathsStore(file).paths());
    }

    @Test
    void unreadableFileLeavesNoFavorites() throws Exception {
        // A file that is not JSON gives an empty list rather than an error.
        final Path file = Files.writeString(temp.resolve("favorite-paths.json"), "not json");
        assertEquals(List.of(), new FavoritePathsStore(file).paths());
    }
}
