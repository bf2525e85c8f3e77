/*
 * Asks how many minutes, 1 to 60, to extend the SOS timer by and hands them to the hosting
 * activity, which must implement ExtendTimerDialogListener.
 */
package com.quatavik.callmy.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ExtendTimerDialogFragment extends DialogFragment {

    public interface ExtendTimerDialogListener {
        void onDialogPositiveClick(int minutes);
    }

    private ExtendTimerDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here, when the dialog is shown.
        mListener = (ExtendTimerDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(requireContext());
        picker.setMinValue(1);
        picker.setMaxValue(60);

        return new AlertDialog.Builder(requireContext())
                .setTitle("Extend Timer")
                .setMessage("Minutes to add to the timer")
                .setView(picker)
                .setPositiveButton("Extend", (dialog, which) -> mListener.onDialogPositiveClick(picker.getValue()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
