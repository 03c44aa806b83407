package com.telvetro.clinician.fragments;

/**
 * Callbacks from a filter UI to its host for query edits, clearing, dismissing and applying.
 */
public interface LoginEntryFragment {
    void onQueryChanged(String text);


    void onClear();

    void onDismiss();

    void onApply();
}
