/*
 * Casts both arguments to TimedObject, so objects with no start time sort first and two missing
 * start times compare equal.
 */
package com.xk72.charles.model;

import java.util.Comparator;

/**
 * Orders timed objects by start time, using TimeOrdering.
 */
public final class TimedComparator implements Comparator {
    private static int compareByTime(final TimedObject o1, final TimedObject o2) {
        return TimeOrdering.compareStartTimes(o1, o2);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return compareByTime((TimedObject) o1, (TimedObject) o2);
    }
}
