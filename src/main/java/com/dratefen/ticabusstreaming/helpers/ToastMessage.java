/*
 * Shows short toasts from any thread by posting them to the main looper with the application
 * context held by a singleton. get returns null until init has run; later init calls return the
 * first instance.
 */
package com.dratefen.ticabusstreaming.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * App-wide toasts that may be asked for from any thread.
 */
public class ToastMessage {

	@SuppressLint("StaticFieldLeak")
	private static ToastMessage mInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized ToastMessage init(Context c) {
		if (mInstance == null)
			mInstance = new ToastMessage(c.getApplicationContext());
		return mInstance;
	}

	public static ToastMessage get() {
		return mInstance;
	}

	private ToastMessage(Context c) {
		mContext = c;
	}

	public void showToastMessage(final int stringResId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The toast is built inside the posted runnable, so it is created and shown on the
				// main thread whatever thread asked for it.
				Toast.makeText(mContext, stringResId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
