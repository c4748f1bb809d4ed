// Stand-in for the admin commons library's StringUtils.
package com.solnorix.admin.commons.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
