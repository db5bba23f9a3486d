// Stand-in for the DS3 client library: one listed object.
package com.brivonex.ds3client.models;

/** An object's key, size and whether it is the latest version. */
public class Contents {
    private final String key;
    private final long size;
    private final Boolean isLatest;

    public Contents(final String key, final long size, final Boolean isLatest) {
        this.key = key;
        this.size = size;
        this.isLatest = isLatest;
    }

    public String getKey() {
        return key;
    }

    public Long getSize() {
        return size;
    }

    public Boolean getIsLatest() {
        return isLatest;
    }
}
