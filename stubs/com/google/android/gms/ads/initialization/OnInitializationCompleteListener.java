// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (stubs/: the real SDK is not here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
