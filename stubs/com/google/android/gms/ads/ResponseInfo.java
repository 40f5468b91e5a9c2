// Stand-in for the Google Mobile Ads SDK's ResponseInfo (stubs/: the real SDK and its ad servers are not here).
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();

    public String getResponseId() {
        return responseId;
    }

    // No mediation here, so no adapter served the ad.
    public String getMediationAdapterClassName() {
        return null;
    }
}
