package com.telvetro.clinician.activities

import android.content.DialogInterface

/**
 * Dismisses the dialog it is attached to when clicked.
 */
internal class DismissClickListener() : DialogInterface.OnClickListener {

    /**
     * Stateless, so the shared instance can serve any number of dialogs.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {

        val instance = DismissClickListener()
    }
}
