/*
 * Callback contract for audio/video output. Implementers receive status codes, frames as Bitmaps,
 * or raw frame bytes with size, flag and dimensions. The "More" variants add a did and channel so
 * that multi-window listeners can filter.
 */
package com.welteren.gcd10000.core.P2PInterface;

import android.graphics.Bitmap;

public interface IAVListener {
	public abstract void updateAVInfo(int codeInfo, int errCode, String strInfo);

	public abstract void updateVFrame(Bitmap bmp);

    public abstract void updateMoreVFrame(String did, int channel, Bitmap bmp);
    
	public abstract void updateDataAVInfo(byte[] data, int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight);

	public abstract void updateMoreDataAVInfo(String did, int channel, byte[] data, int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight);
	
	public abstract void updateMoreDataAVInfoDate(String did, int channel, int in_iMsec);
}
