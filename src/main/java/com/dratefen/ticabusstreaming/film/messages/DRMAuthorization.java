/*
 * Shows a non-cancelable message dialog whose single button leads to WifiActivity. If
 * setInitialized(true) was called, the button first opens a yes/no prompt through the stored
 * FragmentManager. Yes starts WifiActivity and no shows the prompt again, so accepting is the only
 * way out. Otherwise the button starts WifiActivity directly. setContext and setActivity, plus
 * setFragmentedManager in the initialized case, must be called before the button is pressed.
 */
package com.dratefen.ticabusstreaming.film.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.WifiActivity;
import com.dratefen.ticabusstreaming.widgets.AcceptFragmentDialog;

class DRMAuthorization {
    /**
     * Static, so each setter call replaces the value for every instance, and listeners always use
     * the most recently set context and activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;

    private boolean initialized = false;
    private FragmentManager fragmentedManager = null;


    void showDialog(Activity act, String drm_message) {

        Log.i("DRMAuthorization", "showDialog");

        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close the dialog; only its button does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.drm_authorization);
        TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
        text.setText(drm_message);
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);

        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("DRMAuthorization", "showExpressPlayPersonalization");
                if (initialized) {
                    showSwitchOnWifi();
                } else {
                    // The intent is built from the static context but started from the static
                    // activity, so both must be set before the click.
                    Intent wifi = new Intent(context,
                            WifiActivity.class);
                    activity.startActivity(wifi);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void setContext(Context context) {
        DRMAuthorization.context = context;
    }

    void setInitialized(boolean initilized) {
        this.initialized = initilized;
    }

    void setFragmentedManager(FragmentManager fragmented_manager) {
        this.fragmentedManager = fragmented_manager;
    }

    public void setActivity(Activity activity) {
        DRMAuthorization.activity = activity;
    }

    private void showSwitchOnWifi() {
        AcceptFragmentDialog mAcceptFragmentDialog;
        mAcceptFragmentDialog = new AcceptFragmentDialog();
        mAcceptFragmentDialog.setButtonListener(mOnSwitchOnWifiDialogListener);
        // Every text is read through the static context, so setContext must come before this
        // prompt is shown.
        mAcceptFragmentDialog.setDialogTitle(DRMAuthorization.context.getString(R.string.expressplay_switch_on_wifi_title));
        mAcceptFragmentDialog.setDialogText(DRMAuthorization.context.getString(R.string.expressplay_switch_on_wifi));
        mAcceptFragmentDialog.setRightButtonTitle(DRMAuthorization.context.getString(R.string.dialog_yes_text));
        mAcceptFragmentDialog.setLeftButtonTitle(DRMAuthorization.context.getString(R.string.dialog_no_text));

        // The prompt needs fragmentedManager to be set. The tag is the same one DRMDialog uses for
        // its prompts.
        mAcceptFragmentDialog.show(fragmentedManager, "questionnaire_dialog");
    }

    private AcceptFragmentDialog.AcceptDialogInterface mOnSwitchOnWifiDialogListener = new AcceptFragmentDialog.AcceptDialogInterface() {
        @Override
        public void onDialogAccept() {
            Log.i("DRMAuthorization", "showSwitchOnWifi->mOnSwitchOnWifiDialogListener->onDialogAccept");
            Intent wifi = new Intent(context, WifiActivity.class);
            activity.startActivity(wifi);
        }

        @Override
        public void onDialogCancel() {
            Log.i("DRMAuthorization", "showSwitchOnWifi->mOnSwitchOnWifiDialogListener->onDialogCancel");
            // Declining shows the same prompt again, so the chain ends only when the user accepts.
            showSwitchOnWifi();
        }
    };
}
