package com.weldatra.paysdk.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name, so that a host app's own R can hold them.
 */
public class MCHInflaterUtils {

    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
