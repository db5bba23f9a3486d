// Stand-in for the DS3 client library: deletes a folder and everything below it.
package com.brivonex.ds3client.commands.spectrads3;

/** The bucket and the folder to delete. */
public record DeleteFolderRecursivelySpectraS3Request(String bucketName, String folder) {
}
