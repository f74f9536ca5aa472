package com.dratefen.ticabusstreaming.film.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.WifiActivity;

/**
 * Final one-button message when DRM personalization was declined: protected films stay
 * unavailable and the button leads to WifiActivity. As in DRMAuthorization, context and activity
 * are static and must be set before the button is pressed.
 */
class DRMNoAuthorization {
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;

    void showDialog(Activity act, String drm_message) {

        Log.i("DRMNoAuthorization", "showDialog");

        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.drm_no_authorization);
        TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
        text.setText(drm_message);
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);

        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("DRMNoAuthorization", "startWifiActivity");
                Intent wifi = new Intent(context, WifiActivity.class);
                activity.startActivity(wifi);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void setContext(Context context) {
        DRMNoAuthorization.context = context;
    }

    public void setActivity(Activity activity) {
        DRMNoAuthorization.activity = activity;
    }
}
