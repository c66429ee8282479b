/*
 * Shows video frames from one device channel on a SurfaceView and lets the user zoom, pan or steer
 * a PTZ camera by touch. Bitmaps arrive through the IAVListener callbacks, and a gate flag accepts
 * one frame at a time. A Handler post then runs mUpdateUI, which calls drawVideo to scale the
 * rectSrc region of the last bitmap into rectVideo. Touch goes to the base class and a
 * GestureDetector, and the setVideoScale and movePicture overrides resize or shift rectVideo
 * within limits, keeping it covering the view. When the picture is not zoomed, or a pan reaches an
 * edge, the gesture becomes a PTZ command sent through DevicesManage.
 */
package com.welteren.gcd10000.core.device.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.widget.device.GestureDetector;

/**
 * 显示视频的view
 */
public class Monitor extends BaseMonitor implements SurfaceHolder.Callback, IAVListener {

    /**
     * Base folder for saved frames; saveLastPicture adds a subfolder per userID below it.
     */
    public static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory() + "/screenshot/welteren/";

    /**
     * 窗口的视频宽度
     */
    private int mWidth;
    /**
     * 窗口的视频高度
     */
    private int mHeight;
    /**
     * 视频图片的宽度
     */
    private int mImgWidth;
    /**
     * 视频图片的高度
     */
    private int mImgHeight;
    private static final float MAX_ZOOM_SCALE = 3.0f;

    /**
     * 设备类型
     */
    int deviceType;


    /**
     * Frame gate: cleared when a frame is accepted and set again only after mUpdateUI has drawn
     * it, so frames arriving in between are dropped rather than queued.
     */
    Boolean bIsDisplayFinished = true;
    private SurfaceHolder surHolder = null;
    private final Paint m_videoPaint = new Paint();
    /**
     * Most recent frame, drawn on every redraw and written out by the save methods; null until the
     * first frame arrives.
     */
    private Bitmap m_lastBmp = null;
    /**
     * Bitmap region to draw. While all four values are zero, drawVideo passes null and draws the
     * whole bitmap.
     */
    private Rect rectSrc = new Rect(0, 0, 0, 0);
    /**
     * Destination rect in view coordinates. It equals the view size when not zoomed; when zoomed
     * it is larger, with left or top possibly negative, so the bitmap spills past the view edges.
     */
    private Rect rectVideo = new Rect();

    boolean isInitScreen = false;

    /**
     * 支持放大操作
     */
    public boolean support_zoom = true;
    /**
     * 操作通道,主要区分多通道设备
     */
    private int mchannel = 0;

    /**
     * 判断设备是否支持PTZ 默认不支持
     */
    public boolean isPTZCap = false;

    public int getMchannel() {
        return mchannel;
    }

    public void setMchannel(int mchannel) {
        this.mchannel = mchannel;
    }

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers for surface callbacks so that size changes reach surfaceChanged.
        surHolder = this.getHolder();
        surHolder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only a real size change resets rectVideo to the full view, which also drops any zoom,
        // and redraws the last frame.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            synchronized (this) {
                rectVideo.set(0, 0, mWidth, mHeight);
                drawVideo();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the view.
     */
    Handler mHandler = new Handler();

    final Runnable mUpdateUI = new Runnable() {
        public void run() {
            // When the frame size changes, both rects are reset to the full bitmap and the full
            // view, so a resolution switch also cancels zoom and pan.
            if (mImgWidth != m_lastBmp.getWidth() || mImgHeight != m_lastBmp.getHeight()) {
                mImgWidth = m_lastBmp.getWidth();
                mImgHeight = m_lastBmp.getHeight();
                rectSrc.set(0, 0, mImgWidth, mImgHeight);
                rectVideo.set(0, 0, mWidth, mHeight);
            }
            drawVideo();
            // Reopens the gate for the next frame only after the current one is drawn.
            bIsDisplayFinished = true;
        }
    };

