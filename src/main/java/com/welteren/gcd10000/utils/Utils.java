/*
 * Gathers helpers for the device screens: a blocking sleep, the loading dialog, the toast for
 * device error codes, the album folders and their file lists, and record schedules. A schedule day
 * is a string of 48 characters, one per half-hour slot, whose character is the record type of that
 * slot. recordHandler splits such a string into runs, and the two convertRecordTime methods turn
 * slots into times and write a time range into the string.
 */
package com.welteren.gcd10000.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.NpcCommon;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    /** Half-hour slots of a record schedule day. */
    public static final int RECORD_SLOTS = 48;

    public static void sleepThread(long millis) {
        try {
            // An interrupt ends the sleep early; the exception is printed and the method returns
            // normally.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Shows a loading dialog with the message; the caller dismisses it. */
    public static ProgressDialog loading(Context context, String message) {
        ProgressDialog pd = new ProgressDialog(context);
        // Touches outside the dialog do not close it.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(message);
        pd.show();
        return pd;
    }

    /** Toast for a device's error result (Constants.CommandResult). */
    public static void errorMessage(Context context, String result) {
        int resId;
        // Compares the result against each Constants.CommandResult value in turn; anything
        // unmatched, null included, shows other_error.
        if (Constants.CommandResult.AV_ERROR_INVALID_COMMAND.equals(result)) {
            resId = R.string.invalid_command;
        } else if (Constants.CommandResult.AV_ERROR_PARAM_ERROR.equals(result)) {
            resId = R.string.param_error;
        } else if (Constants.CommandResult.AV_ERROR_AUTH_FAILURE.equals(result)) {
            resId = R.string.auth_failure;
        } else if (Constants.CommandResult.AV_ERROR_INVALID_CHANNEL.equals(result)) {
            resId = R.string.invalid_channel;
        } else if (Constants.CommandResult.AV_ERROR_INVALID_CODEC_TYPE.equals(result)) {
            resId = R.string.invalid_codec_type;
        } else if (Constants.CommandResult.AV_ERROR_INVALID_PARAMETERS.equals(result)) {
            resId = R.string.invalid_parameters;
        } else if (Constants.CommandResult.AV_ERROR_VIDEO_NOTOPENED.equals(result)) {
            resId = R.string.video_notopened;
        } else if (Constants.CommandResult.AV_ERROR_UNSUPPORT.equals(result)) {
            resId = R.string.device_unsupport;
        } else if (Constants.CommandResult.AV_ERROR_NOTALLOWED.equals(result)) {
            resId = R.string.notallowed_format;
        } else if (Constants.CommandResult.AUTH_ERROR_PWD.equals(result)) {
            resId = R.string.pwd_error;
        } else if (Constants.CommandResult.AUTH_ERROR_USER.equals(result)) {
            resId = R.string.user_pwd_error;
        } else {
            resId = R.string.other_error;
        }
        Toast.makeShort(context, resId);
    }

    /** The folder, ending in "/", that keeps a device's files of a kind ("Image" or "Video"). */
    public static String getImageOrVideoPath(Context context, String type, String did) {
        // Layout: SCREENSHOT_DIR, user id, type, DID. mkdirs creates missing folders on every
        // call, and its result is not checked, so the path is returned even if creation fails.
        String path = Constants.SCREENSHOT_DIR + NpcCommon.getUserID(context) + "/" + type + "/" + did + "/";
        new File(path).mkdirs();
        return path;
    }

    /** The files of the folder that end with suffix; order 1 gives the newest first, else the oldest. */
    public static List<String> getImageOrVideoPath(String path, int order, final String suffix) {
        // listFiles gives null when the path is not a readable folder, and that yields an empty
        // list.
        File[] files = new File(path).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        });
        List<String> paths = new ArrayList<String>();
        if (files == null) {
            return paths;
        }
        // The sign turns the comparator around, and names break ties so equal times keep a fixed
        // order. With order 1, a file changed at 200 against one changed at 100 gives -1 × 1 = -1,
        // so the newer file comes first.
        final int sign = order == 1 ? -1 : 1;
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return sign * (byTime != 0 ? byTime : a.getName().compareTo(b.getName()));
            }
        });
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /**
     * Splits a day's schedule string into runs of one type: start slot to the run, "0" runs
     * included. "0011" gives {0="00", 2="11"}.
     */
    public static Map<Integer, String> recordHandler(String day, String time) {
        Map<Integer, String> runs = new LinkedHashMap<Integer, String>();
        int start = 0;
        // A null or empty string never enters the loop and gives an empty map.
        for (int i = 1; time != null && i <= time.length(); i++) {
            // A run closes at the end of the string or where a character differs from the run's
            // first one. For "0011", i=2 closes 0="00" and i=4 closes 2="11".
            if (i == time.length() || time.charAt(i) != time.charAt(start)) {
                runs.put(start, time.substring(start, i));
                start = i;
            }
        }
        return runs;
    }

    /** The time of day at which a half-hour slot starts: 3 gives "01:30", 48 gives "24:00". */
    public static String convertRecordTime(int slot) {
        // Slot 47 gives hour 23 and minute 30, "23:30".
        return String.format("%02d:%02d", slot / 2, (slot % 2) * 30);
    }

    /** The slot at which a "HH:mm" time falls. */
    private static int recordSlot(String time) {
        String[] parts = time.split(":");
        // Minutes round down to the slot: "08:45" gives 16 + 1 = 17. Spaces around the parts are
        // trimmed, and text that is not a number, or a time without ':', throws.
        return Integer.parseInt(parts[0].trim()) * 2 + Integer.parseInt(parts[1].trim()) / 30;
    }

    /** The schedule string with the slots from startTime up to endTime set to type. */
    public static String convertRecordTime(String value, String startTime, String endTime, String type) {
        // A null or short string is padded with '0' to 48 slots, while a longer one is left as it
        // is.
        StringBuilder slots = new StringBuilder(value == null ? "" : value);
        while (slots.length() < RECORD_SLOTS) {
            slots.append('0');
        }
        // The end is exclusive and capped at 48, so "24:00" fills through the last slot. "01:00"
        // to "02:30" sets slots 2, 3 and 4 to the first character of type, and a start at or after
        // the end changes nothing.
        int end = Math.min(recordSlot(endTime), RECORD_SLOTS);
        for (int i = recordSlot(startTime); i < end; i++) {
            slots.setCharAt(i, type.charAt(0));
        }
        return slots.toString();
    }
}
