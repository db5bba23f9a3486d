// Stand-in for the DS3 client library: the answer to GetDataPolicySpectraS3Request.
package com.brivonex.ds3client.commands.spectrads3;

import com.brivonex.ds3client.models.DataPolicy;

/** The described data policy. */
public record GetDataPolicySpectraS3Response(DataPolicy dataPolicy) {
    public DataPolicy getDataPolicyResult() {
        return dataPolicy;
    }
}
