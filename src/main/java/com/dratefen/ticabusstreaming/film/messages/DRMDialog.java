/*
 * Leads the user through dialogs around personalization of the DRM runtime. showDialog opens a
 * non-cancelable message, and its button opens a yes/no prompt. Accepting that prompt pings a host
 * and, if it is reachable, calls Runtime.personalize. On success, control passes to a
 * DRMAuthorization dialog marked as initialized. When offline, or on one particular error code,
 * the prompt from showSwitchOffWifi appears, and its accept repeats the check. Declining either
 * prompt opens DRMNoAuthorization. The static context and activity and the FragmentManager must be
 * set before showDialog.
 */
package com.dratefen.ticabusstreaming.film.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.Utils;
import com.dratefen.ticabusstreaming.widgets.AcceptFragmentDialog;
import com.intertrust.wasabi.ErrorCodeException;

import java.io.IOException;

class DRMDialog{

    /**
     * Static and shared by all instances. Every personalization path copies these values into the
     * DRMAuthorization or DRMNoAuthorization it creates.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;

    /**
     * Used to show every AcceptFragmentDialog here, so it must be set before the first prompt
     * appears.
     */
    private FragmentManager fragmentedManager = null;
    /**
     * hecho marks the connection check as finished and connection holds its result. initilized is
     * cleared at the start of each personalization attempt and set after a personalization error
     * in the Wi-Fi-off path. The ping task's thread writes hecho and connection while the caller's
     * thread waits on them, so they are volatile.
     */
    private volatile boolean hecho = false, connection = false, initilized = false;

    public void setContext(Context context) {
        DRMDialog.context = context;
    }

    void setFragmentedManager(FragmentManager fragmented_manager) {
        this.fragmentedManager = fragmented_manager;
    }

    public void setActivity(Activity activity) {
        DRMDialog.activity = activity;
    }

    void showDialog(Activity act, String drm_message) {

        Log.i("DRMDialog", "showDialog");

        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the button is the only way into the personalization chain.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.drm_message);
        TextView text = (TextView) dialog.findViewById(R.id.text_dialog);
        text.setText(drm_message);
        Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpressPlayPersonalization();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * First yes/no prompt. Accept goes to mOnExpressPlayInitializationDialogListener and decline
     * goes to createDRMNoAuthorization. Its texts are read through the static context.
     */
    private void showExpressPlayPersonalization() {
        Log.i("DRMDialog", "showExpressPlayPersonalization");
        AcceptFragmentDialog mAcceptFragmentDialog = new AcceptFragmentDialog();
        mAcceptFragmentDialog.setButtonListener(mOnExpressPlayInitializationDialogListener);
        mAcceptFragmentDialog.setDialogTitle(DRMDialog.context.getString(R.string.expressplay_personalization_title));
        mAcceptFragmentDialog.setDialogText(DRMDialog.context.getString(R.string.expressplay_personalization));
        mAcceptFragmentDialog.setRightButtonTitle(DRMDialog.context.getString(R.string.dialog_yes_text));
        mAcceptFragmentDialog.setLeftButtonTitle(DRMDialog.context.getString(R.string.dialog_no_text));

        mAcceptFragmentDialog.show(fragmentedManager, "questionnaire_dialog");
    }

    /**
     * Accept repeats the connectivity check and personalization. If the check fails, the same
     * prompt is shown again, so the user stays in this prompt until the check passes or they
     * decline.
     */
    private AcceptFragmentDialog.AcceptDialogInterface mOnSwitchOffWifiDialogListener = new AcceptFragmentDialog.AcceptDialogInterface() {
        @Override
        public void onDialogAccept() {

            Log.i("mOnSwitchOffWifiDList", "checkConnection");
            if (checkConnection()){
                try{
                    Log.i("mOnSwitchOffWifiDList", "Runtime.personalize()");
                    // Even when personalize returns normally, control passes on only if
                    // isPersonalized reports true. Otherwise only a log line is written and no
                    // dialog stays open.
                    com.intertrust.wasabi.Runtime.personalize();
                    if(!com.intertrust.wasabi.Runtime.isPersonalized()){
                        Log.i("mOnSwitchOffWifiDList", "Runtime is not personalized");
                    }else{
                        Log.i("mOnSwitchOffWifiDList", "Runtime is personalized");
                        DRMAuthorization sAlertInitialized = new DRMAuthorization();
                        sAlertInitialized.setContext(context);
                        sAlertInitialized.setActivity(activity);
                        sAlertInitialized.setInitialized(true);
                        sAlertInitialized.setFragmentedManager(fragmentedManager);
                        sAlertInitialized.showDialog(activity, context.getString(R.string.drm_authorization));
                    }
                }
                catch(NullPointerException e){
                    e.printStackTrace();
                }
                catch (ErrorCodeException e) {
                    // On this path every error code gets the same fixed text in a long toast,
                    // followed by a one-second pause. No prompt is shown again.
                    Toast toast = Toast.makeText(activity, context.getString(R.string.personalized_error), Toast.LENGTH_LONG);
                    toast.show();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    initilized = true;
                }
            }else{
                Log.i("mOnSwitchOffWifiDList", "showSwithOffWifi");
                showSwitchOffWifi();
            }
        }

        @Override
        public void onDialogCancel() {
            createDRMNoAuthorization();
        }
    };

