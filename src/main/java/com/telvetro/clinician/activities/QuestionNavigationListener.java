/*
 * Declares three callbacks an implementer receives: completion, a text message and dismissal.
 */
package com.telvetro.clinician.activities;

public interface QuestionNavigationListener
{
    void onComplete();

    void onMessage(String text);

    void onDismiss();
}
