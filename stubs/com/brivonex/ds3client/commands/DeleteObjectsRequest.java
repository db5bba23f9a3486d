// Stand-in for the DS3 client library: deletes the named objects of a bucket.
package com.brivonex.ds3client.commands;

import java.util.List;

/** The bucket and the keys to delete. */
public record DeleteObjectsRequest(String bucketName, List<String> objects) {
}
