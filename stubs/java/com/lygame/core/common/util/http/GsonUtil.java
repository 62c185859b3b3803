/*
 * Stand-in for the publisher SDK's JSON helper (the SDK is not served); it hands on to Gson.
 */
package com.lygame.core.common.util.http;

import com.google.gson.Gson;

public class GsonUtil {
    private static final GsonUtil INSTANCE = new GsonUtil();
    private final Gson gson = new Gson();

    public static GsonUtil getInstance() {
        return INSTANCE;
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
