/*
 * Drives the User Messaging Platform consent flow for one Activity and tracks progress in
 * loadingState. The constructor starts a consent info update at once. Form requests made before
 * the update finishes, or while another form is up, are queued in taskQueue and run one at a time.
 * The update callback starts the first queued task, and each form's dismissal callback starts the
 * next. getConsentState packs the current status and the stored IAB TCF values into a ConsentState
 * snapshot.
 */
package com.briberia.mobile.consent;

import static com.briberia.mobile.consent.ConsentState.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.briberia.mobile.Prefs;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayDeque;
import java.util.Queue;

public class ConsentManager {

    private final Activity activity;
    private final ConsentInformation consentInformation;
    /**
     * FIFO of pending form requests. showConsentForm and showConsentFormIfRequired add entries,
     * and only runNextTask removes them.
     */
    private final Queue<Runnable>  taskQueue = new ArrayDeque<>();
    /**
     * Lifecycle: LOADING until the update finishes, then READY or ERROR. It is SHOWING_FORM while
     * a form is up and returns to READY or ERROR, as before the form, on dismissal.
     */
    private ConsentLoadingState loadingState;

    /**
     * Either listener may be null. The update starts here, so loadingState is already LOADING when
     * the constructor returns.
     */
    public ConsentManager(Activity activity,  ConsentInformation.OnConsentInfoUpdateSuccessListener successListener,
                          ConsentInformation.OnConsentInfoUpdateFailureListener failureListener) {
        this.activity = activity;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        updateConsent(successListener, failureListener);
    }

    public ConsentInformation.PrivacyOptionsRequirementStatus getConsentRequirementStatus() {
        return consentInformation.getPrivacyOptionsRequirementStatus();
    }

