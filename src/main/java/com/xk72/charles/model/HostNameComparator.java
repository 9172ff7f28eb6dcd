/*
 * Orders model nodes alphabetically by host name, ignoring case, and is used through the single
 * shared INSTANCE because the constructor is private. Host nodes compare by getHostName and other
 * nodes by toString, and a null node or null name sorts first.
 */
package com.xk72.charles.model;

import java.util.Comparator;

public final class HostNameComparator implements Comparator {
    public static final HostNameComparator INSTANCE = new HostNameComparator();

    private HostNameComparator() {
    }

    private static int compareHostNames(ModelNode o1, ModelNode o2) {
        String s1 = null;
        if (o1 != null) {
            s1 = o1.toString();
        }
        String s2 = null;
        if (o2 != null) {
            s2 = o2.toString();
        }
        // The host name replaces the toString value. For example, a Host named "B.com" sorts after
        // a plain node whose toString is "a.com", because case is ignored.
        if (o1 instanceof Host) {
            s1 = ((Host) o1).getHostName();
        }
        if (o2 instanceof Host) {
            s2 = ((Host) o2).getHostName();
        }

        // Two missing names are equal, and a missing name precedes any present one.
        if (s1 == null && s2 == null)
            return 0;
        if (s1 == null)
            return -1;
        if (s2 == null)
            return 1;

        return s1.compareToIgnoreCase(s2);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return compareHostNames((ModelNode) o1, (ModelNode) o2);
    }
}
