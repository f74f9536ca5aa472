/*
 * Shows a survey page in a WebView and closes itself when a loaded page reports completion.
 * onCreate builds the URL from the stored server address plus a format template filled with
 * platform and app version details. The WebViewClient shows a progress view while each page loads
 * and finishes the activity when a finished URL carries action=ok. It also answers HTTP auth
 * challenges from the configured server host with stored credentials. onResume clears a shared
 * flag.
 */
package com.dratefen.ticabusstreaming.film;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratefen.ticabusstreaming.R;
import com.dratefen.ticabusstreaming.helpers.AESUtil;
import com.dratefen.ticabusstreaming.helpers.Constant;
import com.dratefen.ticabusstreaming.helpers.Utils;

import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

public class Film_Questionnaire_Activity extends FragmentActivity {

    private View mProgress;

    WebViewClient client = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // mProgress is assigned in onCreate before loadUrl runs, so it is set by the time any
            // page event arrives.
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgress.setVisibility(View.GONE);
            // The URL is upper-cased so "action=ok" matches in any letter case, whatever the
            // device's language.
            url = url.toUpperCase(Locale.ROOT);
            if(url.contains("ACTION=OK")){
                finish();
            }
        }

        // Answers the server's HTTP auth challenge with the stored user name. The stored password
        // is AES-decrypted using the master key and the hex IV kept with the server settings. Any
        // other host's challenge is refused, so the server's credentials go to no one else.
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // If the stored address has no host part, getHost returns null and
            // equalsIgnoreCase(null) is false, so every challenge goes to the default handling.
            if (!host.equalsIgnoreCase(Uri.parse(Utils.getServer("SERVER_ADDRESS",
                    Film_Questionnaire_Activity.this)).getHost())) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                return;
            }
            String server_pwd;
            String server_user = Utils.getServer("SERVER_USER",
                    Film_Questionnaire_Activity.this);
            server_pwd = Utils.getServer("SERVER_PASSWORD",
                    Film_Questionnaire_Activity.this);
            SecretKeySpec key = new SecretKeySpec(Utils.GenerateMasterKey(), "AES");
            server_pwd = AESUtil.decrypt(server_pwd,key,Utils.HexStringTobyteArray(Utils.getServer("SERVER_IV",
                    Film_Questionnaire_Activity.this)));
            handler.proceed(server_user, server_pwd);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.questionnaire);
        // The action bar setup is wrapped in a try, so a failure there doesn't stop the page from
        // loading. The up arrow leads to the home case in onOptionsItemSelected.
        try {
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebView web = (WebView) findViewById(R.id.questionnaire_webview);
        mProgress = findViewById(R.id.questionnaire_progress);
        SharedPreferences pref = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        String sAdd = Constant.URL_SURVEY;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The template is filled with four values in order: a fixed id label, the platform
            // name, the OS release and the app's versionName. The result is then appended to the
            // stored server address. If no address is stored, the URL is the filled template
            // alone.
            sAdd = String.format(sAdd, "android_id", "android", Build.VERSION.RELEASE, pInfo.versionName);
            sAdd = pref.getString(Constant.PREFS_SERVER_ADDRESS, "") + sAdd;
            // The client is set before loadUrl so that the first page's events reach it. If the
            // package lookup throws, neither step runs and no page loads.
            web.setWebViewClient(client);
            web.loadUrl(sAdd);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared each time the activity comes to the front.
        Constant.showQuestionnaire = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back and closes this screen. The method then returns true to
                // mark the item as handled.
                super.onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
