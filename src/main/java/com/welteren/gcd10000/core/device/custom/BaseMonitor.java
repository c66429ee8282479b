/*
 * Turns touches on the video surface into drag and pinch calls that subclasses implement. mode
 * carries the state across events. ACTION_DOWN starts DRAG, a second finger drops to NONE unless
 * ZOOM was already set from outside, and up or cancel resets it. lastX/lastY and oldDist hold the
 * point and finger distance of the last step acted on, so a call fires only after a change larger
 * than MOVE_STEP.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * Video surface of one device: a one-finger drag moves the picture (movePicture), a pinch in ZOOM
 * mode scales it (setVideoScale). Multi-finger events outside ZOOM mode are left unconsumed, so a
 * GestureDetector can switch the view to ZOOM.
 */
public abstract class BaseMonitor extends SurfaceView {
    /** Smallest drag, in pixels, that moves the picture. */
    private static final int MOVE_STEP = 20;

    public static class MODE {
        public static final int NONE = 0;
        public static final int DRAG = 1;
        public static final int ZOOM = 2;
    }

    public String DID;
    /**
     * Protected so other code can set ZOOM; nothing in this class sets ZOOM itself.
     */
    protected int mode = MODE.NONE;
    private float lastX;
    private float lastY;
    /**
     * Finger distance at the last scale step; 0 means no reference has been taken yet.
     */
    private float oldDist;

    public BaseMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDID(String did) {
        this.DID = did;
    }

    protected abstract void setVideoScale(int x, int y, float scale);

    /** Returns true when the move was sent to the camera as a PTZ command. */
    protected abstract boolean movePicture(int moveX, int moveY);

    protected abstract void stopMoving();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE.DRAG;
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE.ZOOM && event.getPointerCount() >= 2) {
                    zoom(event);
                    return true;
                }
                if (mode == MODE.DRAG) {
                    // Offsets count from the point of the last move sent, not from the touch
                    // start; for example, a finger going 0, 15, 25 px sends one move of 25 at the
                    // third event.
                    int moveX = (int) (event.getX() - lastX);
                    int moveY = (int) (event.getY() - lastY);
                    if (Math.abs(moveX) > MOVE_STEP || Math.abs(moveY) > MOVE_STEP) {
                        movePicture(moveX, moveY);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    return true;
                }
                // A move in NONE mode is not consumed.
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mode == MODE.ZOOM) {
                    zoom(event);
                    return true;
                }
                // A second finger outside ZOOM cancels the drag and returns false, leaving the
                // event to another handler.
                mode = MODE.NONE;
                oldDist = 0;
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // stopMoving is called only when a drag was active, so ending a pinch never calls
                // it.
                if (mode == MODE.DRAG) {
                    stopMoving();
                }
                mode = MODE.NONE;
                oldDist = 0;
                return true;
            default:
                return false;
        }
    }

    private void zoom(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Needs a previous distance and a change over MOVE_STEP; for example, fingers going from
        // 200 to 250 px apart call setVideoScale with 1.25 at their midpoint, and 250 becomes the
        // new reference.
        if (oldDist > 0 && dist > 0 && Math.abs(dist - oldDist) > MOVE_STEP) {
            setVideoScale((int) (event.getX(0) + event.getX(1)) / 2, (int) (event.getY(0) + event.getY(1)) / 2, dist / oldDist);
            oldDist = dist;
        } else if (oldDist <= 0) {
            oldDist = dist;
        }
    }
}
