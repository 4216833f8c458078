/*
 * Declares the hooks a logging back end provides for setup, payment and registration events,
 * activity pause and resume, permission results, privacy consent and activation.
 */
package com.weldatra.open.interfaces;

import android.app.Activity;
import android.content.Context;

public interface LogHelper {

    void init(Context context);

    void payLog(double price);

    void registerLog(String type, boolean success);

    void gamePagePause(Activity activity);

    void gamePageResume(Activity activity);

    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);

    void setPrivacyStatus(boolean isPermitted);

    void activateLog();
}
