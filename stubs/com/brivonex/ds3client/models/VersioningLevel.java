// Stand-in for the DS3 client library: how many versions a data policy keeps.
package com.brivonex.ds3client.models;

/** Versioning of a data policy. */
public enum VersioningLevel {
    KEEP_LATEST,
    KEEP_MULTIPLE_VERSIONS
}
