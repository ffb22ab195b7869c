/*
 * Extends a text preference so its dialog accepts only a pin of at least a minimum length and
 * cannot be closed by back or an outside touch. After the dialog is shown, the button click
 * handlers are replaced: the positive button validates before committing, and the negative button
 * also reports a cancel to an optional listener.
 */
package nextcode.iplayer2.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

import nextcode.iplayer2.R;

/**
 * {@link EditTextPreference} class used for creating a pin entry
 * for Child mode.
 */
public class PinEditTextPreference extends EditTextPreference {
    private DialogInterface.OnCancelListener cancelListener;

    public PinEditTextPreference(Context context) {
        super(context);
    }

    public PinEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String validatePin(String input) {
        // The minimum length comes from the edit text's tag, which must parse as an integer. For
        // example, tag 4 rejects 123 and accepts 1234.
        int min = Integer.parseInt(String.valueOf(getEditText().getTag()));
        String error = null;
        if (input.length() >= min) {
            error = null;
        } else {
            error = String.format(getContext().getString(R.string.pin_error_format), min);
        }
        return error;
    }

    private void onPositiveClicked(View view) {
        String error = validatePin(getEditText().getText().toString());
        if (error == null) {
            getEditText().setError(null);
            // Passing the positive button to onClick lets the preference treat the entry as
            // confirmed. The dialog is then closed by hand, because the replaced handler no longer
            // dismisses it.
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            getDialog().dismiss();
        } else {
            getEditText().setError(error);
        }
    }

    private void onNegativeClicked(View view) {
        onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
        if (cancelListener != null) {
            cancelListener.onCancel(getDialog());
        }
        getDialog().dismiss();
    }

    public void showPinDialog() {
        showDialog(new Bundle());
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        getEditText().setError(null);
        // Buttons exist only once the dialog is shown, so handlers are set after super.showDialog.
        // Replacing them keeps the dialog open on a rejected pin.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPositiveClicked(view);
            }
        });
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegativeClicked(view);
            }
        });
    }
}
