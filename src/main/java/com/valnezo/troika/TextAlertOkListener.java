/*
 * OK-button handler for the text prompt: it copies the edit field's current text into
 * Utils.mAlertText, where getTextAlertText reads it, and then closes the dialog.
 */
package com.valnezo.troika;

import android.content.DialogInterface;
import android.widget.EditText;

class TextAlertOkListener implements DialogInterface.OnClickListener {
    final TextAlertRunnable owner;
    private final EditText textView;

    TextAlertOkListener(TextAlertRunnable owner, EditText textView) {
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.mAlertText = textView.getText().toString();
        dialog.dismiss();
    }
}
