/*
 * Static handlers that each take one proxy event for an exchange and copy its data into that
 * exchange's Transaction, so the transaction fills in as the request and response progress. Each
 * handler writes inside synchronized (t), sharing the transaction's monitor with any other code
 * that locks it, and most then call t.changed() after releasing it. Timing handlers derive
 * durations from timestamps left by earlier handlers, so DNS, connect and SSL durations appear
 * only when resolving, connecting, connected and request-received events arrive in that order.
 * Body handlers append raw bytes to the transaction's buffers, and the completion handler fills in
 * status, exception and any response data the earlier events did not supply.
 */
package com.xk72.charles.model;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.Date;
import java.util.List;

/**
 * Copies what the proxy reports about an exchange into its Transaction, then tells the model the
 * transaction changed.
 */
public final class TransactionEvents {

    /**
     * Key of the event attribute expected to hold a List of note strings, read by copyNotes.
     */
    private static final String NOTES_ATTRIBUTE = "com.xk72.charles.NOTES";

    private TransactionEvents() {
    }

    /**
     * Started and transactionCompleted both merge the event's notes, so a note attached before the
     * start is not lost.
     */
    public static void started(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            copyRequest(t, pe);
            t.startTime = pe.getStartTime();
            copyNotes(t, pe);
        }
        // changed() runs after the lock is released, so whatever it notifies does not run while
        // holding t's monitor.
        t.changed();
    }

    /**
     * Request fields are copied again here because the parsed header can carry values the started
     * event lacked.
     */
    public static void requestHeaderReceived(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            copyRequest(t, pe);
            t.requestHeaderSize = pe.getRequestHeaderSize();
            t.requestBeginTime = pe.getRequestBeginTime();
        }
        t.changed();
    }

    /**
     * Only records a timestamp and does not call changed(); connectingToRemote turns it into the
     * DNS duration.
     */
    public static void resolvingRemote(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            t.resolvingTime = new Date();
        }
    }

    public static void connectingToRemote(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            t.connectingTime = new Date();
            if (t.resolvingTime != null) {
                // Resolving at 1000 ms and connecting at 1040 ms gives a dnsDuration of 40;
                // without a resolving event the duration stays unset.
                t.dnsDuration = t.connectingTime.getTime() - t.resolvingTime.getTime();
            }
            t.remoteAddress = pe.getRemoteAddress();
        }
    }

    /**
     * Remote address is copied again in case it differs from the one known while connecting.
     */
    public static void connectedToRemote(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            t.connectedTime = new Date();
            if (t.connectingTime != null) {
                t.connectDuration = t.connectedTime.getTime() - t.connectingTime.getTime();
            }
            t.remoteAddress = pe.getRemoteAddress();
        }
        t.changed();
    }

    /** The int is the number of bytes of the array that are body. */
    public static void requestBodyReceived(Transaction t, ProxyEvent pe, byte[] bytes, int length) {
        // Only the first length bytes of the array are appended, so a reused read buffer is fine;
        // changed() is not called for body chunks.
        synchronized (t) {
            t.requestBody.write(bytes, 0, length);
            // Whichever is larger wins: an event reporting 300 with 512 buffered bytes gives 512.
            t.requestSize = Math.max(pe.getRequestSize(), t.requestBody.size());
        }
    }

    public static void requestReceived(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            t.requestSize = Math.max(pe.getRequestSize(), t.requestBody.size());
            t.requestBeginTime = pe.getRequestBeginTime();
            // The current time is used when the event has no completion time.
            t.requestCompleteTime = pe.getRequestCompleteTime() != null ? pe.getRequestCompleteTime() : new Date();
            // The SSL duration is the gap between connecting and sending the request, measured
            // only for https and only when the request began at or after the connection: connected
            // at 2000 ms and request begin at 2150 ms gives 150.
            if (t.connectedTime != null && t.requestBeginTime != null && "https".equalsIgnoreCase(t.protocol)
                    && !t.requestBeginTime.before(t.connectedTime)) {
                t.sslDuration = t.requestBeginTime.getTime() - t.connectedTime.getTime();
            }
        }
        t.changed();
    }

    public static void responseHeaderReceived(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            Fields header = pe.getResponseHeader();
            t.responseHeader = header;
            // Non-HTTP headers have no status line, so -1 marks the status as absent.
            t.responseStatus = header instanceof HttpFields ? ((HttpFields) header).getResponseStatus() : -1;
            t.responseHeaderSize = pe.getResponseHeaderSize();
            t.responseBeginTime = pe.getResponseBeginTime() != null ? pe.getResponseBeginTime() : new Date();
        }
        t.changed();
    }

    public static void responseBodyReceived(Transaction t, ProxyEvent pe, byte[] bytes, int length) {
        synchronized (t) {
            t.responseBody.write(bytes, 0, length);
            // Unlike the request side, the event's size is taken as it is, without comparing to
            // the buffer.
            t.responseSize = pe.getResponseSize();
        }
    }

    public static void responseReceived(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            copyResponseEnd(t, pe);
        }
        t.changed();
    }

    public static void webSocketEstablished(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            t.webSocket = true;
        }
        t.changed();
    }

    public static void requestWebSocketMessageReceived(Transaction t, WebSocketMessage message) {
    }

    public static void responseWebSocketMessageReceived(Transaction t, WebSocketMessage message) {
    }

    /**
     * A fixed note explains why later frames of the stream are not shown as messages.
     */
    public static void requestWebSocketParsingAborted(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            t.notes.add("WebSocket parsing of the request stream was aborted");
        }
        t.changed();
    }

    public static void responseWebSocketParsingAborted(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            t.notes.add("WebSocket parsing of the response stream was aborted");
        }
        t.changed();
    }

    /**
     * Runs last for an exchange and may be the only response event if the exchange ended early.
     */
    public static void transactionCompleted(Transaction t, ProxyEvent pe) {
        synchronized (t) {
            // A header already recorded by responseHeaderReceived is kept; the event's header is
            // used only as a fallback.
            if (t.responseHeader == null && pe.getResponseHeader() != null) {
                t.responseHeader = pe.getResponseHeader();
                t.responseStatus = t.responseHeader instanceof HttpFields ? ((HttpFields) t.responseHeader).getResponseStatus() : -1;
            }
            copyResponseEnd(t, pe);
            t.exception = pe.getException();
            t.keptAlive = pe.isKeptAlive();
            // The event's own status wins; otherwise a recorded exception gives EXCEPTION and
            // anything else gives COMPLETE.
            t.status = pe.getStatus() != null ? pe.getStatus() : t.exception != null ? ProxyEventStatus.EXCEPTION : ProxyEventStatus.COMPLETE;
            copyNotes(t, pe);
        }
        t.changed();
    }

    /**
     * Overwrites the request-line fields on every call, but keeps an earlier request header when
     * the event has none.
     */
    private static void copyRequest(Transaction t, ProxyEvent pe) {
        t.method = pe.getMethod();
        t.protocol = pe.getProtocol();
        t.host = pe.getHost();
        t.port = pe.getPort();
        t.file = pe.getFile();
        t.protocolVersion = pe.getProtocolVersion();
        t.tunnel = pe.isTunnel();
        if (pe.getRequestHeader() != null) {
            t.requestHeader = pe.getRequestHeader();
        }
    }

    /**
     * Shared by responseReceived and transactionCompleted, so the size never shrinks between the
     * two calls and the end time defaults to now.
     */
    private static void copyResponseEnd(Transaction t, ProxyEvent pe) {
        t.responseSize = Math.max(pe.getResponseSize(), t.responseSize);
        t.responseBodyDecoded = pe.isResponseBodyDecoded();
        t.endTime = pe.getEndTime() != null ? pe.getEndTime() : new Date();
    }

    @SuppressWarnings("unchecked")
    private static void copyNotes(Transaction t, ProxyEvent pe) {
        // The attribute is cast unchecked; a missing attribute leaves the notes untouched.
        List<String> notes = (List<String>) pe.getAttribute(NOTES_ATTRIBUTE);
        if (notes != null) {
            // Iterates an array copy of the event's list and skips notes already present, so
            // repeated calls do not duplicate notes.
            for (String note : notes.toArray(new String[0])) {
                if (!t.notes.contains(note)) {
                    t.notes.add(note);
                }
            }
        }
    }

}
