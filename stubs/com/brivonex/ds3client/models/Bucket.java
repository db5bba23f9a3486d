// Stand-in for the DS3 client library: a bucket as the server describes it.
package com.brivonex.ds3client.models;

import java.util.UUID;

/** A bucket and the data policy it uses (null when none). */
public record Bucket(UUID dataPolicyId) {
    public UUID getDataPolicyId() {
        return dataPolicyId;
    }
}
