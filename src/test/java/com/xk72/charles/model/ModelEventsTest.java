/*
 * Checks which listeners hear child and descendant events as a transaction is added to a session,
 * changed and removed. Log records each event as its kind followed by the simple class names of
 * source and node, so the expected lists read like "childAdded Session>Host".
 */
package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelEventsTest {

    static final class Log implements ModelChildListener, ModelDescendantListener {
        final List<String> events = new ArrayList<String>();

        private void log(String kind, ModelEvent e) {
            events.add(kind + " " + e.getSource().getClass().getSimpleName() + ">" + e.getNode().getClass().getSimpleName());
        }

        public void modelChildAdded(ModelEvent e) { log("childAdded", e); }
        public void modelChildRemoved(ModelEvent e) { log("childRemoved", e); }
        public void modelChanged(ModelEvent e) { log("changed", e); }
        public void modelDescendantAdded(ModelEvent e) { log("descAdded", e); }
        public void modelDescendantRemoved(ModelEvent e) { log("descRemoved", e); }
        public void modelDescendantChanged(ModelEvent e) { log("descChanged", e); }
    }

    @Test
    void childAndDescendantEventsReachTheRightListeners() {
        Session session = new Session();
        Log sessionChild = new Log(), sessionDesc = new Log(), hostChild = new Log(), txnChild = new Log();
        session.addModelChildListener(sessionChild);
        session.addModelDescendantListener(sessionDesc);

        Transaction t = OrderingTest.txn("127.0.0.1", 1L, 2L, 0, 0);
        t.addModelChildListener(txnChild);
        session.addToModel(t);
        // addToModel puts t under a Host; the host's listener is attached only after the add, so
        // it hears just the removal.
        Host host = (Host) t.getParent();
        host.addModelChildListener(hostChild);
        assertEquals(List.of("childAdded Session>Host"), sessionChild.events);
        // Descendant events reach the session for both levels: the host's add first, then the
        // transaction's.
        assertEquals(List.of("descAdded Session>Host", "descAdded Host>Transaction"), sessionDesc.events);

        t.changed();
        assertEquals(List.of("changed Transaction>Transaction"), txnChild.events);
        // Index 2, after the two add events.
        assertEquals("descChanged Transaction>Transaction", sessionDesc.events.get(2));

        // Removing the host's only transaction also removes the host from the session, as the
        // child and descendant logs and the two null parents show.
        t.remove();
        assertEquals(List.of("childRemoved Host>Transaction"), hostChild.events);
        assertEquals(List.of("childAdded Session>Host", "childRemoved Session>Host"), sessionChild.events);
        assertEquals(List.of("descRemoved Host>Transaction", "descRemoved Session>Host"), sessionDesc.events.subList(3, 5));
        assertNull(t.getParent());
        assertNull(host.getParent());
    }

}
