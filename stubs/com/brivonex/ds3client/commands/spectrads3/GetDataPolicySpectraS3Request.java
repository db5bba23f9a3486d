// Stand-in for the DS3 client library: asks for a data policy's description.
package com.brivonex.ds3client.commands.spectrads3;

import java.util.UUID;

/** The data policy to describe. */
public record GetDataPolicySpectraS3Request(UUID dataPolicyId) {
}
