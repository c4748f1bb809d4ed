// Stand-in for the maker's GsonHelper: the same helper as JsonUtils.
package com.solnorix.json;

public final class GsonHelper {

    private GsonHelper() {
    }

    public static JsonUtils getInstance() {
        return JsonUtils.getInstance();
    }
}
