// Stand-in for the DS3 client library's helpers: lists the files of a served bucket folder.
package com.brivonex.ds3client.helpers;

import com.brivonex.ds3client.Ds3Client;
import com.brivonex.ds3client.models.Contents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Higher-level calls on a client. */
public final class Ds3ClientHelpers {
    private final Ds3Client client;

    private Ds3ClientHelpers(final Ds3Client client) {
        this.client = client;
    }

    /** Helpers that use the client. */
    public static Ds3ClientHelpers wrap(final Ds3Client client) {
        return new Ds3ClientHelpers(client);
    }

    /** Every object in the bucket, in key order. */
    public Iterable<Contents> listObjects(final String bucketName) throws IOException {
        return listObjects(bucketName, "");
    }

    /** Every object in the bucket whose key starts with the prefix, in key order. */
    public Iterable<Contents> listObjects(final String bucketName, final String prefix) throws IOException {
        final Path bucket = client.bucket(bucketName);
        try (final Stream<Path> tree = Files.walk(bucket)) {
            final List<Contents> objects = new ArrayList<>();
            for (final Path file : tree.filter(Files::isRegularFile).collect(Collectors.toList())) {
                final String key = bucket.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                if (key.startsWith(prefix)) {
                    objects.add(new Contents(key, Files.size(file), true));
                }
            }
            objects.sort(Comparator.comparing(Contents::getKey));
            return objects;
        }
    }
}
