/*
 * Keeps a text input's header label, background drawable and helper/error line consistent across
 * three visual states: normal (updateState), editing (showEditing) and error (showError,
 * validate). The constructor sets the header text, hides the helper/error view when no resource
 * could ever fill it, and applies the normal state. Each state method repaints the header,
 * background and text colours itself, so callers change state just by calling another method.
 * Backgrounds are loaded through the open getDrawable.
 */
package com.telvetro.core.views

import com.telvetro.clinician.R

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Drives the header label, background and helper/error text of a single form input.
 */
open class FormField (private val _inputHeader: TextView,
                 private val _inputEditText: EditText,
                 private val _inputErrorOrHelper: TextView,
                 private val _context: Context,
                 private val _headerRes: Int,
                 private val _helperRes: Int,
                 private val _errorRes: Int,
                 private val _emptyErrorRes: Int
) {

    private fun hasErrorResource(): Boolean {
        return _errorRes != NO_RESOURCE
    }

    private fun hasHelperResource(): Boolean {
        return _helperRes != NO_RESOURCE
    }

    init {
        _inputHeader.setText(_headerRes)
        // The helper/error view is hidden only when neither a helper nor an error resource
        // (for any or for empty input) exists; showError shows it again.
        if (!hasErrorResource() && !hasHelperResource() && _emptyErrorRes == NO_RESOURCE)
            _inputErrorOrHelper.visibility = View.GONE

        updateState()
    }

    private fun showLabel() {
        _inputHeader.visibility = View.VISIBLE
        _inputEditText.hint = null
    }

    /**
     * With empty input the header is hidden as INVISIBLE, which keeps its layout space, and its
     * text moves into the EditText hint; showLabel reverses this by clearing the hint.
     */
    private fun hideLabel() {
        _inputHeader.visibility = View.INVISIBLE
        _inputEditText.setHint(_headerRes)
    }

    fun showError(message: String) {
        showLabel()
        _inputHeader.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark54))
        _inputEditText.background = getDrawable(_context, R.drawable.mb_edit_bg_error)
        _inputEditText.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark87))
        _inputErrorOrHelper.setTextColor(ContextCompat.getColor(_context, R.color.colorTextRed))
        _inputErrorOrHelper.text = message
        _inputErrorOrHelper.visibility = View.VISIBLE
    }

    /**
     * Open so a subclass can replace how backgrounds are loaded; every state method loads its
     * background through it.
     */
    open fun getDrawable(context: Context, resourceID: Int ) : Drawable? {
        return ContextCompat.getDrawable(context, resourceID)
    }

    fun showEditing() {
        showLabel()
        _inputHeader.setTextColor(ContextCompat.getColor(_context, R.color.colorTextBlue))
        _inputEditText.background = getDrawable(_context, R.drawable.mb_edit_bg_edit)
        _inputEditText.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark87))
        if (hasHelperResource()) {
            _inputErrorOrHelper.text = _context.getString(_helperRes)
            _inputErrorOrHelper.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark54))
        } else
            _inputErrorOrHelper.text = ""
        // Calling showEditing therefore also moves input focus to this field.
        _inputEditText.requestFocus()
    }

    fun updateState() {
        // The label is shown only when the input holds at least one character; in both cases the
        // background resets to normal, and the helper text (or an empty string) replaces any error
        // message.
        if (_inputEditText.getText() == null || _inputEditText.getText().length <= 0) {
            hideLabel()
        } else {
            showLabel()
            _inputHeader.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark54))
            _inputEditText.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark87))
        }
        _inputEditText.background = getDrawable(_context, R.drawable.mb_edit_bg_normal)
        if (hasHelperResource()) {
            _inputErrorOrHelper.text = _context.getString(_helperRes)
            _inputErrorOrHelper.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark54))
        } else
            _inputErrorOrHelper.text = ""
    }

    /**
     * Shows the field in its error state, using the empty-input error text when nothing was entered.
     */
    fun validate() {
        // Empty input keeps the label hidden and uses the empty-input error text, while non-empty
        // input shows the label and uses the general error text. When the matching resource is
        // NO_RESOURCE, the helper/error line keeps its previous text and is only recoloured red.
        // Unlike showError, this does not change the line's visibility.
        if (_inputEditText.getText() == null || _inputEditText.getText().length <= 0) {
            hideLabel()
            if (_emptyErrorRes != NO_RESOURCE)
                _inputErrorOrHelper.text = _context.getResources().getString(_emptyErrorRes)
            _inputEditText.background = getDrawable(_context, R.drawable.mb_edit_bg_error)
            _inputEditText.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark87))
            _inputErrorOrHelper.setTextColor(ContextCompat.getColor(_context, R.color.colorTextRed))
        } else {
            showLabel()
            _inputHeader.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark54))
            if (_errorRes != NO_RESOURCE)
                _inputErrorOrHelper.text = _context.getResources().getString(_errorRes)
            _inputEditText.background = getDrawable(_context, R.drawable.mb_edit_bg_error)
            _inputEditText.setTextColor(ContextCompat.getColor(_context, R.color.colorTextDark87))
            _inputErrorOrHelper.setTextColor(ContextCompat.getColor(_context, R.color.colorTextRed))
        }
    }

    /**
     * Constructor value that marks a helper, error or empty-error resource as absent.
     */
    companion object {
        val NO_RESOURCE = 0
    }

}
