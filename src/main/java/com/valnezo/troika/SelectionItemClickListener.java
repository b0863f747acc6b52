/*
 * Handles a tap in the selection dialog by passing the string at the tapped index to native code
 * and then closing the dialog; the index matches because the adapter was filled from this array in
 * order.
 */
package com.valnezo.troika;

import android.content.DialogInterface;

class SelectionItemClickListener implements DialogInterface.OnClickListener {
    final SelectionBoxRunnable owner;
    private final String[] values;

    SelectionItemClickListener(SelectionBoxRunnable owner, String[] values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.injectSelectionBoxValue(values[which]);

        dialog.cancel();
    }
}
