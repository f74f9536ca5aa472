/*
 * Downloads an APK in the background from the first URL passed to execute, writing it to a fixed
 * path under the download folder. It then compares the package name and signing certificates of
 * the archive with those of the installed app. If they match and the archive has a higher
 * versionCode, it opens the system package installer. setContext must be called before the task
 * runs, because the context is used after the download. Any exception is logged and the task ends
 * with no result.
 */
package com.dratefen.ticabusstreaming.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class AutoUpdate extends AsyncTask<String, Void, Void> {
    private Context context;

    /**
     * Required before execute; doInBackground dereferences context without a null check.
     */
    public void setContext(Context c) {
        context = c;
    }

    @SuppressLint("SdCardPath")
    private static final String PATH = "/mnt/sdcard/Download/";
    private static final String APK = "Actia.apk";
    private static final String APK_PATH = "/mnt/sdcard/Download/Actia.apk";

    @Override
    protected Void doInBackground(String... urls) {
        try {
            // Only the first URL is used; with no arguments the array access throws, and the outer
            // catch logs it.
            URL url = new URL(urls[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();
            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file, APK);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(outputFile);
            InputStream is = null;
            try {
                is = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed in finally, so a failed read still releases the output
                // file.
                fos.close();
                if (is != null)
                    is.close();
            }
            PackageInfo installedInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(APK_PATH, PackageManager.GET_SIGNATURES);
            // On a mismatch the downloaded file stays on disk but is never offered for install.
            if (!isSamePackageAndSigner(installedInfo, archiveInfo)) {
                Log.e("UpdateAPP", "Update error! Package or signature mismatch");
                return null;
            }
            // Only a strictly newer versionCode triggers the installer. An equal or lower one ends
            // silently.
            if (installedInfo.versionCode < archiveInfo.versionCode) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(APK_PATH)), "application/vnd.android.package-archive");
                // A new-task flag is needed when starting an activity from a context that is not
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("UpdateAPP", "Update error! " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns false if either info is null, the package names differ, or either side has no
     * signatures. Otherwise both signature arrays must match element by element, in order.
     */
    private static boolean isSamePackageAndSigner(PackageInfo installed, PackageInfo archive) {
        if (installed == null || archive == null) {
            return false;
        }
        if (!installed.packageName.equals(archive.packageName)) {
            return false;
        }
        if (installed.signatures == null || archive.signatures == null
                || installed.signatures.length == 0 || archive.signatures.length == 0) {
            return false;
        }
        return Arrays.equals(installed.signatures, archive.signatures);
    }
}
