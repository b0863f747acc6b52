/*
 * Shows a single-choice list dialog built from a semicolon-separated string, with the entry equal
 * to the current value already checked.
 */
package com.valnezo.troika;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

class SelectionBoxRunnable implements Runnable{
    private final String semicolonSeparatedValues;
    private final String currentValue;

    SelectionBoxRunnable(String semicolonSeparatedValues, String currentValue) {
        this.semicolonSeparatedValues = semicolonSeparatedValues;
        this.currentValue = currentValue;
    }

    @Override
    public void run() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(Utils.mContext);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Utils.mContext, android.R.layout.select_dialog_singlechoice);
        int selectedItem = 0;

        // split drops trailing empty entries, so "a;b;" yields two items.
        final String[] values = semicolonSeparatedValues.split(";");

        for (int i = 0; i < values.length; i++){
            arrayAdapter.add(values[i]);

            // currentValue must be non-null; no match leaves item 0 checked, and with duplicates
            // the last match wins, so "Mid" in Low;Mid;High checks index 1.
            if (currentValue.equals(values[i]))
                selectedItem = i;
        }

        builderSingle.setSingleChoiceItems(arrayAdapter, selectedItem, new SelectionItemClickListener(this, values));

        builderSingle.show();
    }

}
