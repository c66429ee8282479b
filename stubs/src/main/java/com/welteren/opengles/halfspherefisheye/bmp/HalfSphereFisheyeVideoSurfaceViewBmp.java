/*
 * Plain stand-in for the OpenGL half-sphere fisheye renderer: a surface view whose setNewBitmap
 * draws the bitmap flat, scaled to the view.
 */
package com.welteren.opengles.halfspherefisheye.bmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class HalfSphereFisheyeVideoSurfaceViewBmp extends SurfaceView {
    public HalfSphereFisheyeVideoSurfaceViewBmp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNewBitmap(Bitmap bmp) {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null && bmp != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        }
        if (canvas != null) {
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
