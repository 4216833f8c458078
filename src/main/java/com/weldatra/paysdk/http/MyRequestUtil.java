package com.weldatra.paysdk.http;

import android.content.Context;

import com.weldatra.paysdk.Geetest.NetRequestUtils;
import com.weldatra.paysdk.utils.MCLog;

import java.io.IOException;

/**
 * Blocking GET requests; callers run them off the main thread.
 */
public class MyRequestUtil {
    private static final String TAG = "MyRequestUtil";
    private static MyRequestUtil instance;

    public static MyRequestUtil getInstance() {
        if (instance == null) {
            instance = new MyRequestUtil();
        }
        return instance;
    }

    /**
     * Hands the body to the callback; a failed request is logged and the callback not called.
     */
    public void getRequest(Context context, String url, MyCallback callback) {
        try {
            callback.onSuccess(NetRequestUtils.requestGet(url));
        } catch (IOException e) {
            MCLog.e(TAG, url + ": " + e);
        }
    }

    public interface MyCallback {
        void onSuccess(String resultJson);
    }
}
