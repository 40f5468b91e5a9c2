// Stand-in for the Google Mobile Ads SDK's InitializationStatus (stubs/: the real SDK is not here).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
