/*
 * Displays decoded camera frames as bitmaps on a half-sphere fisheye surface and saves the most
 * recent frame to storage. Frames arrive through updateVFrame, are kept in m_lastBmp and handed to
 * setNewBitmap on the Handler's thread by the mUpdateUI runnable, with a flag that lets only one
 * hand-off be pending at a time. The same m_lastBmp feeds both screenshot methods, and
 * updateScreenOrientation resizes the view through its RelativeLayout parameters.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.global.Constants;
import com.welteren.opengles.halfspherefisheye.bmp.HalfSphereFisheyeVideoSurfaceViewBmp;

public class Monitor3D extends HalfSphereFisheyeVideoSurfaceViewBmp implements IAVListener {
    public final static String SCREENSHOT_DIR = Constants.SCREENSHOT_DIR;
    public String DID;
    public String password;
    private int mchannel = 0;
    private int mImgWidth, mImgHeight;
    private int mWidth, mHeight;
    private Bitmap m_lastBmp = null;
    private Boolean bIsDisplayFinished = true;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the view, which is where mUpdateUI and setNewBitmap run.
     */
    private Handler mHandler = new Handler();
    public boolean isPTZCap = false;
    private Rect rectSrc = new Rect(0,0,0,0);
    private Rect rectVideo = new Rect();

    public Monitor3D(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * 绘制图像
     */
    final Runnable mUpdateUI = new Runnable() {
        public void run() {
            setNewBitmap(m_lastBmp);
            // Reopens the gate only after the bitmap has been handed over, so the next
            // updateVFrame call can post again.
            bIsDisplayFinished = true;
        }
    };
    /**
     * 更新视频帧 并调用线程变为显示图像
     */
    @Override
    public void updateVFrame(final Bitmap bmp){
        // Frames that arrive while a post is still pending are dropped rather than queued; if
        // three frames come in before mUpdateUI runs, only the first is stored and shown.
        if (bIsDisplayFinished) {
            bIsDisplayFinished = false;
            m_lastBmp = bmp;
            mHandler.post(mUpdateUI);
        }
    }

    /**
     * 只保存最后一帧，不显示
     */
    public void updateVFrame(final Bitmap bmp,final Boolean inBoolean){
        // Stores the frame without posting, so it becomes what saveLastPicture and saveCutPicture
        // write, and what a still-pending mUpdateUI displays when it runs.
        m_lastBmp = bmp;
    }
    @Override
    public void updateMoreVFrame(String did, final int channel, Bitmap bmp) {
    }

    /**
     * 截图保存至硬盘
     */
    public void saveLastPicture(Context context,String userID, String strDid, String ... params) {
        // Nothing is written until at least one frame has been received.
        if (null != this.m_lastBmp) {
            String channel = "";
            // Only the first extra argument is used, as a suffix; strDid "D1" with params "2"
            // gives D1_2.jpg in the folder SCREENSHOT_DIR plus userID.
            if (null != params && params.length > 0) {
                channel = "_"+params[0];
            }
            // Creates the per-user folder before the image is written into it.
            PublicFunction.createPath(SCREENSHOT_DIR + userID + "/");
            PublicFunction.saveImageToGallery(context, m_lastBmp, SCREENSHOT_DIR + userID + "/", strDid + channel + ".jpg");
        }
    }
    /**
     * 截图保存至硬盘
     */
    public void saveCutPicture(Context context,String strPath,String fileName) {
        // Unlike saveLastPicture, the caller supplies the full folder and file name, and no folder
        // is created here.
        if (null != this.m_lastBmp) {
            PublicFunction.saveImageToGallery(context, m_lastBmp, strPath, fileName);
        }
    }
    /**
     * 更新画面尺寸
     */
    public void updateScreenOrientation(Boolean fgFullScreen,int dimenId) {
        vSetWindow(fgFullScreen, dimenId);
    }

    private void vSetWindow(Boolean fgFullScreen, int dimenId) {
        // Starts from the full display size in pixels; in full screen that size is used unchanged.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        Log.e("my","xWidth:"+mWidth+" xHeight:"+mHeight);
        if (!fgFullScreen) {
            // Width-to-height ratio scaled by 1024, so 4:3 is 1365; a 1920x1080 display gives
            // 1920*1024/1080 = 1820 and fills the width, while 1024x768 gives exactly 1365 and
            // takes its height from dimenId.
            int rate = mWidth  * 1024 / mHeight;
            // 宽高比大于 4:3 时宽度铺满
            if (rate > 1365) {
                mWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                mHeight = (int) getResources().getDimension(dimenId);
            }
        }
        rectSrc.set(0, 0, mImgWidth, mImgHeight);
        rectVideo.set(0, 0, mWidth, mHeight);
        // The cast requires the view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        this.setLayoutParams(layoutParams);
    }


    /**
     * Like updateMoreVFrame, these listener callbacks do nothing here; this view gets its frames
     * only through updateVFrame.
     */
    @Override
    public void updateAVInfo(int infoId, int value, String msg) {

    }

    @Override
    public void updateDataAVInfo(byte[] data, int length, int info, int width, int height) {

    }

    @Override
    public void updateMoreDataAVInfo(String who, int channel, byte[] data, int length, int info, int width, int height) {

    }

    @Override
    public void updateMoreDataAVInfoDate(String who, int channel, int in_iMsec) {

    }

    public int getMchannel() {
        return mchannel;
    }

    public void setMchannel(int mchannel) {
        this.mchannel = mchannel;
    }
}
