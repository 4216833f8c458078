/*
 * Stand-in for the repackaged Gson that the SDK was built with, which no registry serves: it hands
 * on to Google's Gson and reports a parse error as com.xigu.gson.JsonSyntaxException.
 */
package com.xigu.gson;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        try {
            return gson.fromJson(json, classOfT);
        } catch (com.google.gson.JsonSyntaxException e) {
            throw new JsonSyntaxException(e);
        }
    }
}
