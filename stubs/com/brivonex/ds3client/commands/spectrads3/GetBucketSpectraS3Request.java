// Stand-in for the DS3 client library: asks for a bucket's description.
package com.brivonex.ds3client.commands.spectrads3;

/** The bucket to describe. */
public record GetBucketSpectraS3Request(String bucketName) {
}
