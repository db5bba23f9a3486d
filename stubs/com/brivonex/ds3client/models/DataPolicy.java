// Stand-in for the DS3 client library: a data policy as the server describes it.
package com.brivonex.ds3client.models;

/** A data policy and its versioning. */
public record DataPolicy(VersioningLevel versioning) {
    public VersioningLevel getVersioning() {
        return versioning;
    }
}
