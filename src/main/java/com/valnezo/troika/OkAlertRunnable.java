/*
 * Shows a modal alert with the given message, an OK button and the system alert icon; it must run
 * on the UI thread, as showOkAlert arranges.
 */
package com.valnezo.troika;

import android.app.AlertDialog;

class OkAlertRunnable implements Runnable{
    private final String alertText;

    OkAlertRunnable(String alertText) {
        this.alertText = alertText;
    }

    @Override
    public void run() {

        new AlertDialog.Builder(Utils.mContext)
                .setMessage(alertText)
                .setPositiveButton(android.R.string.ok, new OkDismissListener(this))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
