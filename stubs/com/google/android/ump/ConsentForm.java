// Stand-in for the User Messaging Platform's ConsentForm (stubs/: the real UMP SDK and its forms are not here).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
