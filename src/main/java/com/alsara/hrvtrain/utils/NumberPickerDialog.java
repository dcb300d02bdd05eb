/*
 * Wraps a NumberPicker in an AlertDialog built from the constructor's range, start value and
 * title. The caller sets a listener before the dialog is used, and the positive button reports
 * through it. The picker's tag lets one listener serve several dialogs by telling them apart,
 * while cancelling just closes the dialog without a call.
 */
package com.alsara.hrvtrain.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a number between min and max. On "Aceptar" the listener's onValueChange gets a picker
 * tagged with this dialog's tag, the starting value and the chosen one.
 */
public class NumberPickerDialog extends DialogFragment {

    private final int min;
    private final int max;
    private final int value;
    private final String tag;
    private final String title;
    private NumberPicker.OnValueChangeListener valueChangeListener;

    public NumberPickerDialog(int min, int max, int value, String tag, String title) {
        this.min = min;
        this.max = max;
        this.value = value;
        this.tag = tag;
        this.title = title;
    }

    public void setValueChangeListener(NumberPicker.OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        // Set after the range, so the start value is checked against the final min and max.
        numberPicker.setValue(value);
        numberPicker.setTag(tag);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(numberPicker)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The old value passed is the constructor's start value, not any value the
                        // user scrolled through.
                        valueChangeListener.onValueChange(numberPicker, value, numberPicker.getValue());
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
    }
}
