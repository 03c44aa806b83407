package com.telvetro.clinician.fragments;

/**
 * A step of the sign-in screen, as its host drives it: a message (showMessage), busy (showProgress),
 * the field left (onFieldLeft) and idle again (hideProgress).
 */
public interface LoginEntryFragment {
    void showMessage(String text);


    void showProgress();

    void onFieldLeft();

    void hideProgress();
}
