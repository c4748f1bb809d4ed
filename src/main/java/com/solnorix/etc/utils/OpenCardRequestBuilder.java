/*
 * Reflects over an object's declared fields, from its own class up through its superclasses, and
 * wraps the collected values in a RequestParams built from a HashMap, so parameter order is not
 * fixed.
 */
package com.solnorix.etc.utils;

import com.solnorix.etc.http.task.RequestParams;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns an entity into request parameters: one entry per instance field, named as the field.
 * Fields holding null are left out.
 */
public final class OpenCardRequestBuilder {

    private OpenCardRequestBuilder() {
    }

    public static RequestParams build(Object entity) {
        Map<String, Object> params = new HashMap<>();
        // Stops before Object; a null entity throws a NullPointerException here.
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static and synthetic fields, such as an inner class's outer-instance reference,
                // are skipped.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(entity);
                    // Subclasses are visited first, so their field shadows a same-named superclass
                    // field.
                    if (value != null && !params.containsKey(field.getName())) {
                        params.put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is logged and left out.
                    e.printStackTrace();
                }
            }
        }
        return new RequestParams(params);
    }
}
