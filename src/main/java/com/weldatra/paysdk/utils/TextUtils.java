/*
 * Tells whether a character sequence is null or has no characters.
 */
package com.weldatra.paysdk.utils;

public class TextUtils {

    public static boolean isEmpty(CharSequence str) {
        return android.text.TextUtils.isEmpty(str);
    }
}
