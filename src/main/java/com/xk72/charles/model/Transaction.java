package com.xk72.charles.model;

import com.xk72.charles.lib.ProtocolPorts;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * One recorded exchange. Its state is filled in by TransactionEvents as the proxy reports progress.
 * Equality is identity.
 */
public class Transaction extends ModelNode implements TimedObject, ContainedNodesProvider {

    final Object channel;

    /**
     * These fields are filled in by TransactionEvents. The getters read them under this object's
     * lock.
     */
    String method;
    String protocol;
    String host;
    /**
     * Stays -1 until a port is given; toString and Session treat -1 as "no port".
     */
    int port = -1;
    String file;
    String protocolVersion;
    InetAddress remoteAddress;
    boolean tunnel;
    boolean keptAlive;
    boolean webSocket;

    Fields requestHeader;
    Fields responseHeader;
    int responseStatus = -1;
    /**
     * Initial capacity 0, so an exchange without a body holds no buffer.
     */
    final ByteArrayOutputStream requestBody = new ByteArrayOutputStream(0);
    final ByteArrayOutputStream responseBody = new ByteArrayOutputStream(0);
    /**
     * When true, the stored response body already has its Content-Encoding undone, and decoding is
     * skipped.
     */
    boolean responseBodyDecoded;

    Date startTime;
    Date requestBeginTime;
    Date requestCompleteTime;
    Date responseBeginTime;
    Date endTime;
    Date resolvingTime;
    Date connectingTime;
    Date connectedTime;
    /**
     * Boxed, so that null can mean "unknown".
     */
    Long dnsDuration;
    Long connectDuration;
    Long sslDuration;

    long requestSize;
    long responseSize;
    int requestHeaderSize;
    int responseHeaderSize;

    ProxyEventStatus status;
    Exception exception;
    final List<String> notes = new ArrayList<String>();
    /**
     * Guarded by its own lock, not by this object's lock.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Guarded by its own lock, like properties.
     */
    private final List<ModelNode> contained = new ArrayList<ModelNode>();

    /** @param channel the proxy channel the exchange runs on; only stored */
    public Transaction(Object channel) {
        this.channel = channel;
    }

    public synchronized String getMethod() {
        return method;
    }

    public synchronized String getProtocol() {
        return protocol;
    }

    public synchronized String getHost() {
        return host;
    }

    /** The port as requested, or -1 when the URL gave none. */
    public synchronized int getPort() {
        return port;
    }

    /** The path with its query, e.g. /a/b?c=d; null for a bare CONNECT. */
    public synchronized String getFile() {
        return file;
    }

    /** The path without its query. */
    public synchronized String getPath() {
        // For example "/a/b?c=d" gives "/a/b".
        if (file == null) {
            return null;
        }
        int q = file.indexOf('?');
        return q == -1 ? file : file.substring(0, q);
    }

    /** The query after '?', or null. */
    public synchronized String getQuery() {
        // "/a?" gives "" rather than null.
        int q = file == null ? -1 : file.indexOf('?');
        return q == -1 ? null : file.substring(q + 1);
    }

    public synchronized String getProtocolVersion() {
        return protocolVersion;
    }

    public synchronized InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public synchronized boolean isTunnel() {
        return tunnel;
    }

    public synchronized boolean isKeptAlive() {
        return keptAlive;
    }

    public synchronized Fields getRequestHeader() {
        return requestHeader;
    }

    public synchronized Fields getResponseHeader() {
        return responseHeader;
    }

    /** The response status code, or -1 before a response header. */
    public synchronized int getResponseStatus() {
        return responseStatus;
    }

    public synchronized boolean hasRequestBody() {
        return requestBody.size() > 0;
    }

    public synchronized boolean hasResponseBody() {
        return responseBody.size() > 0;
    }

    /** The request body as sent, or null if there is none. */
    public synchronized byte[] getRequestBody() {
        // Each call returns a new copy. An empty body gives null, not an empty array.
        return requestBody.size() > 0 ? requestBody.toByteArray() : null;
    }

    /** The response body as received by the proxy, or null if there is none. */
    public synchronized byte[] getResponseBody() {
        return responseBody.size() > 0 ? responseBody.toByteArray() : null;
    }

    /** The request body with its Content-Encoding undone, or null if there is none. */
    public byte[] getDecodedRequestBody() throws IOException {
        byte[] body;
        Fields headers;
        // The body and headers are snapshotted under the lock, so decompression runs without
        // holding it.
        synchronized (this) {
            body = getRequestBody();
            headers = requestHeader;
        }
        // Corrupt compressed data throws IOException while reading.
        return body == null ? null : decode(new ByteArrayInputStream(body), headers).readAllBytes();
    }

    /** A fresh stream over the response body with its Content-Encoding undone; empty if none. */
    public InputStream getDecodedResponseBodyStream() throws IOException {
        byte[] body;
        Fields headers;
        synchronized (this) {
            // Uses toByteArray directly rather than getResponseBody, so an empty body gives an
            // empty stream instead of null.
            body = responseBody.toByteArray();
            // Null headers make decode return the bytes unchanged.
            headers = responseBodyDecoded ? null : responseHeader;
        }
        return decode(new ByteArrayInputStream(body), headers);
    }

