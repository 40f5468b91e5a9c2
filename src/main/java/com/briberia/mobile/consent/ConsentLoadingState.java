package com.briberia.mobile.consent;

/**
 * Where ConsentManager stands with the consent information and its forms.
 */
public enum ConsentLoadingState {
    LOADING,
    READY,
    ERROR,
    SHOWING_FORM
}
