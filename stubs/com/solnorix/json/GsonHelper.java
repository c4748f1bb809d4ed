// Stand-in for the maker's GsonHelper, on gson.
package com.solnorix.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class GsonHelper {

    private static final GsonHelper INSTANCE = new GsonHelper();

    private final Gson gson = new Gson();

    private GsonHelper() {
    }

    public static GsonHelper getInstance() {
        return INSTANCE;
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
