// Stand-in for the Google Mobile Ads SDK's AdRequest (stubs/: the real SDK and its ad servers are not here).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
