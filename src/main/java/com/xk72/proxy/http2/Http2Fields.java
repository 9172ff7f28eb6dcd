/*
 * Holds an HTTP/2 header set in the shared HttpFields lists, keeping the request and response line
 * as the pseudo-header fields :method, :scheme, :authority, :path and :status instead of a
 * separate first line. The setters write or remove those fields. getFirstLine, getDisplayString
 * and getRequestString rebuild an HTTP/1-style line from them on demand, which is why the
 * inherited first-line read and write hooks do nothing and setFirstLine refuses. Cookies are kept
 * one per field and joined on read. A side set records which name/value pairs were added as
 * sensitive.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.ProxyLineReader;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Http2Fields extends HttpFields implements Serializable {

    private static final long serialVersionUID = 1L;

    private static String PROTOCOL_VERSION = "HTTP/2.0";

    private static final String SCHEME_SEPARATOR = "://";
    private static String PSEUDO_STATUS = ":status";
    private static String PSEUDO_METHOD = ":method";
    private static String PSEUDO_SCHEME = ":scheme";
    private static String PSEUDO_AUTHORITY = ":authority";
    private static String PSEUDO_PATH = ":path";
    private static final String COOKIE_SEPARATOR = "; ";

    /**
     * Exact, case-sensitive match against the five pseudo-header names; ":Status" or ":protocol"
     * return false.
     */
    public static boolean isPseudoHeader(String name) {
        if (PSEUDO_STATUS.equals(name) || PSEUDO_METHOD.equals(name) || PSEUDO_SCHEME.equals(name) || PSEUDO_AUTHORITY.equals(name) || PSEUDO_PATH.equals(name)) {
            return true;
        }
        return false;
    }	

    /**
     * Holds keys built by sensitiveKey rather than raw names: a cookie is recorded per cookie
     * name, and any other field per field name.
     */
    protected Set<String> sensitiveFields;

    private boolean pushPromise = false;
    /**
     * Decides whether getFirstLine includes scheme and authority; being transient, it reads false
     * after deserialization, and clone does not carry it over.
     */
    private transient boolean secureRequest = false;

    public Http2Fields() {
        sensitiveFields = new HashSet<String>();
    }

    public void reset() {
        super.reset();
    }

    /**
     * Copies the field lists and the sensitive set into new collections, so edits to the clone do
     * not reach this object; secureRequest stays false, so the clone's getFirstLine uses the
     * path-only form.
     */
    public Http2Fields clone() {
        Http2Fields http2Fields = new Http2Fields();
        http2Fields.pushPromise = pushPromise;

        http2Fields.fieldNames = new ArrayList<String>(fieldNames);
        http2Fields.fieldValues = new ArrayList<String>(fieldValues);
        http2Fields.sensitiveFields = new HashSet<String>(sensitiveFields);

        return http2Fields;
    }

    public void setPushPromise(boolean pushPromise) {
        this.pushPromise = pushPromise;
    }

    public boolean isPushPromise() {
        return this.pushPromise;
    }

    /**
     * A negative status removes :status, which makes getResponseStatus report -1 so the fields
     * read as a request again.
     */
    public void setStatus(int status) {
        if (status < 0) {
            removeField(PSEUDO_STATUS);
        } else {
            setField(PSEUDO_STATUS, String.valueOf(status));
        }
    }

    public void setMethod(String method) {
        setOrRemoveField(PSEUDO_METHOD, method);
    }

    public void setScheme(String scheme) {
        setOrRemoveField(PSEUDO_SCHEME, scheme);
    }

    public void setAuthority(String authority) {
        setOrRemoveField(PSEUDO_AUTHORITY, authority);
    }

    public String getHost() {
        return getField(PSEUDO_AUTHORITY);
    }

    public void setHost(String host) {
        setAuthority(host);
    }

    /**
     * Joins every Cookie value with "; ", so values a=1 and b=2 give "a=1; b=2"; returns null when
     * there are none.
     */
    public String getCookies() {
        String[] cookies = getFieldValues("Cookie");
        if (cookies == null) return null;

        StringBuilder cookieBuilder = new StringBuilder();
        boolean first = true;
        for (String cookie : cookies) {
            if (first) {
                first = false;
            } else {
                cookieBuilder.append(COOKIE_SEPARATOR);
            }
            cookieBuilder.append(cookie);
        }
        return cookieBuilder.toString();
    }

    /**
     * Splits on ';' and adds each trimmed piece as its own lower-case cookie field, so "a=1; b=2"
     * becomes two fields. A null argument only removes, while an empty string leaves one empty
     * cookie field.
     */
    public void setCookies(String cookies) {
        this.removeField("Cookie");

        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                addField("Cookie".toLowerCase(), cookie.trim());
            }
        }
    }

    public void setPath(String fullPath) {
        setOrRemoveField(PSEUDO_PATH, fullPath);
    }

    private void setOrRemoveField(String fieldName, String value) {
        if (value == null) {
            removeField(fieldName);
        } else {
            setField(fieldName, value);
        }
    }

    protected void writeFirstLine(ByteArrayOutputStream out) {
    }

    protected void readFirstLine(ProxyLineReader reader) {
    }

    protected boolean isEmpty() {
        return false;
    }

    /**
     * A parseable :status wins, giving for example "HTTP/2.0 204". Otherwise a request line needs
     * :method, and its target includes scheme and authority only when secureRequest is set.
     */
    public String getFirstLine() {
        int status = getResponseStatus();
        if (status >= 0) {
            return PROTOCOL_VERSION + ' ' + status;
        }

        String requestMethod = getField(PSEUDO_METHOD);
        if (requestMethod == null) return null;
        return requestMethod + ' ' + buildRequestString(secureRequest) + ' ' + PROTOCOL_VERSION;
    }

    /**
     * Like getFirstLine but always uses the full target with the scheme, and returns "<empty>"
     * instead of null when there is no method.
     */
    public String getDisplayString() {
        int status = getResponseStatus();
        if (status >= 0) {
            return PROTOCOL_VERSION + ' ' + status;
        }

        String requestMethod = getField(PSEUDO_METHOD);
        if (requestMethod == null) return "<empty>";
        return requestMethod + ' ' + getRequestString() + ' ' + PROTOCOL_VERSION;
    }

    public void setFirstLine(String firstLine) {
        throw new UnsupportedOperationException();
    }

    public String getRequestMethod() {
        return getField(PSEUDO_METHOD);
    }

    public String getRequestString() {
        return buildRequestString(true);
    }

    private String buildRequestString(boolean includeScheme) {
        String scheme = getField(PSEUDO_SCHEME);
        String authority = getField(PSEUDO_AUTHORITY);
        String path = getField(PSEUDO_PATH);

        if (authority == null || "*".equals(path)) {
            return path;
        } else if (scheme != null || path != null) {
            if (includeScheme) {
                return scheme + SCHEME_SEPARATOR + authority + path;
            } else {
                return path;
            }
        } else {
            return authority;
        }
    }

    public String getRequestProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public String getResponseProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    /**
     * -1 stands for no status, both when :status is absent and when it is not a whole number.
     */
    public int getResponseStatus() {
        String status = getField(PSEUDO_STATUS);
        if (status == null) return -1;
        try {
            return Integer.parseInt(status);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getResponseStatusDescription() {
        return null;
    }

    public void setResponseStatus(String protocolVersion, int status, String statusText) {
        setStatus(status);
    }

    /**
     * Builds the authority form for tunnels: a negative port falls back to 443, so host h with
     * port -1 gives "h:443", and scheme and path are removed.
     */
    public void setConnect(String host, int port, String requestProtocolVersion) {
        setMethod("CONNECT");
        setAuthority(host + ':' + (port < 0 ? 443 : port));
        setScheme(null);
        setPath(null);
    }

    public void setRequestFields(String method, String strScheme, String destinationHost, int destinationPort, String destinationPath, String destinationQuery, boolean secureRequest) {
        this.secureRequest = secureRequest;

        setMethod(method);
        setScheme(strScheme);
        // A negative port leaves the port out of :authority, while port 8080 gives host:8080.
        setAuthority(destinationHost + (destinationPort < 0 ? "" : ":" + destinationPort));
        setPath(destinationPath);
    }

    public double getHttpVersion() {
        return 2.0;
    }

    /**
     * The field is added even when sensitive; the flag only records its key for isSensitive.
     */
    public void addField(String name, String value, boolean sensitive) {
        super.addField(name, value);
        if (sensitive) {
            sensitiveFields.add(sensitiveKey(name, value));
        }
    }

    public boolean isSensitive(String name, String value) {
        return sensitiveFields.contains(sensitiveKey(name, value));
    }

    /**
     * A null name or value keys by name alone. A Cookie value keys by its cookie name, so
     * "sid=abc" and "sid=xyz" added under "cookie" share the key "cookie:sid". The name keeps its
     * own case, so lookups must spell it the same way.
     */
    private static String sensitiveKey(String name, String value) {
        if (name == null || value == null) return name;

        if (name.equalsIgnoreCase("Cookie")) {
            int pos = value.indexOf('=');
            String cookieName = pos < 0 ? value : value.substring(0, pos);
            return name + ':' + cookieName.trim();
        } else {
            return name;
        }
    }
}