    public byte[] getDecodedResponseBody() throws IOException {
        try (InputStream in = getDecodedResponseBodyStream()) {
            return in.readAllBytes();
        }
    }

    private static InputStream decode(InputStream in, Fields headers) throws IOException {
        // Only a single coding is undone. Any other value, including a list such as "gzip, br",
        // leaves the bytes as they are.
        String encoding = headers != null ? headers.getField("Content-Encoding") : null;
        if (encoding == null) {
            return in;
        }
        encoding = encoding.trim();
        if (encoding.equalsIgnoreCase("gzip") || encoding.equalsIgnoreCase("x-gzip")) {
            // GZIPInputStream reads the gzip header in its constructor, so a bad header throws
            // IOException here.
            return new GZIPInputStream(in);
        } else if (encoding.equalsIgnoreCase("deflate")) {
            // The default Inflater expects the zlib wrapper around the deflate data.
            return new InflaterInputStream(in);
        }
        return in;
    }

    @Override
    public synchronized Date getStartTime() {
        return startTime;
    }

    @Override
    public synchronized Date getEndTime() {
        return endTime;
    }

    public synchronized Date getRequestBeginTime() {
        return requestBeginTime;
    }

    public synchronized Date getRequestCompleteTime() {
        return requestCompleteTime;
    }

    public synchronized Date getResponseBeginTime() {
        return responseBeginTime;
    }

    /** Milliseconds spent resolving the remote host, or null if unknown. */
    public synchronized Long getDnsDuration() {
        return dnsDuration;
    }

    /** Milliseconds spent opening the connection to the remote host, or null if unknown. */
    public synchronized Long getConnectDuration() {
        return connectDuration;
    }

    /** Milliseconds from connecting to a secure remote host until the request went out, or null. */
    public synchronized Long getSslDuration() {
        return sslDuration;
    }

    /** Request body size in bytes, as counted by the proxy. */
    public synchronized long getRequestSize() {
        return requestSize;
    }

    /** Response body size in bytes, as counted by the proxy (before any decoding). */
    public synchronized long getResponseSize() {
        return responseSize;
    }

    public synchronized int getRequestHeaderSize() {
        return requestHeaderSize;
    }

    public synchronized int getResponseHeaderSize() {
        return responseHeaderSize;
    }

    /** Null while the exchange is in progress. */
    public synchronized ProxyEventStatus getStatus() {
        return status;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized List<String> getNotes() {
        // A copy, so callers cannot change the notes.
        return new ArrayList<String>(notes);
    }

    public Object getProperty(String name) {
        synchronized (properties) {
            return properties.get(name);
        }
    }

    public void setProperty(String name, Object value) {
        synchronized (properties) {
            properties.put(name, value);
        }
    }

    /** The requests grouped under this one because they named it as their referer. */
    @Override
    public List<ModelNode> getContained() {
        synchronized (contained) {
            return new ArrayList<ModelNode>(contained);
        }
    }

    void addContained(ModelNode node) {
        synchronized (contained) {
            contained.add(node);
        }
        // Called outside the contained lock, so listeners do not run while it is held.
        changed();
    }

    @Override
    public Date getEarliestStartTime() {
        // Only this transaction's own start counts, not its children or contained nodes.
        return getStartTime();
    }

    /** The end time, or else the latest of the times recorded so far. */
    @Override
    public synchronized Date getLatestTime() {
        Date latest = null;
        // The order of the array does not matter; the latest non-null time wins, which gives a
        // value even while the exchange is in progress.
        for (Date d : new Date[] { startTime, requestBeginTime, requestCompleteTime, responseBeginTime, endTime }) {
            if (d != null && (latest == null || d.after(latest))) {
                latest = d;
            }
        }
        return latest;
    }

    @Override
    public synchronized long getDuration() {
        // -1 until endTime is set, unlike ModelNode, which falls back to the latest time.
        return startTime != null && endTime != null ? endTime.getTime() - startTime.getTime() : -1;
    }

    @Override
    public synchronized long getTotalRequestSize() {
        // Header bytes plus body bytes; the int is widened to long before adding.
        return requestHeaderSize + requestSize;
    }

    @Override
    public synchronized long getTotalResponseSize() {
        return responseHeaderSize + responseSize;
    }

    /** The URL text, e.g. https://host/path?q (the port shown only when not the default), or host:port for a bare CONNECT. */
    @Override
    public synchronized String toString() {
        // A bare CONNECT shows as host:port, and the port may be -1.
        if (file == null && "CONNECT".equals(method)) {
            return host + ":" + port;
        }
        StringBuilder sb = new StringBuilder().append(protocol).append("://").append(host);
        try {
            // The default port is left out, for example https on 443; 8443 is shown. -1
            // short-circuits and shows nothing.
            if (port >= 0 && port != ProtocolPorts.getPort(protocol)) {
                sb.append(':').append(port);
            }
        } catch (UnsupportedProtocolException e) {
            // Reached only for port >= 0, since getPort is called only after that check passes.
            sb.append(':').append(port);
        }
        // A null or empty file prints as "/".
        return sb.append(file == null || file.isEmpty() ? "/" : file).toString();
    }

    @Override
    public final boolean equals(Object o) {
        // Identity equality, so maps and list removals match only this exact object, even when two
        // transactions share a URL.
        return this == o;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

}
