/*
 * Click handler for the OK button of the alert built by OkAlertRunnable; pressing it only
 * dismisses the dialog.
 */
package com.valnezo.troika;

import android.content.DialogInterface;

class OkDismissListener implements DialogInterface.OnClickListener {
    final OkAlertRunnable owner;

    OkDismissListener(OkAlertRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
