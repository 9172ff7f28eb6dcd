package com.xk72.charles.model;

import java.util.Date;

public final class TimeOrdering {
    /**
     * Objects without a start time precede objects with a start time.
     *
     * @return -1 if t1 starts before t2, 0 if they start at the same time, 1 if
     *         t1 starts after t2
     */
    public static int compareStartTimes(final TimedObject t1, final TimedObject t2) {
        // Dates are compared by reference first, so two nulls or the same Date object give 0. Only
        // then are nulls placed first.
        final Date d1 = t1.getStartTime();
        final Date d2 = t2.getStartTime();

        if (d1 == d2)
            return 0;
        if (d1 == null)
            return -1;
        if (d2 == null)
            return 1;

        return d1.compareTo(d2);
    }

    /**
     * True only when t1 starts strictly before t2. Equal starts give false in both this and
     * isAfter.
     */
    private static boolean isBefore(TimedObject t1, TimedObject t2) {
        return compareStartTimes(t1, t2) < 0;
    }

    private static boolean isAfter(TimedObject t1, TimedObject t2) {
        return compareStartTimes(t1, t2) > 0;
    }
}
