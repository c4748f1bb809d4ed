// Stand-in for the maker's CollectionUtils.
package com.solnorix.utils.collections;

import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Removes the elements from index from (inclusive) to to (exclusive). */
    public static void removeRange(List<?> list, int from, int to) {
        list.subList(from, to).clear();
    }
}
