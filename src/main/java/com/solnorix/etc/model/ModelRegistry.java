package com.solnorix.etc.model;

import android.support.v4.util.ArrayMap;

public final class ModelRegistry {
    public static final String TAG = ModelRegistry.class.getSimpleName();

    final static ArrayMap<Class<?>, BaseModel> registry = new ArrayMap<>();
    private static final ModelHelper defaultHelper = new ModelHelper();

    private ModelRegistry() {
    }

    static void register(BaseModel model) throws InstantiationException, IllegalAccessException {
        // Keyed by the model's class; the instance passed in is the one stored.
        registry.put(model.getClass(), model);
    }
}
