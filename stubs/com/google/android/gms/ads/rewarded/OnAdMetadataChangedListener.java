// Stand-in for the Google Mobile Ads SDK's OnAdMetadataChangedListener (stubs/: the real SDK is not here).
package com.google.android.gms.ads.rewarded;

public interface OnAdMetadataChangedListener {
    void onAdMetadataChanged();
}
