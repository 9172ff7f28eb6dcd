/*
 * Builds ProxyEvents from a method and URL and drives a TransactionRecorder through the listener
 * calls of one exchange, request side first and response side after. event fills in the event's
 * address fields and its request header. request replays the request callbacks and reads back the
 * Transaction that the recorder attached to the event as an attribute. respond sets a response
 * header and ends with receivedResponse and then transactionComplete. record chains the three
 * against a fresh Session, so request always runs before respond on the same event.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.net.URL;

/** Feeds exchanges to a TransactionRecorder with the ProxyListener calls the engine makes. */
public final class TestExchanges {

    public static ProxyEvent event(String method, String url, String reqType, String referer) throws Exception {
        URL u = new URL(url);
        // A CONNECT event gets a null file, so its request line carries only host and port.
        String file = "CONNECT".equals(method) ? null : u.getFile();
        ProxyEvent pe = new ProxyEvent(null, null);
        pe.setMethod(method);
        pe.setProtocol(u.getProtocol());
        pe.setHost(u.getHost());
        pe.setPort(u.getPort());
        pe.setFile(file);
        HttpFields req = new HttpFields();
        req.setRequestFields(method, u.getProtocol(), u.getHost(), u.getPort(), file, "HTTP/1.1", false);
        if (reqType != null) {
            req.setField("Content-Type", reqType);
        }
        if (referer != null) {
            req.setField("Referer", referer);
        }
        pe.setRequestHeader(req);
        return pe;
    }

    public static Transaction request(TransactionRecorder rec, ProxyEvent pe, byte[] body) throws Exception {
        rec.receivedRequestAddress(pe);
        rec.receivedRequestURL(pe);
        rec.receivedRequestHeader(pe);
        if (body != null) {
            rec.receivingRequestBody(pe, body, body.length);
        }
        rec.receivedRequest(pe);
        // The recorder is expected to keep its Transaction under this attribute key; when nothing
        // of that type is stored there, the caller gets null.
        Object t = pe.getAttribute("com.xk72.charles.model.Transaction");
        return t instanceof Transaction ? (Transaction) t : null;
    }

    public static void respond(TransactionRecorder rec, ProxyEvent pe, int status, String type, byte[] body) {
        HttpFields resp = new HttpFields();
        // The reason phrase is fixed; only the status code, Content-Type and body vary between
        // calls.
        resp.setResponseStatus("HTTP/1.1", status, "X");
        if (type != null) {
            resp.setField("Content-Type", type);
        }
        pe.setResponseHeader(resp);
        rec.receivedResponseHeader(pe);
        if (body != null) {
            rec.receivingResponseBody(pe, body, body.length);
        }
        rec.receivedResponse(pe);
        rec.transactionComplete(pe);
    }

    /** One finished exchange recorded into a new session. */
    public static Transaction record(String method, String url, String reqType, byte[] reqBody, int status, String respType, byte[] respBody) throws Exception {
        TransactionRecorder rec = new SessionTransactionRecorder(new Session());
        ProxyEvent pe = event(method, url, reqType, null);
        Transaction t = request(rec, pe, reqBody);
        respond(rec, pe, status, respType, respBody);
        return t;
    }

}
