/*
 * Deletes a selection from a storage service in two passes. The first pass sends one batch delete
 * request per bucket for that bucket's selected files. The second pass deletes the selected
 * folders recursively. Each success is appended to the shared deleted list, while each failure is
 * logged and appended to errorMsg, so later buckets and folders are still tried. After call,
 * deletedCount and getRestorable report the outcome. call throws instead of returning when nothing
 * at all was deleted.
 */
package com.brivonex.dsbrowser.gui.services.tasks;

import com.google.common.collect.ImmutableMultimap;
import com.brivonex.ds3client.Ds3Client;
import com.brivonex.ds3client.commands.DeleteObjectsRequest;
import com.brivonex.ds3client.commands.spectrads3.DeleteFolderRecursivelySpectraS3Request;
import com.brivonex.ds3client.commands.spectrads3.GetBucketSpectraS3Request;
import com.brivonex.ds3client.commands.spectrads3.GetDataPolicySpectraS3Request;
import com.brivonex.ds3client.models.VersioningLevel;
import com.brivonex.dsbrowser.gui.components.ds3panel.ds3treetable.Ds3TreeTableValue;
import com.brivonex.dsbrowser.gui.services.sessionStore.Session;
import com.brivonex.dsbrowser.gui.util.Ds3Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ds3DeleteSelectionTask extends Ds3Task {
    private final static Logger LOG = LoggerFactory.getLogger(Ds3DeleteSelectionTask.class);

    private final Session session;
    private final Ds3Client ds3Client;
    private final Map<String, List<Ds3TreeTableValue>> filesByBucket;
    private final ImmutableMultimap<String, String> foldersByBucket;
    /**
     * Filled in call in order: file entries first, then folder entries.
     */
    private final List<DeletedObject> deleted = new ArrayList<>();
    /**
     * Filled in a single step from deleted at the end of call, or left empty. getRestorable hands
     * out an unmodifiable copy.
     */
    private final List<DeletedObject> restorable = new ArrayList<>();

    public Ds3DeleteSelectionTask(final Session session,
                                  final Map<String, List<Ds3TreeTableValue>> filesByBucket,
                                  final ImmutableMultimap<String, String> foldersByBucket) {
        this.session = session;
        this.ds3Client = session.getClient();
        this.filesByBucket = filesByBucket;
        this.foldersByBucket = foldersByBucket;
        // Starting empty lets call tell whether any request failed, and lets failure messages be
        // appended one after another.
        this.errorMsg = "";
    }

    public Session getSession() {
        return session;
    }

    public int deletedCount() {
        return deleted.size();
    }

    /** Deleted items are restorable only when every affected bucket keeps versions. */
    public List<DeletedObject> getRestorable() {
        return List.copyOf(restorable);
    }

    @Override
    protected Optional<String> call() throws IOException {
        for (final Map.Entry<String, List<Ds3TreeTableValue>> bucketAndFiles : filesByBucket.entrySet()) {
            // All of a bucket's full names go in one request, so if that request throws, none of
            // the bucket's names are recorded as deleted.
            final List<String> names = bucketAndFiles.getValue().stream()
                    .map(Ds3TreeTableValue::getFullName).collect(Collectors.toList());
            try {
                ds3Client.deleteObjects(new DeleteObjectsRequest(bucketAndFiles.getKey(), names));
                LOG.info("Deleted {} file(s) from {}", names.size(), bucketAndFiles.getKey());
                for (final String name : names) {
                    deleted.add(new DeletedObject(bucketAndFiles.getKey(), name, false));
                }
            } catch (final IOException ex) {
                LOG.error("Failed to delete files from {}", bucketAndFiles.getKey(), ex);
                // Each failure adds a newline and then its message, so two failures give "\nA\nB"
                // and the text always starts with a newline.
                this.errorMsg = errorMsg + "\n" + ex.getMessage();
            }
        }
        // Longest paths first, so nested folders are deleted before their parents.
        final List<Map.Entry<String, String>> folders = new ArrayList<>(foldersByBucket.entries());
        // Sorting is by string length only and spans all buckets. "a/b/c/" (6) comes before "a/b/"
        // (4). List.sort is stable, so equal lengths keep the multimap's order.
        folders.sort(Comparator.<Map.Entry<String, String>>comparingInt(entry -> entry.getValue().length()).reversed());
        for (final Map.Entry<String, String> bucketAndFolder : folders) {
            try {
                ds3Client.deleteFolderRecursivelySpectraS3(
                        new DeleteFolderRecursivelySpectraS3Request(bucketAndFolder.getKey(), bucketAndFolder.getValue()));
                LOG.info("Deleted folder {}:{}", bucketAndFolder.getKey(), bucketAndFolder.getValue());
                deleted.add(new DeletedObject(bucketAndFolder.getKey(), bucketAndFolder.getValue(), true));
            } catch (final IOException ex) {
                LOG.error("Failed to delete folder {}:{}", bucketAndFolder.getKey(), bucketAndFolder.getValue(), ex);
                this.errorMsg = errorMsg + "\n" + ex.getMessage();
            }
        }
        // Only total failure throws. A partial success still returns "Success" while errorMsg
        // keeps the failures. Empty input with no errors throws "Failed to delete".
        if (deleted.isEmpty()) {
            if (errorMsg.isEmpty()) {
                this.errorMsg = "Failed to delete";
            }
            throw new IOException(errorMsg);
        }
        // Restore is all-or-nothing: one bucket without multiple versions leaves restorable empty
        // for every bucket.
        if (everyDeletedBucketKeepsVersions()) {
            restorable.addAll(deleted);
        }
        return Optional.of("Success");
    }

    /**
     * Collects the distinct buckets of deleted entries and stops at the first one that fails the
     * versioning check. An empty set yields false.
     */
    private boolean everyDeletedBucketKeepsVersions() {
        final Set<String> buckets = new HashSet<>();
        for (final DeletedObject object : deleted) {
            buckets.add(object.getBucketName());
        }
        for (final String bucket : buckets) {
            if (!keepsMultipleVersions(bucket)) {
                return false;
            }
        }
        return !buckets.isEmpty();
    }

    /** A failure to read the data policy withholds restore. */
    private boolean keepsMultipleVersions(final String bucketName) {
        // Two lookups: the bucket gives a data policy ID, and that policy gives the versioning
        // level. A bucket with no policy ID counts as not versioned.
        try {
            final var bucket = ds3Client.getBucketSpectraS3(new GetBucketSpectraS3Request(bucketName));
            final UUID dataPolicyId = bucket.getBucketResult().getDataPolicyId();
            if (dataPolicyId == null) {
                return false;
            }
            final var policy = ds3Client.getDataPolicySpectraS3(
                    new GetDataPolicySpectraS3Request(dataPolicyId));
            return policy.getDataPolicyResult().getVersioning() == VersioningLevel.KEEP_MULTIPLE_VERSIONS;
        } catch (final IOException ex) {
            LOG.warn("Could not read the data policy for {}", bucketName, ex);
            return false;
        }
    }

    /**
     * May be empty after a full success, or a newline-joined list of failures after a partial one.
     */
    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Immutable record of one deleted item. name is the object's full name for files and the
     * folder path for folders.
     */
    public static final class DeletedObject {
        private final String bucketName;
        private final String name;
        private final boolean folder;

        public DeletedObject(final String bucketName, final String name, final boolean folder) {
            this.bucketName = bucketName;
            this.name = name;
            this.folder = folder;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getName() {
            return name;
        }

        public boolean isFolder() {
            return folder;
        }
    }
}