    private void showSwitchOffWifi() {
        AcceptFragmentDialog mAcceptFragmentDialog = new AcceptFragmentDialog();
        mAcceptFragmentDialog.setButtonListener(mOnSwitchOffWifiDialogListener);
        mAcceptFragmentDialog.setDialogTitle(DRMDialog.context.getString(R.string.expressplay_switch_off_wifi_title));
        mAcceptFragmentDialog.setDialogText(DRMDialog.context.getString(R.string.expressplay_switch_off_wifi));
        mAcceptFragmentDialog.setRightButtonTitle(DRMDialog.context.getString(R.string.dialog_yes_text));
        mAcceptFragmentDialog.setLeftButtonTitle(DRMDialog.context.getString(R.string.dialog_no_text));

        mAcceptFragmentDialog.show(fragmentedManager, "questionnaire_dialog");
    }

    /**
     * First accept path. It clears initilized, then runs the same check and personalization steps
     * as the other listener. The difference is in error handling: the exception's own message is
     * shown in a short toast, and the error code decides whether the prompt from showSwitchOffWifi
     * returns.
     */
    private AcceptFragmentDialog.AcceptDialogInterface mOnExpressPlayInitializationDialogListener = new AcceptFragmentDialog.AcceptDialogInterface() {
        @Override
        public void onDialogAccept() {
            initilized = false;
            if(checkConnection()){
                try{
                    Utils.log("mOnSwitchOffWifiDialogListener2", "ExpressPlayInitialization->Runtime.personalize()");
                    Log.i("mOnExprePlayInitDiaList", "ExpressPlayInitialization->Runtime.personalize()");
                    com.intertrust.wasabi.Runtime.personalize();
                    if(!com.intertrust.wasabi.Runtime.isPersonalized()){
                        Log.i("mOnExprePlayInitDiaList", "Runtime is not personalized");
                    }else{
                        Log.i("mOnExprePlayInitDiaList", "Runtime is personalized");
                        DRMAuthorization sAlertInitialized = new DRMAuthorization();
                        sAlertInitialized.setContext(context);
                        sAlertInitialized.setFragmentedManager(fragmentedManager);
                        sAlertInitialized.setInitialized(true);
                        sAlertInitialized.setActivity(activity);
                        sAlertInitialized.showDialog(activity, context.getString(R.string.drm_authorization));
                    }
                }
                catch(NullPointerException e){
                    e.printStackTrace();
                }
                catch (ErrorCodeException e) {
                    // Any error code shows the runtime's message. Only error code -55201 offers
                    // the Wi-Fi-off prompt again; any other code leaves no dialog open.
                    Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT);
                    toast.show();
                    if(e.getErrorCode() == -55201) {
                        showSwitchOffWifi();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }else{
                // An unreachable host sends the user to the prompt from showSwitchOffWifi, whose
                // accept retries.
                showSwitchOffWifi();
            }
        }

        @Override
        public void onDialogCancel() {
            createDRMNoAuthorization();
        }
    };

    /**
     * Passes the static context and activity to a new DRMNoAuthorization and shows its dialog with
     * the drm_no_authorization text.
     */
    private void createDRMNoAuthorization()
    {
        DRMNoAuthorization sAlertNoInitialized = new DRMNoAuthorization();
        sAlertNoInitialized.setContext(context);
        sAlertNoInitialized.setActivity(activity);
        sAlertNoInitialized.showDialog(activity, context.getString(R.string.drm_no_authorization));
    }

    /**
     * Accepting this prompt only writes a log line. Declining shows it again.
     */
    private void showSwitchOnWifi() {
        Log.i("DRMDialog", "showSwitchOnWifi");
        AcceptFragmentDialog mAcceptFragmentDialog = new AcceptFragmentDialog();
        mAcceptFragmentDialog.setButtonListener(mOnSwitchOnWifiDialogListener);
        mAcceptFragmentDialog.setDialogTitle(DRMDialog.context.getString(R.string.expressplay_switch_on_wifi_title));
        mAcceptFragmentDialog.setDialogText(DRMDialog.context.getString(R.string.expressplay_switch_on_wifi));
        mAcceptFragmentDialog.setRightButtonTitle(DRMDialog.context.getString(R.string.dialog_yes_text));
        mAcceptFragmentDialog.setLeftButtonTitle(DRMDialog.context.getString(R.string.dialog_no_text));

        mAcceptFragmentDialog.show(fragmentedManager, "questionnaire_dialog");
    }

    private AcceptFragmentDialog.AcceptDialogInterface mOnSwitchOnWifiDialogListener = new AcceptFragmentDialog.AcceptDialogInterface() {
        @Override
        public void onDialogAccept() {
            Log.e("mOnSwitchOnWifiDList", "openFilmsActivity()");
        }

        @Override
        public void onDialogCancel() {
            Log.e("mOnSwitchOnWifiDList", "showSwitchOnWifi()");
            showSwitchOnWifi();
        }
    };

    /**
     * Starts the ping task, then blocks the calling thread, checking hecho every 100 ms until it
     * is set, so it waits no longer than the ping itself. It returns the ping's result.
     */
    private boolean checkConnection()
    {
        // Both fields are reset before the task starts, so values left by an earlier check can
        // neither end the wait early nor leak into this result.
        hecho = false;
        connection = false;
        checkInternetStatusTask ss = new checkInternetStatusTask();
        Log.e("checkConnection", "Preparing task");
        // execute runs doInBackground on a background thread. The loop below only watches the
        // fields that thread writes.
        ss.execute();
        while (!hecho)
        {
            try {
                Log.e("checkConnection", "Thread.sleep(100)");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // True only if the ping succeeded. Any failure, including a command that could not start,
        // gives false.
        return connection;
    }

    private class checkInternetStatusTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // hecho is set only once connection holds the ping's result.
            if(isOnline())
            {
                connection = true;
                hecho = true;
                Log.e("checkInternetStatusTask", "Internet status OK");
                return "1";
            }
            else
            {
                hecho = true;
                Log.e("checkInternetStatusTask", "Internet Status NOT OK");
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A result of "1" means reachable. These writes repeat what doInBackground already
            // stored.
            if(result.compareTo("1") == 0)
            {
                Log.e("checkInternetStatusTask", "onPostExecute()");
                connection = true;
            }
            hecho = true;
        }
    }

    /**
     * Sends one ping through the system ping command and counts the host reachable only on exit
     * status 0. If the command cannot start or the wait is interrupted, returnVal stays -1 and the
     * host counts as unreachable. The process is destroyed afterwards, which closes its streams.
     */
    private boolean isOnline() {
        String host = "www.google.com";
        Process p1 = null;
        try{
            Log.i("isOnline" , "ping -c 1 " + host);
            // Sends one packet to the host, running the system ping command as a separate process.
            p1 = Runtime.getRuntime().exec("ping -c 1 " + host);
        }catch(IOException a){
            a.printStackTrace();
        }
        int returnVal = -1;
        try {
            if (p1 != null) {
                // Blocks until ping exits. There is no timeout here, so the check lasts as long as
                // the command does.
                returnVal = p1.waitFor();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (p1 != null) {
                p1.destroy();
            }
        }
        // Exit code 0 gives true. Exit codes 1 or 2, or -1 when the process never started or the
        // wait was interrupted, give false.
        boolean reachable = (returnVal==0);
        if(reachable) {
            Log.i("isOnline", host + " reachable");
        }else{
            Log.i("isOnline", host + " not reachable");
        }
        return reachable;
    }
}
