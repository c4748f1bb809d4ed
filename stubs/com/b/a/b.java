// Stand-in for an obfuscated build of the maker's CacheStore (com.b.a.b): the same store as
// com.storage.cache.CacheStore under its obfuscated member names.
package com.b.a;

import com.storage.cache.CacheStore;

public final class b {

    private b() {
    }

    public static <T> T a(String key) {
        return CacheStore.get(key);
    }

    public static void a(String key, Object value) {
        CacheStore.put(key, value);
    }

    public static Object b(String key) {
        return CacheStore.getObject(key);
    }

    public static void c(String key) {
        CacheStore.remove(key);
    }
}
