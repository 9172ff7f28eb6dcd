/*
 * Orders model nodes by ascending duration, comparing the long values directly rather than
 * subtracting them, so very large durations cannot overflow into the wrong sign.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class DurationComparator implements Comparator {
    private static int compareByDuration(final ModelNode o1, final ModelNode o2) {
        long v1 = o1.getDuration();
        long v2 = o2.getDuration();
        if (v1 < v2) {
            return -1;
        }
        if (v1 == v2) {
            return 0;
        }
        return 1;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return compareByDuration((ModelNode) o1, (ModelNode) o2);
    }
}
