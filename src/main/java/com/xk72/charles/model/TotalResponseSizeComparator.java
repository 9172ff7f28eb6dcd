/*
 * Orders model nodes by ascending total response size, using explicit long comparisons rather than
 * subtraction so the result's sign cannot overflow.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class TotalResponseSizeComparator implements Comparator {
    private static int compareByTotalResponseSize(final ModelNode o1, final ModelNode o2) {
        long v1 = o1.getTotalResponseSize();
        long v2 = o2.getTotalResponseSize();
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
        return compareByTotalResponseSize((ModelNode) o1, (ModelNode) o2);
    }
}
