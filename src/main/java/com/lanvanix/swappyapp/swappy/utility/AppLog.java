/*
 * Writes info logs and exception details through android.util.Log only when isDebug is true.
 */
package com.lanvanix.swappyapp.swappy.utility;

import android.util.Log;

public class AppLog {

    /**
     * Copied from Constant.enableLogs when AppLog is initialised, so later changes to that flag
     * are not seen.
     */
    public static final boolean isDebug = Constant.enableLogs;

    public static final void Log(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static final void handleException(String tag, Exception e) {
        if (isDebug) {
            if (null != e) {
                // Concatenating with an empty string turns a null message into the text null.
                Log.d(tag, "" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
