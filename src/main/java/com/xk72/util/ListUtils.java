package com.xk72.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new mutable list holding the same elements; null gives an empty list.
     */
    public static <T> List<T> copy(List<T> list) {
        // The new list is separate, so changes to it never reach the argument and changes to the
        // argument never reach it.
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

}
