package com.weldatra.paysdk.config;

/**
 * Addresses on the SDK's server.
 */
public class MCHConstant {
    private static MCHConstant instance;

    public static MCHConstant getInstance() {
        if (instance == null) {
            instance = new MCHConstant();
        }
        return instance;
    }

    /**
     * Where the captcha's init parameters (gt, challenge, success) come from.
     */
    public String getJiyanInit() {
        return "https://games.example/api/jiyan/init";
    }
}
