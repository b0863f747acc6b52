/*
 * Builds the text prompt: an EditText holding the default text inside a dialog whose OK and cancel
 * listeners write the answer to Utils.mAlertText. Dismissing it another way, such as with the back
 * key, runs neither listener and keeps the old answer.
 */
package com.valnezo.troika;

import android.app.AlertDialog;
import android.widget.EditText;

class TextAlertRunnable implements Runnable{
    private final String defaultText;
    private final String alertTitle;
    private final String ok;
    private final String cancel;

    TextAlertRunnable(String defaultText, String alertTitle, String ok, String cancel) {
        this.defaultText = defaultText;
        this.alertTitle = alertTitle;
        this.ok = ok;
        this.cancel = cancel;
    }

    @Override
    public void run() {
        final EditText textView = new EditText(Utils.mContext);
        textView.setText(defaultText);

        // Selecting the whole default text means typing replaces it; defaultText must be non-null
        // because its length is read.
        textView.setSelectAllOnFocus(true);
        textView.setSelection(0, defaultText.length());

        new AlertDialog.Builder(Utils.mContext)
                .setTitle(alertTitle)
                .setPositiveButton(ok, new TextAlertOkListener(this, textView))
                .setNegativeButton(cancel, new TextAlertCancelListener(this))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(textView).show();
    }

}
