/*
 * Cancel-button handler for the text prompt: it stores an empty string as the answer, so
 * getTextAlertText cannot tell cancel from OK on empty text.
 */
package com.valnezo.troika;

import android.content.DialogInterface;

class TextAlertCancelListener implements DialogInterface.OnClickListener {
    final TextAlertRunnable owner;

    TextAlertCancelListener(TextAlertRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.mAlertText = "";

        dialog.dismiss();
    }
}
