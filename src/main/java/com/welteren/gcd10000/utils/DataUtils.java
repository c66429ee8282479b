/*
 * Turns an HttpOperate reply message into the text of its "data" and reports every failure to the
 * user itself, so callers only test for null.
 */
package com.welteren.gcd10000.utils;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.Toast;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;

import org.json.JSONObject;

public class DataUtils {
    private static final String TAG = DataUtils.class.getSimpleName();

    /**
     * The "data" of a server answer whose code is "0". A failed request or any other code shows
     * the server error toast and gives null.
     */
    public static String alert(Context context, Message msg) {
        // A network failure skips parsing. Bad JSON, a null obj, a missing "code" or "data", or
        // any code but "0" all end at the toast: {"code":"0","data":"x"} gives "x", and
        // {"code":"1"} gives null.
        if (msg.what != HttpOperate.NETWORK_FAILED) {
            try {
                JSONObject json = new JSONObject(msg.obj.toString());
                if ("0".equals(json.getString("code"))) {
                    return json.getString("data");
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        Toast.makeShort(context, R.string.server_data_exception);
        return null;
    }
}
