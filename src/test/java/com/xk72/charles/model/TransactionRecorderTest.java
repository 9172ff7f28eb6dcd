package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Drives the recorder with ProxyListener calls, as the engine makes them. */
class TransactionRecorderTest {

    static ProxyEvent event(String method, String host, int port, String file, String referer) {
        ProxyEvent pe = new ProxyEvent(null, null);
        pe.setMethod(method);
        pe.setProtocol("http");
        pe.setHost(host);
        pe.setPort(port);
        pe.setFile(file);
        HttpFields req = new HttpFields();
        req.setRequestFields(method, "http", host, port, file, "HTTP/1.1", false);
        if (referer != null) {
            req.setField("Referer", referer);
        }
        pe.setRequestHeader(req);
        return pe;
    }

    static Transaction request(TransactionRecorder rec, ProxyEvent pe) throws Exception {
        rec.receivedRequestAddress(pe);
        rec.receivedRequestURL(pe);
        rec.receivedRequestHeader(pe);
        rec.receivedRequest(pe);
        return transactionOf(pe);
    }

    static void respond(TransactionRecorder rec, ProxyEvent pe, String type) throws Exception {
        HttpFields resp = new HttpFields();
        resp.setResponseStatus("HTTP/1.1", 200, "OK");
        resp.setField("Content-Type", type);
        pe.setResponseHeader(resp);
        rec.receivedResponseHeader(pe);
        rec.receivedResponse(pe);
        rec.transactionComplete(pe);
    }

    static Transaction transactionOf(ProxyEvent pe) {
        Object o = pe.getAttribute("com.xk72.charles.model.Transaction");
        return o instanceof Transaction ? (Transaction) o : null;
    }

    @Test
    void refererGroupsAPagesRequestsWhileItMayBeAPage() throws Exception {
        Session session = new Session();
        SessionTransactionRecorder rec = new SessionTransactionRecorder(session);
        ProxyEvent pagePe = event("GET", "127.0.0.1", 8080, "/index.html", null);
        Transaction page = request(rec, pagePe);
        respond(rec, pagePe, "text/html; charset=UTF-8");

        Transaction img = request(rec, event("GET", "localhost", -1, "/logo.png", "http://127.0.0.1:8080/index.html"));
        Transaction css = request(rec, event("GET", "127.0.0.1", 8080, "/a.css", "http://127.0.0.1/index.html"));
        assertEquals(List.of(img), page.getContained());
        assertEquals(2, session.getChildCount());
        assertSame(session, img.getParent().getParent());

        // a non-HTML response, or no response at all, stops a transaction being a referer
        respond(rec, event("GET", "127.0.0.1", 8080, "/data", null), "application/json");
        request(rec, event("GET", "127.0.0.1", 8080, "/x", "http://127.0.0.1:8080/data"));
        ProxyEvent failed = event("GET", "127.0.0.1", 8080, "/gone", null);
        request(rec, failed);
        rec.transactionException(failed);
        Transaction afterFailure = request(rec, event("GET", "127.0.0.1", 8080, "/y", "http://127.0.0.1:8080/gone"));
        assertNull(session.findReferer(afterFailure));
        assertEquals(List.of(img), page.getContained());
        assertEquals(0, css.getContained().size());
    }

    @Test
    void cancelledEventsAreNeverRecordedOrAreRemoved() throws Exception {
        Session session = new Session();
        SessionTransactionRecorder rec = new SessionTransactionRecorder(session);
        ProxyEvent early = event("GET", "127.0.0.1", 1, "/a", null);
        rec.cancelTransaction(early);
        request(rec, early);
        rec.transactionException(early);
        assertEquals(0, session.getChildCount());

        ProxyEvent late = event("GET", "127.0.0.1", 1, "/b", null);
        Transaction t = request(rec, late);
        rec.cancelTransaction(late);
        rec.cancelTransaction(late);
        respond(rec, late, "text/plain");
        assertNull(t.getParent());
        assertEquals(0, session.getChildCount());
    }

    @Test
    void tunnelsFromAnotherOrAClearedSessionGetANewTransaction() throws Exception {
        Session first = new Session(), second = new Session();
        SessionTransactionRecorder rec1 = new SessionTransactionRecorder(first), rec2 = new SessionTransactionRecorder(second);
        ProxyEvent pe = event("CONNECT", "127.0.0.1", 443, null, null);
        pe.setTunnel(true);
        Transaction original = request(rec1, pe);

        rec2.receivingRequestBody(pe, new byte[] { 1, 2, 3 }, 2);
        Transaction moved = transactionOf(pe);
        assertNotSame(original, moved);
        assertSame(second, moved.getParent().getParent());
        assertEquals(2, moved.getRequestBody().length);
        assertTrue(moved.getNotes().get(0).startsWith("Transaction began in another session"));

        second.clear();
        assertNull(moved.getParent().getParent());
        rec2.transactionComplete(pe);
        Transaction again = transactionOf(pe);
        assertSame(second, again.getParent().getParent());
        assertTrue(again.getNotes().get(1).startsWith("Transaction began prior to session being cleared"));
        assertSame(first, original.getParent().getParent());
    }

    @Test
    void bareConnectIsRecordedLateUnlessRecordedOrCancelled() throws Exception {
        Session session = new Session();
        SessionTransactionRecorder rec = new SessionTransactionRecorder(session);
        ProxyEvent seen = event("CONNECT", "localhost", 443, null, null);
        ProxyEvent cancelled = event("CONNECT", "127.0.0.2", 443, null, null);
        ProxyEvent test = event("CONNECT", "127.0.0.3", 443, null, null);
        test.setAttribute("SSLHttpProxyHandler.TEST_EVENT", Boolean.TRUE);
        ProxyEvent bare = event("CONNECT", "127.0.0.1", 443, null, null);
        for (ProxyEvent pe : List.of(seen, cancelled, test, bare)) {
            rec.receivedRequestAddress(pe);
        }
        assertEquals("127.0.0.3:443", transactionOf(test).toString());
        assertNull(transactionOf(bare));
        rec.receivedRequestURL(seen);
        Transaction seenT = transactionOf(seen);
        rec.cancelTransaction(cancelled);

        long deadline = System.currentTimeMillis() + 8000;
        while (transactionOf(bare) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("127.0.0.1:443", transactionOf(bare).toString());
        assertSame(seenT, transactionOf(seen));
        assertNull(transactionOf(cancelled));
        assertEquals(3, session.getChildCount());
    }

}
