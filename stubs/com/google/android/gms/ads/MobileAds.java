// Stand-in for the Google Mobile Ads SDK's MobileAds (stubs/: the real SDK and its ad servers are not here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static InitializationStatus status;

    private MobileAds() {
    }

    // No mediation adapters here: the status has an empty adapter map. The listener hears it on the main looper.
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final InitializationStatus s = Collections::emptyMap;
        status = s;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(s);
            }
        });
    }

    // Null until initialize is called.
    public static InitializationStatus getInitializationStatus() {
        return status;
    }
}
