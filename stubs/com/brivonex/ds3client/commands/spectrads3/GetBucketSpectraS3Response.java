// Stand-in for the DS3 client library: the answer to GetBucketSpectraS3Request.
package com.brivonex.ds3client.commands.spectrads3;

import com.brivonex.ds3client.models.Bucket;

/** The described bucket. */
public record GetBucketSpectraS3Response(Bucket bucket) {
    public Bucket getBucketResult() {
        return bucket;
    }
}
