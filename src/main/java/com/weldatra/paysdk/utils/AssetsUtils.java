package com.weldatra.paysdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the SDK's settings from assets/mch_config.properties.
 */
public class AssetsUtils {
    private static final String TAG = "AssetsUtils";
    private static AssetsUtils instance;

    public static AssetsUtils getInstance() {
        if (instance == null) {
            instance = new AssetsUtils();
        }
        return instance;
    }

    /**
     * The game server's address (game_url); empty when the settings can't be read.
     */
    public String getGameUrl(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("mch_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            MCLog.e(TAG, "mch_config.properties: " + e);
        }
        return properties.getProperty("game_url", "");
    }
}
