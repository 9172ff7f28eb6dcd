package com.xk72.charles.model;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

/** Feeds one finished exchange through TransactionEvents, as the recorder does. */
public final class TestExchanges {

    public static Transaction record(String method, String url, String reqType, byte[] reqBody, int status, String respType, byte[] respBody) throws Exception {
        java.net.URL u = new java.net.URL(url);
        ProxyEvent pe = new ProxyEvent(null, null);
        pe.setMethod(method);
        pe.setProtocol(u.getProtocol());
        pe.setHost(u.getHost());
        pe.setPort(u.getPort());
        pe.setFile(u.getFile());
        HttpFields req = new HttpFields();
        req.setRequestFields(method, u.getProtocol(), u.getHost(), u.getPort(), u.getFile(), "HTTP/1.1", false);
        if (reqType != null) {
            req.setField("Content-Type", reqType);
        }
        pe.setRequestHeader(req);
        Transaction t = new Transaction(null);
        TransactionEvents.started(t, pe);
        TransactionEvents.requestHeaderReceived(t, pe);
        if (reqBody != null) {
            TransactionEvents.requestBodyReceived(t, pe, reqBody, reqBody.length);
        }
        TransactionEvents.requestReceived(t, pe);
        HttpFields resp = new HttpFields();
        resp.setResponseStatus("HTTP/1.1", status, "X");
        if (respType != null) {
            resp.setField("Content-Type", respType);
        }
        pe.setResponseHeader(resp);
        TransactionEvents.responseHeaderReceived(t, pe);
        if (respBody != null) {
            TransactionEvents.responseBodyReceived(t, pe, respBody, respBody.length);
        }
        TransactionEvents.responseReceived(t, pe);
        TransactionEvents.transactionCompleted(t, pe);
        return t;
    }

}
