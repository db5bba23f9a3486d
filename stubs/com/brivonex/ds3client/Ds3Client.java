// Stand-in for the DS3 client library: a local folder plays the server (each subfolder a bucket).
package com.brivonex.ds3client;

import com.brivonex.ds3client.commands.DeleteObjectsRequest;
import com.brivonex.ds3client.commands.spectrads3.DeleteFolderRecursivelySpectraS3Request;
import com.brivonex.ds3client.commands.spectrads3.GetBucketSpectraS3Request;
import com.brivonex.ds3client.commands.spectrads3.GetBucketSpectraS3Response;
import com.brivonex.ds3client.commands.spectrads3.GetDataPolicySpectraS3Request;
import com.brivonex.ds3client.commands.spectrads3.GetDataPolicySpectraS3Response;
import com.brivonex.ds3client.models.Bucket;
import com.brivonex.ds3client.models.DataPolicy;
import com.brivonex.ds3client.models.VersioningLevel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Talks to the served folder: objects are its files, data policies come from data-policies.properties. */
public class Ds3Client {
    /** The file in the served folder that maps a bucket name to its data policy's versioning level. */
    public static final String DATA_POLICIES = "data-policies.properties";
    private final Path served;

    /** A client whose server is the given folder. */
    public Ds3Client(final Path served) {
        this.served = served;
    }

    /** The folder of an existing bucket. */
    public Path bucket(final String bucketName) throws IOException {
        final Path bucket = served.resolve(bucketName);
        if (!Files.isDirectory(bucket)) {
            throw new IOException("The bucket " + bucketName + " does not exist.");
        }
        return bucket;
    }

    /** Deletes the named objects; a key that is not there is passed over. */
    public void deleteObjects(final DeleteObjectsRequest request) throws IOException {
        final Path bucket = bucket(request.bucketName());
        for (final String name : request.objects()) {
            Files.deleteIfExists(bucket.resolve(name));
        }
    }

    /** Deletes the folder and everything below it. */
    public void deleteFolderRecursivelySpectraS3(final DeleteFolderRecursivelySpectraS3Request request) throws IOException {
        final Path folder = bucket(request.bucketName()).resolve(request.folder());
        if (!Files.isDirectory(folder)) {
            throw new IOException("The folder " + request.folder() + " does not exist in " + request.bucketName() + ".");
        }
        try (final Stream<Path> tree = Files.walk(folder)) {
            for (final Path path : tree.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(path);
            }
        }
    }

    /** Describes the bucket, with the id of its data policy (null when it has none). */
    public GetBucketSpectraS3Response getBucketSpectraS3(final GetBucketSpectraS3Request request) throws IOException {
        bucket(request.bucketName());
        final String versioning = dataPolicies().getProperty(request.bucketName());
        final UUID policyId = versioning == null ? null : policyId(VersioningLevel.valueOf(versioning.trim()));
        return new GetBucketSpectraS3Response(new Bucket(policyId));
    }

    /** Describes the data policy with the given id. */
    public GetDataPolicySpectraS3Response getDataPolicySpectraS3(final GetDataPolicySpectraS3Request request) throws IOException {
        for (final VersioningLevel level : VersioningLevel.values()) {
            if (policyId(level).equals(request.dataPolicyId())) {
                return new GetDataPolicySpectraS3Response(new DataPolicy(level));
            }
        }
        throw new IOException("The data policy " + request.dataPolicyId() + " does not exist.");
    }

    /** One data policy per versioning level, named after it. */
    private static UUID policyId(final VersioningLevel level) {
        return UUID.nameUUIDFromBytes(level.name().getBytes(StandardCharsets.UTF_8));
    }

    private Properties dataPolicies() throws IOException {
        final Properties policies = new Properties();
        final Path file = served.resolve(DATA_POLICIES);
        if (Files.exists(file)) {
            try (final InputStream inputStream = Files.newInputStream(file)) {
                policies.load(inputStream);
            }
        }
        return policies;
    }
}
