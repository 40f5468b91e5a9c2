// Stand-in for the Google Mobile Ads SDK's OnPaidEventListener (stubs/: the real SDK is not here).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
