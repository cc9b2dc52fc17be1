/* Stand-in for the MD hybrid engine's type (the engine can't be had); not the real engine. */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;

public class MDGsonUtil {
    private static final MDGsonUtil INSTANCE = new MDGsonUtil();
    private final Gson gson = new Gson();

    public static MDGsonUtil getInstance() {
        return INSTANCE;
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
