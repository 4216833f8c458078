package com.weldatra.paysdk.activity;

import android.app.Activity;

/**
 * Base of the SDK's own screens.
 */
public class MCHBaseActivity extends Activity {
}
