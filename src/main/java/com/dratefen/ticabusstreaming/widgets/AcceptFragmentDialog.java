/*
 * Shows a two-button confirmation dialog and reports the user's choice to one optional
 * AcceptDialogInterface listener. The title, message and button labels are set through setters,
 * and onCreateDialog reads them once to build an AlertDialog, so values set after the dialog is
 * created do not change it. Both buttons share one click listener, which dismisses the dialog and
 * then calls accept or cancel. A back key or outside touch reaches the listener's cancel method
 * through onCancel. With no listener set, every choice only closes the dialog.
 */
package com.dratefen.ticabusstreaming.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dratefen.ticabusstreaming.R;

public class AcceptFragmentDialog extends DialogFragment {

    private String mDialogText;
    private String mDialogTitle;
    private String mRightButtonTitle;
    private String mLeftButtonTitle;

    /**
     * onDialogAccept answers the right (positive) button, while onDialogCancel answers both the
     * left (negative) button and any cancel of the dialog.
     */
    public interface AcceptDialogInterface{
        void onDialogAccept();
        void onDialogCancel();
    }

    AcceptDialogInterface mListener;

    public void setButtonListener(AcceptDialogInterface acceptDialog){
        this.mListener = acceptDialog;
    }

    public void setDialogText(String dialogText){
        this.mDialogText = dialogText;
    }

    public void setDialogTitle(String dialogTitle){
        this.mDialogTitle = dialogTitle;
    }

    public void setRightButtonTitle(String rightButtonTitle){
        this.mRightButtonTitle=rightButtonTitle;
    }

    public void setLeftButtonTitle(String leftButtonTitle){
        this.mLeftButtonTitle = leftButtonTitle;
    }


    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before the callback runs. A which value other than positive
            // or negative closes the dialog without calling the listener.
            dismiss();
            if(mListener != null) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        mListener.onDialogAccept();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        mListener.onDialogCancel();
                        break;
                }
            }

        }
    };

    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if(mListener != null) mListener.onDialogCancel();
        }
    };

    // The fragment puts itself on the dialog as its cancel listener, so a back key or an outside
    // touch arrives here.
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mOnCancelListener.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null or empty right title falls back to R.string.dialog_accept_text, so passing ""
        // still shows the resource text. The left title falls back to the cancel resource in the
        // same way.
        String rightButtonTitle = TextUtils.isEmpty(mRightButtonTitle) ?
                getString(R.string.dialog_accept_text) : mRightButtonTitle;

        String leftButtonTitle = TextUtils.isEmpty(mLeftButtonTitle) ?
                getString(R.string.dialog_cancel_text) : mLeftButtonTitle;

        // setCancelable(true) lets a back key or outside touch close the dialog through the cancel
        // path rather than a button click.
        builder.setMessage(mDialogText)
                .setCancelable(true)
                .setPositiveButton(rightButtonTitle, mOnClickListener)
                .setNegativeButton(leftButtonTitle, mOnClickListener)
                .setOnCancelListener(mOnCancelListener)
                .setTitle(mDialogTitle);
        return builder.create();
    }
}
