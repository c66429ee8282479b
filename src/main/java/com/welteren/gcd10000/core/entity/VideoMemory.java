/*
 * Preallocates the pixel storage for one decoded frame of a fixed size: an RGB_565 byte array, a
 * ByteBuffer over that same array and a bitmap of matching size.
 */
package com.welteren.gcd10000.core.entity;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class VideoMemory {
	public ByteBuffer bmp565Buffer = null;
	public byte[] out_bmp565 = null;
	public int bmpSizeInBytes;
	public int[] out_4para = new int[4];
	public Boolean bIsFirstFrame = true;
	public int bmpWidth;
	public int bmpHeight;
	public Bitmap bmpLast;

	public VideoMemory (int iWidth,int iHeight) {
		this.bmpWidth = iWidth;
		this.bmpHeight = iHeight;
		// Two bytes per RGB_565 pixel, so 640x640 needs 819,200 bytes; the ByteBuffer wraps this
		// array, so writes through either one are shared.
		this.out_bmp565 = new byte[this.bmpWidth * this.bmpHeight * 2];
		this.bmp565Buffer = ByteBuffer.wrap(this.out_bmp565);
		this.bmpLast = Bitmap.createBitmap(this.bmpWidth, this.bmpHeight, Bitmap.Config.RGB_565);
	}
}
