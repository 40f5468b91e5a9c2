// Stand-in for the User Messaging Platform's ConsentInformation (stubs/: the real UMP SDK and its servers are not here).
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private int consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus requirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    private boolean canRequestAds;

    ConsentInformation() {
    }

    // The update always succeeds (on the main looper): consent not required, ads may be requested.
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // The request parameters are ignored and nothing is fetched, unlike the real SDK, which
        // asks its server and may report failure.
        new Handler(Looper.getMainLooper()).post(() -> {
            consentStatus = ConsentStatus.NOT_REQUIRED;
            requirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            canRequestAds = true;
            if (successListener != null) {
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return requirementStatus;
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