    public int getConsentStatus() {
        return consentInformation.getConsentStatus();
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * Builds a fresh snapshot on each call. The TCF values are read from the preferences file
     * named after the package plus "_preferences", and numbers are turned into strings. A missing
     * numeric key becomes "-1" and a missing string key becomes "", so with no stored gdprApplies
     * the map holds "-1".
     */
    public ConsentState getConsentState() {
        ConsentState consentState = new ConsentState(loadingState, getConsentRequirementStatus(), getConsentStatus(), canRequestAds());
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(activity.getApplicationContext().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        consentState.addIabTdfString(IABTCF_CmpSdkID, String.valueOf(sharedPreferences.getInt(IABTCF_CmpSdkID, -1)));
        consentState.addIabTdfString(IABTCF_CmpSdkVersion, String.valueOf(sharedPreferences.getInt(IABTCF_CmpSdkVersion, -1)));
        consentState.addIabTdfString(IABTCF_PolicyVersion, String.valueOf(sharedPreferences.getInt(IABTCF_PolicyVersion, -1)));
        consentState.addIabTdfString(IABTCF_gdprApplies, String.valueOf(sharedPreferences.getInt(IABTCF_gdprApplies, -1)));
        consentState.addIabTdfString(IABTCF_PublisherCC, sharedPreferences.getString(IABTCF_PublisherCC, ""));
        consentState.addIabTdfString(IABTCF_PurposeOneTreatment, String.valueOf(sharedPreferences.getInt(IABTCF_PurposeOneTreatment, -1)));
        consentState.addIabTdfString(IABTCF_TCString, sharedPreferences.getString(IABTCF_TCString, ""));
        consentState.addIabTdfString(IABTCF_VendorConsents, sharedPreferences.getString(IABTCF_VendorConsents, ""));
        consentState.addIabTdfString(IABTCF_VendorLegitimateInterests, sharedPreferences.getString(IABTCF_VendorLegitimateInterests, ""));
        consentState.addIabTdfString(IABTCF_PurposeConsents, sharedPreferences.getString(IABTCF_PurposeConsents, ""));
        consentState.addIabTdfString(IABTCF_PurposeLegitimateInterests, sharedPreferences.getString(IABTCF_PurposeLegitimateInterests, ""));
        consentState.addIabTdfString(IABTCF_SpecialFeaturesOptIns, sharedPreferences.getString(IABTCF_SpecialFeaturesOptIns, ""));
        consentState.addIabTdfString(IABTCF_PublisherConsent, sharedPreferences.getString(IABTCF_PublisherConsent, ""));
        consentState.addIabTdfString(IABTCF_PublisherLegitimateInterests, sharedPreferences.getString(IABTCF_PublisherLegitimateInterests, ""));
        consentState.addIabTdfString(IABTCF_PublisherCustomPurposesConsents, sharedPreferences.getString(IABTCF_PublisherCustomPurposesConsents, ""));
        consentState.addIabTdfString(IABTCF_PublisherCustomPurposesLegitimateInterests, sharedPreferences.getString(IABTCF_PublisherCustomPurposesLegitimateInterests, ""));

        return consentState;
    }

    /**
     * Runs at most one queued task. The chain continues because every form wraps its listener to
     * call this again on dismissal.
     */
    private void runNextTask() {
        Runnable task = taskQueue.poll();
        if (task != null) {
            task.run();
        }
    }

    /**
     * Uses default request parameters. Each outcome sets loadingState, calls the optional
     * listener, then runs the first queued task. On failure the message is also stored through
     * Prefs, and a queued form still runs while the state reads ERROR.
     */
    private void updateConsent(ConsentInformation.OnConsentInfoUpdateSuccessListener successListener,
                               ConsentInformation.OnConsentInfoUpdateFailureListener failureListener) {
        Log.d("briberia", "Updating consent");
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        loadingState = ConsentLoadingState.LOADING;
        final long start = System.currentTimeMillis();
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    Log.d("briberia", "Consent updated in " + (System.currentTimeMillis() - start) + "ms");
                    loadingState = ConsentLoadingState.READY;
                    //If there is a listener, invoke it
                    if (successListener != null) {
                        successListener.onConsentInfoUpdateSuccess();
                    }
                    runNextTask();
                },
                (error) -> {
                    String errorMsg = String.format("Error updating consent, code %s, error: %s", error.getErrorCode(), error.getMessage());
                    Log.w("briberia", errorMsg);
                    Prefs.getInstance(activity).addLog(2, errorMsg);
                    loadingState = ConsentLoadingState.ERROR;
                    //If there is a listener, invoke it
                    if (failureListener != null) {
                        failureListener.onConsentInfoUpdateFailure(error);
                    }
                    runNextTask();
                });
    }

    /**
     * Dispatches by state. READY shows the privacy options form now. ERROR answers at once with a
     * FormError of code -1000 and shows nothing. LOADING or SHOWING_FORM queues the request behind
     * earlier ones. The listener must be non-null unless the request is queued; there a null
     * listener is skipped.
     */
    public void showConsentForm(ConsentForm.OnConsentFormDismissedListener listener) {
        if (ConsentLoadingState.READY.equals(loadingState)) {
            //Consent providers ready, invoke the show method
            showConsentFormImpl((formError) -> {
                listener.onConsentFormDismissed(formError);
                runNextTask();
            });
        }
        else if (ConsentLoadingState.ERROR.equals(loadingState)) {
            //Consent providers were not loaded successfully, just send a form error
            listener.onConsentFormDismissed(new FormError(-1000, "Error invoking showConsentForm, consent manager in ERROR state"));
        }
        else {
            //Consent providers not ready yet, create a listener wrapper and queue a task
            ConsentForm.OnConsentFormDismissedListener nextListener = (formError) -> {
                if (listener != null) {
                    listener.onConsentFormDismissed(formError);
                }
                runNextTask();
            };
            // Showing is deferred. runNextTask later calls showConsentFormImpl, whose dismissal
            // runs this wrapper and so the next task.
            taskQueue.offer(() -> showConsentFormImpl(nextListener));
        }
    }

