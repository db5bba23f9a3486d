/*
 * Exercises UpdateService's static version helpers, the skip state it saves, and its fetching of
 * the published page. The version is read from a Download heading, falling back to the legacy h1
 * heading, and a prompt needs a newer, non-blank version that is not the skipped one. The skip
 * test points user.home at a temp folder so the saved skip is written there and read back by a new
 * instance. The last test serves the temp folder over HTTPS on loopback port 443.
 */
package com.brivonex.dsbrowser.gui.services.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonex.dsbrowser.api.services.BuildInfoService;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updatesite.UpdateSite;

class UpdateServiceTest {
    @TempDir
    Path temp;

    @Test
    void publishedVersionComesFromTheDownloadHeadingElseTheLegacyOne() {
        assertEquals("3.1.4", UpdateService.publishedVersion("<h1>ModernEon 2.0</h1><h2> Download 3.1.4</h2>"));
        assertEquals("2.0", UpdateService.publishedVersion("<h1>ModernEon 2.0</h1>"));
        assertNull(UpdateService.publishedVersion("<h2>Download</h2>"));
    }

    @Test
    void onlyANewerVersionThatIsNotSkippedIsOffered() {
        assertTrue(UpdateService.compareVersions("v2.10", "2.9") > 0);
        // A leading v is ignored, 2.10 outranks 2.9 because parts compare as numbers, and 2.0
        // equals 2.0.0.
        assertEquals(0, UpdateService.compareVersions("2.0", "2.0.0"));
        assertTrue(UpdateService.shouldPromptAutomatically("2.9", "2.10", ""));
        assertFalse(UpdateService.shouldPromptAutomatically("2.9", "2.10", "2.10"));
        assertFalse(UpdateService.shouldPromptAutomatically("2.10", "2.9", ""));
        assertFalse(UpdateService.shouldPromptAutomatically("2.9", " ", ""));
    }

    @Test
    void clearingASkipOfAnotherVersionKeepsTheSkip() {
        final String home = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
        try {
            final UpdateService updates = new UpdateService(new BuildInfoService());
            updates.skipVersion("3.0");
            updates.clearSkip("2.0");
            // A new instance reads the saved skip back, so clearing 2.0 left the persisted 3.0 in
            // place.
            assertEquals("3.0", new UpdateService(new BuildInfoService()).skippedVersion());
            updates.clearSkip("3.0");
            assertEquals("", updates.skippedVersion());
        } finally {
            // Restoring user.home keeps the temp folder from leaking into later tests.
            System.setProperty("user.home", home);
        }
    }

    @Test
    void pagesWithoutAReleaseForThisSystemAreRefused() throws Exception {
        final HttpsServer site = UpdateSite.start(temp);
        try {
            final UpdateService updates = new UpdateService(new BuildInfoService());
            assertEquals("updateReleasesNotVisible", assertThrows(UpdateService.Unavailable.class, updates::latestPublished).getMessageKey());
            // The page now has a Download heading and a .exe release link, yet the check still
            // fails, only with a different message key.
            Files.writeString(temp.resolve("index.html"), "<h2>Download 9.0</h2><a href=\"/releases/v9.0/ModernEon-9.0.exe\">");
            assertEquals("updateCheckFailed", assertThrows(UpdateService.Unavailable.class, updates::latestPublished).getMessageKey());
        } finally {
            site.stop(0);
        }
    }
}
