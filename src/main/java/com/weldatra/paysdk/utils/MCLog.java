/*
 * Sends error-level messages to Android's log under the given tag.
 */
package com.weldatra.paysdk.utils;

import android.util.Log;

public class MCLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
