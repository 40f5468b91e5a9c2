// Stand-in for the Google Mobile Ads SDK's AdapterStatus (stubs/: the real SDK and its adapters are not here).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    State getInitializationState();

    String getDescription();

    int getLatency();

    enum State {
        NOT_READY,
        READY
    }
}
