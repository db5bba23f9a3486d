/*
 * Checks a deletion task run against a served folder in which each subfolder is a bucket and
 * data-policies.properties gives each bucket's versioning level. The objects in both buckets must
 * be deleted, a folder that does not exist must come back as an error message, and nothing may be
 * offered for restore.
 */
package com.brivonex.dsbrowser.gui.services.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivonex.ds3client.Ds3Client;
import com.brivonex.dsbrowser.gui.components.ds3panel.ds3treetable.Ds3TreeTableValue;
import com.brivonex.dsbrowser.gui.services.sessionStore.Session;
import com.google.common.collect.ImmutableMultimap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ds3DeleteSelectionTaskTest {
    @TempDir
    Path temp;

    @Test
    void restoreIsOfferedOnlyWhenEveryBucketKeepsVersionsAndFailuresAreReported() throws Exception {
        Files.createDirectories(temp.resolve("docs"));
        Files.createDirectories(temp.resolve("photos"));
        Files.writeString(temp.resolve("docs/d.txt"), "d");
        Files.writeString(temp.resolve("photos/p.jpg"), "p");
        // docs keeps multiple versions but photos keeps only the latest, so not every bucket
        // qualifies and getRestorable must come back empty.
        Files.writeString(temp.resolve(Ds3Client.DATA_POLICIES), "docs=KEEP_MULTIPLE_VERSIONS\nphotos=KEEP_LATEST\n");
        final Ds3DeleteSelectionTask task = new Ds3DeleteSelectionTask(new Session(new Ds3Client(temp)),
                Map.of("docs", List.of(new Ds3TreeTableValue("d.txt")), "photos", List.of(new Ds3TreeTableValue("p.jpg"))),
                ImmutableMultimap.of("docs", "gone/"));
        assertTrue(task.run());
        assertEquals(2, task.deletedCount());
        assertEquals(List.of(), task.getRestorable());
        // The expected message is the client's IOException text with a newline in front, and run
        // still returned true above, so a failed folder delete does not stop the object deletions.
        assertEquals("\nThe folder gone/ does not exist in docs.", task.getErrorMsg());
        assertTrue(Files.notExists(temp.resolve("docs/d.txt")) && Files.notExists(temp.resolve("photos/p.jpg")));
    }
}
