/*
 * Value object holding one snapshot of consent status and the IAB TCF preference values.
 * ConsentManager.getConsentState builds it, and toJsonString renders it as JSON. The four status
 * fields are fixed at construction; only the iabTcfStrings map changes, through addIabTdfString.
 */
package com.briberia.mobile.consent;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.ump.ConsentInformation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentState {
    public final ConsentLoadingState loadingState;
    public final ConsentInformation.PrivacyOptionsRequirementStatus requirementStatus;
    public final int status;
    public final boolean canRequestAds;
    /**
     * Keyed by the IABTCF_ constants below. As ConsentManager fills it, values are already
     * strings, with "-1" or "" standing for a missing preference. The map itself is public and
     * mutable.
     */
    public final Map<String, String> iabTcfStrings;

    /**
     * Each constant equals its own name. It serves both as the SharedPreferences key that
     * ConsentManager reads and as the JSON key that toJsonString writes.
     */
    public static final String IABTCF_CmpSdkID = "IABTCF_CmpSdkID";
    public static final String IABTCF_CmpSdkVersion = "IABTCF_CmpSdkVersion";
    public static final String IABTCF_PolicyVersion = "IABTCF_PolicyVersion";
    public static final String IABTCF_PurposeOneTreatment = "IABTCF_PurposeOneTreatment";
    public static final String IABTCF_TCString = "IABTCF_TCString";
    public static final String IABTCF_gdprApplies = "IABTCF_gdprApplies";
    public static final String IABTCF_PublisherCC = "IABTCF_PublisherCC";
    public static final String IABTCF_VendorConsents = "IABTCF_VendorConsents";
    public static final String IABTCF_VendorLegitimateInterests = "IABTCF_VendorLegitimateInterests";
    public static final String IABTCF_PurposeConsents = "IABTCF_PurposeConsents";
    public static final String IABTCF_PurposeLegitimateInterests = "IABTCF_PurposeLegitimateInterests";
    public static final String IABTCF_SpecialFeaturesOptIns = "IABTCF_SpecialFeaturesOptIns";
    public static final String IABTCF_PublisherConsent = "IABTCF_PublisherConsent";
    public static final String IABTCF_PublisherLegitimateInterests = "IABTCF_PublisherLegitimateInterests";
    public static final String IABTCF_PublisherCustomPurposesConsents = "IABTCF_PublisherCustomPurposesConsents";
    public static final String IABTCF_PublisherCustomPurposesLegitimateInterests = "IABTCF_PublisherCustomPurposesLegitimateInterests";

    public ConsentState(ConsentLoadingState loadingState,
                        ConsentInformation.PrivacyOptionsRequirementStatus requirementStatus,
                        int status,
                        boolean canRequestAds) {
        this.loadingState = loadingState;
        this.requirementStatus = requirementStatus;
        this.status = status;
        this.canRequestAds = canRequestAds;
        this.iabTcfStrings = new HashMap<>();
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addIabTdfString(String key, String value) {
        this.iabTcfStrings.put(key, value);
    }

    @NonNull
    @Override
    public String toString() {
        return toJsonString(true);
    }

    /**
     * Enum fields enter the JSON through JSONObject's string conversion of the object, and pretty
     * output indents by four spaces. Any JSONException is logged and yields "{}", so callers,
     * toString included, always get a string.
     */
    public String toJsonString(boolean pretty) {
        try {
            JSONObject consentStateJson = new JSONObject();
            consentStateJson.put("loadingState", this.loadingState);
            consentStateJson.put("requirementStatus", this.requirementStatus);
            consentStateJson.put("status", this.status);
            consentStateJson.put("canRequestAds", this.canRequestAds);
            JSONObject iabTcfStringsJson = new JSONObject();
            // Copies the entries into a nested iabTcfStrings object, in the map's iteration order,
            // which is not fixed for a HashMap.
            for (Map.Entry<String, String> tcfString: this.iabTcfStrings.entrySet()) {
                iabTcfStringsJson.put(tcfString.getKey(), tcfString.getValue());
            }
            consentStateJson.put("iabTcfStrings", iabTcfStringsJson);
            return pretty ? consentStateJson.toString(4) :consentStateJson.toString();
        } catch (JSONException e) {
            Log.w("briberia", "Error printing ConsentState to json", e);
            return "{}";
        }
    }

}
