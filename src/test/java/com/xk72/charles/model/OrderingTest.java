/*
 * Checks the order each model comparator gives four transactions that differ in start, end and
 * sizes, some with missing times, then runs comparators over the hosts a session builds from them.
 * txn fills the fields directly, and sort maps the sorted nodes back to host names, so each result
 * is a plain list of strings.
 */
package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrderingTest {

    /**
     * A null start or end stays null, leaving that time unknown; c has neither and d has no end.
     */
    static Transaction txn(String host, Long start, Long end, int reqSize, int respSize) {
        Transaction t = new Transaction(null);
        t.protocol = "http";
        t.host = host;
        t.file = "/";
        t.startTime = start == null ? null : new Date(start);
        t.endTime = end == null ? null : new Date(end);
        t.requestSize = reqSize;
        t.responseSize = respSize;
        return t;
    }

    @SuppressWarnings("unchecked")
    static List<String> sort(List<? extends ModelNode> nodes, java.util.Comparator c) {
        List<ModelNode> sorted = new ArrayList<ModelNode>(nodes);
        sorted.sort(c);
        List<String> names = new ArrayList<String>();
        for (ModelNode n : sorted) {
            // Only Host and Transaction are handled; any other node would fail the cast.
            names.add(n instanceof Host ? ((Host) n).getHostName() : ((Transaction) n).getHost());
        }
        return names;
    }

    @Test
    void comparatorsOrderNodesAsDocumented() {
        // Durations are a 500, B 8000, and none for c and d; request sizes are 10, 30, 20 and 5,
        // response sizes 100, 5, 50 and 1, and totals 110, 35, 70 and 6.
        Transaction a = txn("a", 3000L, 3500L, 10, 100);
        Transaction b = txn("B", 1000L, 9000L, 30, 5);
        Transaction c = txn("c", null, null, 20, 50);
        Transaction d = txn("d", 2000L, null, 5, 1);
        List<Transaction> all = Arrays.asList(a, b, c, d);

        // c has no start and comes first; the rest ascend by start: 1000, 2000, 3000.
        assertEquals(List.of("c", "B", "d", "a"), sort(all, new TimedComparator()));
        assertEquals(-1, TimeOrdering.compareStartTimes(c, a));
        assertEquals(List.of("c", "B", "d", "a"), sort(all, new EarliestStartTimeComparator()));
        // d has no end, yet it ranks before a (end 3500) and B (end 9000).
        assertEquals(List.of("c", "d", "a", "B"), sort(all, new LatestTimeComparator()));
        assertEquals(List.of("c", "d", "a", "B"), sort(all, new DurationComparator()));
        assertEquals(List.of("d", "a", "c", "B"), sort(all, new TotalRequestSizeComparator()));
        assertEquals(List.of("d", "B", "c", "a"), sort(all, new TotalResponseSizeComparator()));
        // Ascending totals: 6, 35, 70, 110.
        assertEquals(List.of("d", "B", "c", "a"), sort(all, new TotalSizeComparator()));
        // "B" lands between a and c, so case is ignored; plain String order would put it first.
        assertEquals(List.of("a", "B", "c", "d"), sort(all, HostNameComparator.INSTANCE));
        // The exact reverse of the earliest-start order, so c, with no start, goes last.
        assertEquals(List.of("a", "d", "B", "c"), sort(all, new ReversedComparator(new EarliestStartTimeComparator())));

        // hosts are ordered by what they hold, and by host name rather than their text
        Session session = new Session();
        all.forEach(session::addToModel);
        assertEquals(List.of("a", "B", "c", "d"), sort(session.getChildren(), HostNameComparator.INSTANCE));
        assertEquals(List.of("c", "B", "d", "a"), sort(session.getChildren(), new EarliestStartTimeComparator()));
        // 8000 ms matches the span from the earliest start, 1000, to the latest end, 9000.
        assertEquals(8000L, session.getDuration());
    }

}
