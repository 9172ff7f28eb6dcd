/*
 * Orders model nodes by ascending earliest start time; a node with no start time sorts before any
 * node that has one.
 */
package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

public final class EarliestStartTimeComparator implements Comparator {
    private static int compareByEarliestStartTime(final ModelNode o1, final ModelNode o2) {
        final Date d1 = o1.getEarliestStartTime();
        final Date d2 = o2.getEarliestStartTime();

        // The identity check returns 0 when both dates are null, so the two checks below each see
        // exactly one null date.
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
        return compareByEarliestStartTime((ModelNode) o1, (ModelNode) o2);
    }
}
