/*
 * Orders model nodes by ascending latest time; a node with no latest time sorts before any node
 * that has one.
 */
package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

final class LatestTimeComparator implements Comparator {
    private static int compareByLatestTime(final ModelNode o1, final ModelNode o2) {
        final Date d1 = o1.getLatestTime();
        final Date d2 = o2.getLatestTime();

        // Both null, or the same Date object, compare as equal before the single-null cases are
        // handled.
        if (d1 == d2)
            return 0;
        if (d1 == null)
            return -1;
        if (d2 == null)
            return 1;

        return d1.compareTo(d2);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return compareByLatestTime((ModelNode) o1, (ModelNode) o2);
    }
}
