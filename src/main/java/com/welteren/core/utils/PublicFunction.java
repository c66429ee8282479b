/*
 * Stateless static helpers for decoding little-endian bytes, slicing arrays, making folders,
 * writing a bitmap as a JPEG file, converting dip to pixels and showing a two-button dialog.
 * saveImageToGallery calls createPath first so that the target folder exists. The byte helpers
 * expect the caller's offsets to lie inside the array.
 */
package com.welteren.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class PublicFunction {
    private static final String TAG = PublicFunction.class.getSimpleName();

    /** Little-endian int of the four bytes at offset. */
    public static int byteToInt(byte[] data, int offset) {
        // The range offset..offset+3 covers four bytes, so {0x01,0x02,0x00,0x00} gives 0x0201 =
        // 513.
        return getLong(data, offset, offset + 3);
    }

    /** Little-endian value of the bytes from start to end, both included. */
    public static int getLong(byte[] data, int start, int end) {
        int value = 0;
        // The loop walks from the highest index down, so the byte at end ends up in the top bits:
        // 0x34 then 0x12 gives 0x1234. Ranges longer than four bytes shift the earliest-read bytes
        // out of the int.
        for (int i = end; i >= start; i--) {
            // The mask & 0xFF stops sign extension, so a byte 0xFF adds 255 instead of OR-ing in
            // -1.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * Throws when offset + length runs past the end of data, or when length is negative.
     */
    public static byte[] subByte(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    public static boolean createPath(String path) {
        File dir = new File(path);
        // Returns true when the directory is already there or could be made; a plain file at that
        // path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Saves the bitmap as a JPEG file named fileName in path. */
    public static boolean saveImageToGallery(Context context, Bitmap bmp, String path, String fileName) {
        if (bmp == null) {
            return false;
        }
        // The result is ignored; if the folder is missing, the FileOutputStream constructor throws
        // and the catch returns false.
        createPath(path);
        try {
            FileOutputStream out = new FileOutputStream(new File(path, fileName));
            try {
                // Quality is 90 out of 100. The finally block closes the stream even when compress
                // fails; an exception from close also ends in the catch and yields false.
                return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return false;
        }
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dip at density
        // 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A dialog with a negative and a positive button, both handled by listener. */
    public static AlertDialog showDialog(String title, String message, String negative, String positive,
                                         Context context, DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_NEGATIVE or BUTTON_POSITIVE); show() displays the dialog and returns it.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(negative, listener).setPositiveButton(positive, listener).show();
    }
}
