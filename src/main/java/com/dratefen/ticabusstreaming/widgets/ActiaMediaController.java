/*
 * Extends the platform MediaController to report each show and hide of its control bar to one
 * optional visibility listener. Both overrides run the platform behaviour first and only then
 * notify the listener.
 */
package com.dratefen.ticabusstreaming.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class ActiaMediaController extends MediaController {

    private OnMediaControllerVisibilityListener mListener;

    public ActiaMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActiaMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public ActiaMediaController(Context context) {
        super(context);
    }

    /**
     * The platform's no-argument show() delegates to show(int), so both entry points reach this
     * callback.
     */
    @Override
    public void show(int timeout) {
        super.show(timeout);

        if(mListener!=null)
            mListener.onShow();

    }

    @Override
    public void hide() {
        super.hide();
        if(mListener!=null)
            mListener.onHide();
    }

    public OnMediaControllerVisibilityListener getListener() {
        return mListener;
    }

    public void setListener(OnMediaControllerVisibilityListener listener) {
        this.mListener = listener;
    }

    public interface OnMediaControllerVisibilityListener {
        void onHide();
        void onShow();
    }

}
