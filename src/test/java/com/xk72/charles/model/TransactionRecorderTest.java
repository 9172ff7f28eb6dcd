/*
 * Checks how SessionTransactionRecorder places transactions in its Session. The tests cover
 * grouping by referer under HTML pages, leaving out cancelled events, moving tunnels between
 * sessions, and the late recording of bare CONNECTs. Each test gets its own Session and recorder
 * as instance fields, and reads an event's Transaction back through the attribute helper of.
 */
package com.xk72.charles.model;

import static com.xk72.charles.model.TestExchanges.event;
import static com.xk72.charles.model.TestExchanges.request;
import static com.xk72.charles.model.TestExchanges.respond;
import static org.junit.jupiter.api.Assertions.*;

import com.xk72.proxy.ProxyEvent;

import java.util.List;

import org.junit.jupiter.api.Test;

class TransactionRecorderTest {

    final Session session = new Session();
    final SessionTransactionRecorder rec = new SessionTransactionRecorder(session);

    /**
     * Uses the same attribute lookup as TestExchanges.request, for events that were driven by
     * hand.
     */
    static Transaction of(ProxyEvent pe) {
        Object o = pe.getAttribute("com.xk72.charles.model.Transaction");
        return o instanceof Transaction ? (Transaction) o : null;
    }

    @Test
    void refererGroupsRequestsUnderAPageOnly() throws Exception {
        ProxyEvent pagePe = event("GET", "http://127.0.0.1:8080/index.html", null, null);
        Transaction page = request(rec, pagePe, null);
        respond(rec, pagePe, 200, "text/html; charset=UTF-8", null);
        // Only the image names the page's exact URL as referer, even though its own host differs.
        // The stylesheet's referer leaves out port 8080, so it names a different URL and is not
        // grouped under the page.
        Transaction img = request(rec, event("GET", "http://localhost/logo.png", null, "http://127.0.0.1:8080/index.html"), null);
        request(rec, event("GET", "http://127.0.0.1:8080/a.css", null, "http://127.0.0.1/index.html"), null);
        assertEquals(List.of(img), page.getContained());
        // Being held under the referer page is separate from the tree: the image still has a
        // parent, and that parent's parent is the session.
        assertSame(session, img.getParent().getParent());

        // a non-HTML response, or none at all, stops a transaction being a referer
        ProxyEvent dataPe = event("GET", "http://127.0.0.1:8080/data", null, null);
        Transaction data = request(rec, dataPe, null);
        respond(rec, dataPe, 200, "application/json", null);
        request(rec, event("GET", "http://127.0.0.1:8080/x", null, "http://127.0.0.1:8080/data"), null);
        ProxyEvent failed = event("GET", "http://127.0.0.1:8080/gone", null, null);
        request(rec, failed, null);
        // The failed exchange ends with transactionException and never gets a response, so it has
        // no HTML content type either.
        rec.transactionException(failed);
        request(rec, event("GET", "http://127.0.0.1:8080/y", null, "http://127.0.0.1:8080/gone"), null);
        // The sum must be zero: requests that name the JSON or the failed transaction as referer
        // stay ungrouped, while the page still holds only the image.
        assertEquals(0, data.getContained().size() + of(failed).getContained().size());
        assertEquals(1, page.getContained().size());
    }

    @Test
    void cancelledEventsAreNeverRecordedOrAreRemoved() throws Exception {
        ProxyEvent early = event("GET", "http://127.0.0.1:1/a", null, null);
        // The event is cancelled before any request callback, so the later calls, the exception
        // included, add nothing to the session.
        rec.cancelTransaction(early);
        request(rec, early, null);
        rec.transactionException(early);
        assertEquals(0, session.getChildCount());

        ProxyEvent late = event("GET", "http://127.0.0.1:1/b", null, null);
        Transaction t = request(rec, late, null);
        // Cancelling after the request was recorded detaches the transaction; the response that
        // arrives afterwards does not put it back.
        rec.cancelTransaction(late);
        respond(rec, late, 200, "text/plain", null);
        assertNull(t.getParent());
        assertEquals(0, session.getChildCount());
    }

    @Test
    void tunnelsFromAnotherOrAClearedSessionGetANewTransaction() throws Exception {
        Session second = new Session();
        SessionTransactionRecorder rec2 = new SessionTransactionRecorder(second);
        ProxyEvent pe = event("CONNECT", "http://127.0.0.1:443", null, null);
        // Marking the CONNECT event as a tunnel lets a second recorder carry on with the same
        // event.
        pe.setTunnel(true);
        Transaction original = request(rec, pe, null);

        // The second recorder gets an event whose Transaction belongs to the first session. It
        // makes a new one in its own session, adds a note saying why, and keeps only the 2 bytes
        // given by the length argument of the 3-byte array.
        rec2.receivingRequestBody(pe, new byte[] { 1, 2, 3 }, 2);
        Transaction moved = of(pe);
        assertNotSame(original, moved);
        assertSame(second, moved.getParent().getParent());
        assertEquals(2, moved.getRequestBody().length);
        assertTrue(moved.getNotes().get(0).startsWith("Transaction began in another session"));

        // Clearing the second session detaches the moved transaction. The next callback on the
        // event replaces it once more, and its reason becomes the second note, after the one added
        // on the move.
        second.clear();
        assertNull(moved.getParent().getParent());
        rec2.transactionComplete(pe);
        assertSame(second, of(pe).getParent().getParent());
        assertTrue(of(pe).getNotes().get(1).startsWith("Transaction began prior to session being cleared"));
        // The first session's transaction stays where it was throughout.
        assertSame(session, original.getParent().getParent());
    }

    @Test
    void bareConnectIsRecordedLateUnlessAlreadyRecorded() throws Exception {
        ProxyEvent seen = event("CONNECT", "http://localhost:443", null, null);
        ProxyEvent test = event("CONNECT", "http://127.0.0.3:443", null, null);
        // With the test marker attribute, the address call alone records a transaction, named
        // host:port.
        test.setAttribute("SSLHttpProxyHandler.TEST_EVENT", Boolean.TRUE);
        ProxyEvent bare = event("CONNECT", "http://127.0.0.1:443", null, null);
        for (ProxyEvent pe : List.of(seen, test, bare)) {
            rec.receivedRequestAddress(pe);
        }
        assertEquals("127.0.0.3:443", of(test).toString());
        // A bare CONNECT with only its address seen gets no Transaction at once; its recording is
        // deferred.
        assertNull(of(bare));
        // seen also gets its URL call, so it is recorded now, and the deferred task must not
        // replace that transaction.
        rec.receivedRequestURL(seen);
        Transaction seenT = of(seen);

        // the deferred tasks run in order on one timer thread, so bare's comes last
        for (long end = System.currentTimeMillis() + 8000; of(bare) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals("127.0.0.1:443", of(bare).toString());
        assertSame(seenT, of(seen));
        // Three children are expected for the three events, whose hosts all differ.
        assertEquals(3, session.getChildCount());
    }

}
