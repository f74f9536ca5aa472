/*
 * Binder that hands a bound client its service through a weak reference, so getService returns
 * null once collected.
 */
package com.dratefen.ticabusstreaming.music.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class AudioBinder<S> extends Binder {

    private WeakReference<S> mService;

    public AudioBinder(S service) {
        mService = new WeakReference<S>(service);
    }

    public S getService() {
        return mService.get();
    }

}
