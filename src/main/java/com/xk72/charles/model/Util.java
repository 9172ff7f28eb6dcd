package com.xk72.charles.model;

import com.xk72.charles.lib.ProtocolPorts;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class Util {

    /**
     * Shared parse-only handler. Passing it to the URL constructor lets normalize accept schemes
     * that have no registered stream handler.
     */
    private static final URLStreamHandler dummyHandler = new DummyHandler();

    /**
     * Tries the URL's own default port first, catching NoSuchMethodError where that method is
     * absent, then falls back to ProtocolPorts; it returns -1 if neither knows the scheme.
     */
    private static int getPortOrDefault(URL url) {
        int port = -1;
        try {
            port = url.getDefaultPort();
        } catch (NoSuchMethodError e) {
            // ignore
        }
        if (port < 0) {
            try {
                port = ProtocolPorts.getPort(url.getProtocol());
            } catch (UnsupportedProtocolException e) {
                // ignore
            }
        }
        return port;
    }

    public static URL withDefaultPort(URL url) throws MalformedURLException {
        if (url.getPort() == -1) {
            return new URL(url.getProtocol(), url.getHost(), getPortOrDefault(url), url.getFile() != null ? url.getFile() : "");
        } else {
            return url;
        }
    }

    public static String normalize(String url) throws MalformedURLException {
        URL u = new URL(null, url, dummyHandler);
        return buildUrl(u.getProtocol(), u.getHost(), u.getPort(), u.getFile());
    }

    private static String toUrlString(URL url) {
        return buildUrl(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
    }

    public static String urlOf(Transaction transaction) {
        return buildUrl(transaction.getProtocol(), transaction.getHost(), transaction.getPort(), transaction.getFile());
    }

    private static String buildUrl(String protocol, String host, int port, String file) {
        if (port < 0) {
            try {
                port = ProtocolPorts.getPort(protocol);
            } catch (UnsupportedProtocolException e) {
                // ignore
            }
        }

        // The port length only sizes the buffer: the digit count for 80 or 443, and 5 otherwise.
        // StringBuffer grows if the estimate is too small.
        int portLength = port == 80 ? 2 : port == 443 ? 3 : 5;
        if (file == null || file.isEmpty()) {
            file = "/";
        }
        int maxSize = 4 + protocol.length() + host.length() + portLength + file.length();
        StringBuffer sb = new StringBuffer(maxSize);
        sb.append(protocol);
        sb.append("://");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append(file);
        return sb.toString();
    }

    /**
     * Stream handler that only parses URLs and reports no default port.
     */
    public static class DummyHandler extends URLStreamHandler {

        @Override
        protected int getDefaultPort() {
            return -1;
        }

        @Override
        protected URLConnection openConnection(URL u) {
            // The handler only parses; any attempt to open a connection on a URL built with it
            // fails.
            throw new UnsupportedOperationException();
        }

    }

}
