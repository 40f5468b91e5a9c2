// Stand-in for the User Messaging Platform's UserMessagingPlatform (stubs/: the real UMP SDK and its forms are not here).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;
    private static Context consentApp;

    private UserMessagingPlatform() {
    }

    // One ConsentInformation per application (a new application, e.g. in the next test, starts afresh).
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (consentInformation == null || consentApp != app) {
            consentInformation = new ConsentInformation();
            consentApp = app;
        }
        return consentInformation;
    }

    // No form to show here: the listener hears a dismissal with no error, on the main looper.
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        dismiss(listener);
    }

    // Consent is never required here, so no form shows: dismissed with no error, on the main looper.
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        dismiss(listener);
    }

    private static void dismiss(ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onConsentFormDismissed(null);
            }
        });
    }
}
