package com.telvetro.clinician.fragments;

/**
 * A step of the sign-in screen, as its host drives it: a message (onQueryChanged), busy (onClear),
 * the field left (onDismiss) and idle again (onApply).
 */
public interface LoginEntryFragment {
    void onQueryChanged(String text);


    void onClear();

    void onDismiss();

    void onApply();
}
