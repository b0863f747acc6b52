package com.valnezo.troika;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Copies the edited text into Utils.mAlertText before dismissing, so pollers see the value once
 * the dialog closes.
 */
class TextAlertOkListener implements DialogInterface.OnClickListener {
    final TextAlertRunnable owner;
    private final EditText textView;

    TextAlertOkListener(TextAlertRunnable o, EditText text) {
        owner = o;
        textView = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.mAlertText = textView.getText().toString();
        dialog.dismiss();
    }
}