    /**
     * Same dispatch as showConsentForm, but the action is loadAndShowConsentFormIfRequired.
     * Example: the constructor sets LOADING, and the app calls this method and then
     * showConsentForm, so both are queued. When the update succeeds the state becomes READY and
     * this request runs, moving the state to SHOWING_FORM. On dismissal the state returns to
     * READY, this listener runs, and runNextTask shows the privacy options form.
     */
    public void showConsentFormIfRequired(ConsentForm.OnConsentFormDismissedListener listener) {
        if (ConsentLoadingState.READY.equals(loadingState)) {
            //Consent providers ready, invoke the show method
            showConsentFormIfRequiredImpl((formError) -> {
                listener.onConsentFormDismissed(formError);
                runNextTask();
            });
        }
        else if (ConsentLoadingState.ERROR.equals(loadingState)) {
            //Consent providers were not loaded successfully, just send a form error
            listener.onConsentFormDismissed(new FormError(-1000, "Error invoking showConsentFormIfRequired, consent manager in ERROR state"));
        }
        else {
            //Consent providers not ready yet, create a listener wrapper and queue a task
            ConsentForm.OnConsentFormDismissedListener nextListener = (formError) -> {
                if (listener != null) {
                    listener.onConsentFormDismissed(formError);
                }
                runNextTask();
            };
            taskQueue.offer(() -> showConsentFormIfRequiredImpl(nextListener));
        }
    }

    /**
     * The state stays SHOWING_FORM while the form is up, so requests made meanwhile are queued
     * instead of shown on top of it.
     */
    private void showConsentFormImpl(ConsentForm.OnConsentFormDismissedListener listener) {
        Log.d("briberia", "Showing consent form");
        final long start = System.currentTimeMillis();
        final ConsentLoadingState stateBefore = loadingState;
        loadingState = ConsentLoadingState.SHOWING_FORM;
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                (formError) -> {
                    // A null error means the form was shown and closed. An error is logged and
                    // stored through Prefs. In both cases the state is restored and the listener
                    // runs.
                    if (formError == null) {
                        Log.d("briberia", "Consent form shown and dismissed in " + (System.currentTimeMillis() - start) + "ms");

                    } else {
                        String errorMsg = String.format("Error showing consent form, code %s, error: %s", formError.getErrorCode(), formError.getMessage());
                        Log.w("briberia", errorMsg);
                        Prefs.getInstance(activity).addLog(2, errorMsg);
                    }
                    // Set back to READY (or ERROR after a failed update) before the listener runs,
                    // so a form requested from inside the listener is not queued.
                    loadingState = stateBefore;
                    listener.onConsentFormDismissed(formError);
                }
        );
    }

    /**
     * Handles state the same way as showConsentFormImpl, but the library decides whether a form is
     * needed. The dismissal callback still restores the state and continues the queue.
     */
    private void showConsentFormIfRequiredImpl(ConsentForm.OnConsentFormDismissedListener listener) {
        Log.d("briberia", "Showing consent form if required");
        final long start = System.currentTimeMillis();
        final ConsentLoadingState stateBefore = loadingState;
        loadingState = ConsentLoadingState.SHOWING_FORM;
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                (formError) -> {
                    if(formError == null) {
                        Log.d("briberia", "Consent form shown if required and dismissed in " + (System.currentTimeMillis() - start) + "ms");
                    }
                    else {
                        String errorMsg = String.format("Error showing consent form if required, code %s, error: %s", formError.getErrorCode(), formError.getMessage());
                        Log.w("briberia", errorMsg);
                        Prefs.getInstance(activity).addLog(2, errorMsg);
                    }
                    // Set back to READY (or ERROR after a failed update) before the listener runs,
                    // whether or not the form reported an error.
                    loadingState = stateBefore;
                    listener.onConsentFormDismissed(formError);
                }
        );
    }
}