    protected GestureDetector mGestureDetector;

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.mGestureDetector = gestureDetector;
    }

    public void drawVideo() {
        synchronized (this) {
            // lockCanvas returns null when the surface is not ready. In that case nothing is
            // drawn, and the frame stays in m_lastBmp for the next redraw.
            Canvas vcanvas = surHolder.lockCanvas(null);
            if (vcanvas != null) {
                vcanvas.drawColor(Color.BLACK);
                if (m_lastBmp != null) {
                    boolean flag = false;
                    if (rectSrc.left == 0 && rectSrc.top == 0 && rectSrc.right == 0 && rectSrc.bottom == 0) {
                        flag = true;
                    }
                    vcanvas.drawBitmap(m_lastBmp, !flag ? rectSrc : null, rectVideo, m_videoPaint);
                }
                surHolder.unlockCanvasAndPost(vcanvas);
            }
        }
    }


    public void updateVFrame(Bitmap bmp) {
        if (bIsDisplayFinished) {
            bIsDisplayFinished = false;
            m_lastBmp = bmp;
            mHandler.post(mUpdateUI);
        }
    }

    /**
     * Stores the frame without drawing or touching the gate; it appears on the next drawVideo and
     * in screenshots.
     */
    public void updateVFrame(Bitmap bmp, Boolean inBoolean) {
        m_lastBmp = bmp;
    }

    public void updateAVInfo(int codeInfo, int errCode, String strInfo) {

    }


    public void saveLastPicture(Context context, String userID, String strDid, String... params) {
        if (m_lastBmp != null) {
            String channel = "";
            // The optional first extra argument becomes a file name suffix: did "A1" with params
            // "2" gives A1_2.jpg, and no params gives A1.jpg.
            if (params != null && params.length > 0) {
                channel += "_" + params[0];
            }
            PublicFunction.createPath(SCREENSHOT_DIR + userID + "/");
            PublicFunction.saveImageToGallery(context, m_lastBmp, SCREENSHOT_DIR + userID + "/", strDid + channel + ".jpg");
        }
    }

	/**
	 * 保存图片至自定义路径
	 * @param context
	 * @param strPath
	 * @param fileName
	 */
	public void saveCutPicture(Context context, String strPath, String fileName) {
		// Does nothing before the first frame arrives. Unlike saveLastPicture, it does not call
		// createPath for the folder first.
		if (m_lastBmp != null) {
			PublicFunction.saveImageToGallery(context, m_lastBmp, strPath, fileName);
		}
	}

    public void updateDataAVInfo(byte[] data, int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight) {

    }

    public void updateScreenOrientation(Boolean fgFullScreen,int dimenId) {
        vSetWindow(fgFullScreen,dimenId);
    }

    private void vSetWindow(Boolean fgFullScreen,int dimenId) {

        // Starts from the full screen size, not the current view size.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        Log.e("my", "xWidth:" + mWidth + " xHeight:" + mHeight);
        if (!fgFullScreen) {
            // Aspect ratio scaled by 1024 to stay in integers. 1920x1080 gives 1820 > 1365, so the
            // width becomes MATCH_PARENT and the height stays the screen height. 1080x1920 gives
            // 576, so the height comes from the dimenId resource and the width stays the screen
            // width.
            int rate = 1024 * mWidth / mHeight;
            final int RATE = 1365; // 1024 * 4/3
            if (rate > RATE) {
                mWidth = RelativeLayout.LayoutParams.MATCH_PARENT;

            } else {
                mHeight = (int) (getResources().getDimension(dimenId));
            }
        }
        rectSrc.set(0, 0, mImgWidth, mImgHeight);
        rectVideo.set(0, 0, mWidth, mHeight);
        // The cast requires the parent layout to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        this.setLayoutParams(layoutParams);
    }


    /**
     * 多窗口显示回调
     */
    public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
        // Multi-window filter: only frames for this view's DID and mchannel are taken, and the
        // same gate as updateVFrame applies.
        if (this.DID != null && this.DID.equals(did) && mchannel == channel) {
            if (bIsDisplayFinished) {
                bIsDisplayFinished = false;
                m_lastBmp = bmp;
                mHandler.post(mUpdateUI);
            }
        }
    }

    public void updateMoreDataAVInfo(String did, int channel, byte[] data, int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight) {

    }

    public void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec) {

    }

    /**
     * 支持放大
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With zoom on, the base class sees the event first, and the gesture detector gets it only
        // when the base class returns false. With zoom off, the detector gets every event.
        if (support_zoom) {
            if (!super.onTouchEvent(event)) {
                if (mGestureDetector != null) {
                    mGestureDetector.setOnZoomInListener(zoomInListener);
                    mGestureDetector.onTouchEvent(event);
                }
            }
        } else {
            if (mGestureDetector != null) {
                mGestureDetector.setOnZoomInListener(zoomInListener);
                mGestureDetector.onTouchEvent(event);
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }


    /**
     * Registered on the gesture detector for zoom gestures. It switches the base class into
     * MODE.ZOOM and hands it the event, and does nothing when zoom is off.
     */
    public GestureDetector.OnZoomInListener zoomInListener = new GestureDetector.OnZoomInListener() {
        @Override
        public void onZoom(MotionEvent event) {
            if (support_zoom) {
                mode = MODE.ZOOM;
                touchSuper(event);
            }
        }
    };

    public void touchSuper(MotionEvent event) {
        // Calls the base class handler directly, bypassing this class's onTouchEvent so the event
        // is not sent to the detector again.
        super.onTouchEvent(event);
    }

    /**
     * 记录是否首次屏幕适应
     */
    boolean isInitScale;

    public void initScaleView() {
        isInitScale = true;
    }

    /**
     * 设置设备类型
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 获取当前view 宽度
     */
    protected int getCurrentWidth() {
        return mWidth;
    }

    /**
     * 获取当前view 高度
     */
    protected int getCurrentHeight() {
        return mHeight;
    }

    @Override
    protected void setVideoScale(int x, int y, float scale) {
        Log.e("Monitor", "x:" + x + ",y:" + y + ",scale:" + scale);
        Log.e("Monitor", "mImgWidthx:" + mImgWidth + ",mImgHeighty:" + mImgHeight);
        // 放大后应该显示的图片
        int left = rectVideo.left - (int) (mWidth * (scale - 1)) / 3;
        int top = rectVideo.top - (int) (mHeight * (scale - 1)) / 3;
        int right = rectVideo.right + (int) (mWidth * (scale - 1)) / 3;
        int bottom = rectVideo.bottom + (int) (mHeight * (scale - 1)) / 3;

        //最小值问题
        if (!min(left, top, right, bottom)) {
            if (!max(left, top, right, bottom)) {
                control(rectVideo, left, top, right, bottom);
            }
        }
    }

    @Override
    protected boolean movePicture(int moveX, int moveY) {
        Log.e("Monitor", "moveX:" + moveX + ",moveY:" + moveY);
        // 移动后的位置
        int left = rectVideo.left + moveX;
        int right = rectVideo.right + moveX;
        int top = rectVideo.top + moveY;
        int bottom = rectVideo.bottom + moveY;

        boolean isMoveNeedRequest;
        // When not zoomed, a drag steers the camera and returns true; when zoomed, it pans the
        // picture and returns false.
        if (isMin(rectVideo)) {// 两个长宽相等，就是最小
            isMoveNeedRequest = true;
            ptzMove(moveX, moveY);
        } else {
            isMoveNeedRequest = false;
            control(rectVideo, left, top, right, bottom);
        }
        return isMoveNeedRequest;
    }

    /**
     * 设置视频相关位置
     *
     * @param rect
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    private void control(Rect rect, int left, int top, int right, int bottom) {
        // Keeps the rect covering the view: a gap on any side is closed by shifting the rect
        // without changing its size, and the matching PTZ command is sent. With mWidth 900, left
        // 50 and right 1150 become 0 and 1100. An edge already at 0 or at the view size also
        // counts, so it sends a command too.
        if (left >= 0) {
            right -= left;
            left = 0;
            ptzOperate(String.valueOf(mchannel), "left");
        }
        if (right <= mWidth) {
            left = left - right + mWidth;
            right = mWidth;
            ptzOperate(String.valueOf(mchannel), "right");
        }
        if (top >= 0) {
            bottom -= top;
            top = 0;
            ptzOperate(String.valueOf(mchannel), "up");
        }
        if (bottom <= mHeight) {
            top = top - bottom + mHeight;
            bottom = mHeight;
            ptzOperate(String.valueOf(mchannel), "down");
        }
        rect.set(left, top, right, bottom);
    }

    @Override
    protected void stopMoving() {
        Log.e("Monitor", "stopMoving");
    }

    /**
     * rect等于最小值
     */
    private boolean isMin(Rect rect) {
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        if (width == mWidth && height == mHeight) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否需要恢复原图大小
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    private boolean min(int left, int top, int right, int bottom) {
        // A width or height at or below the view size resets rectVideo to the full view and
        // returns true.
        int width = right - left;
        int height = bottom - top;
        if (width <= mWidth) {// 宽度最小值
            rectVideo.left = 0;
            rectVideo.top = 0;
            rectVideo.right = mWidth;
            rectVideo.bottom = mHeight;
            return true;
        } else if (height <= mHeight) {
            rectVideo.left = 0;
            rectVideo.top = 0;
            rectVideo.right = mWidth;
            rectVideo.bottom = mHeight;
            return true;
        }
        return false;
    }

    /**
     * 判断是否放到最大
     */
    private boolean max(int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Five times the view size in either dimension is the upper limit.
        if (width >= mWidth * 5) {// 宽度最大值 不能变
            return true;
        } else if (height >= mHeight * 5) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否放大
     */
    public boolean isEnlarge() {
        // True only when the rect extends past the view both horizontally and vertically.
        if ((rectVideo.left < 0 || rectVideo.right > mWidth) && (rectVideo.top < 0 || rectVideo.bottom > mHeight)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据xy值 操作ptz
     *
     * @param x
     * @param y
     */
    private void ptzMove(int x, int y) {
        String cmd = "";
        // Movement of 20 pixels or less on an axis is ignored, and both axes past 20 give a
        // diagonal. For example, x 30 and y -25 give "rightup", x 30 and y 5 give "right", and x
        // 10 and y 10 send nothing.
        if (x > 20 && y > 20) {
            // 右下
            cmd = "rightdown";
        } else if (x > 20 && y < -20) {
            // 右上
            cmd = "rightup";
        } else if (x < -20 && y > 20) {
            // 左下
            cmd = "leftdown";
        } else if (x < -20 && y < -20) {
            // 左上
            cmd = "leftup";
        } else if (x > 20) {
            // 右
            cmd = "right";
        } else if (x < -20) {
            // 左
            cmd = "left";
        } else if (y > 20) {
            // 下
            cmd = "down";
        } else if (y < -20) {
            // 上
            cmd = "up";
        }
        if (!"".equals(cmd)) {
            ptzOperate(String.valueOf(mchannel), cmd);
        }
    }

    private void ptzOperate(String channel, String cmd) {
        // Commands go out only when isPTZCap is set; it defaults to false.
        if (isPTZCap) {
            DevicesManage.getInstance().ptzNormal(DID, channel, cmd, "10", "50");
        }
    }

}
