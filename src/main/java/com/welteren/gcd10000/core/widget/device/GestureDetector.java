/*
 * Forwards touch events with two or more fingers to a single listener and reports whether it did.
 */
package com.welteren.gcd10000.core.widget.device;

import android.view.MotionEvent;

/**
 * Tells a monitor when a touch becomes a pinch: every event with two or more fingers goes to the
 * zoom listener.
 */
public class GestureDetector {

    public interface OnZoomInListener {
        void onZoom(MotionEvent event);
    }

    private OnZoomInListener onZoomInListener;

    public void setOnZoomInListener(OnZoomInListener onZoomInListener) {
        this.onZoomInListener = onZoomInListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // With one finger, or no listener, it returns false so the caller can handle the event
        // itself.
        if (event.getPointerCount() >= 2 && onZoomInListener != null) {
            onZoomInListener.onZoom(event);
            return true;
        }
        return false;
    }
}
