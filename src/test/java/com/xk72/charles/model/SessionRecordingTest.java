/*
 * Sends one POST through a running ProxyServer to a local HttpServer and checks the transaction
 * that a SessionTransactionRecorder listener records into a session. The origin answers 201 with a
 * gzip-compressed HTML body, so the checks cover raw and decoded bodies, sizes, header sizes and
 * timings. Both servers bind port 0 and the test reads back the ports they got, and finally stops
 * both before the session is inspected.
 */
package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyListenerMulticaster;
import com.xk72.proxy.ProxyServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** An exchange through the real proxy, recorded into a session. */
class SessionRecordingTest {

    @Test
    void exchangeThroughTheProxyBecomesOneTransaction() throws Exception {
        // Points the configuration at a fresh temp file before the proxy is built.
        System.setProperty("xk72.config", new File(Files.createTempDirectory("xk72model").toFile(), "config.xml").getPath());
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", x -> {
            // The request body is drained before the response is sent.
            x.getRequestBody().readAllBytes();
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write("<html>hi</html>".getBytes(StandardCharsets.UTF_8));
            }
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            // The length given is the compressed size, so the body is sent with a fixed length.
            x.sendResponseHeaders(201, gz.size());
            x.getResponseBody().write(gz.toByteArray());
            x.close();
        });
        origin.start();
        Session session = new Session();
        ProxyListenerMulticaster listeners = new ProxyListenerMulticaster();
        listeners.addListener(new SessionTransactionRecorder(session));
        ProxyConfiguration config = new ProxyConfiguration();
        // Port 0 lets the system pick a free port; proxy.getPort gives the one in use.
        config.setPort(0);
        ProxyServer proxy = new ProxyServer(config, listeners);
        proxy.start();
        int port = origin.getAddress().getPort();
        try (Socket s = new Socket("127.0.0.1", proxy.getPort())) {
            // the client's close, not the origin's response, ends the connection once the exchange is complete
            s.getOutputStream().write(("POST http://127.0.0.1:" + port + "/page?q=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/plain\r\n"
                    + "Content-Length: 5\r\nConnection: close\r\n\r\nhello").getBytes(StandardCharsets.ISO_8859_1));
            // Bounds the read below, so a connection that never closes fails the test after ten
            // seconds instead of hanging.
            s.setSoTimeout(10000);
            // Reads until the connection closes.
            String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(r.startsWith("HTTP/1.1 201"), r);
        } finally {
            proxy.stop();
            origin.stop(0);
        }
        assertEquals(1, session.getChildCount());
        Host host = (Host) session.getChildren().get(0);
        // The host text is scheme, address and port; the transaction text adds path and query,
        // while getPath drops the query.
        assertEquals("http://127.0.0.1:" + port, host.toString());
        Transaction t = (Transaction) host.getChildren().get(0);
        assertEquals(ProxyEventStatus.COMPLETE, t.getStatus());
        assertEquals("http://127.0.0.1:" + port + "/page?q=1", t.toString());
        assertEquals("/page", t.getPath());
        assertEquals("text/plain", t.getRequestHeader().getField("Content-Type"));
        assertArrayEquals("hello".getBytes(), t.getDecodedRequestBody());
        assertEquals(201, t.getResponseStatus());
        // The decoded stream undoes the gzip Content-Encoding.
        assertEquals("<html>hi</html>", new String(t.getDecodedResponseBodyStream().readAllBytes(), StandardCharsets.UTF_8));
        // The response size equals the length of the body as stored, and the request size is the
        // five bytes of hello.
        assertEquals(t.getResponseBody().length, t.getResponseSize());
        assertEquals(5, t.getRequestSize());
        assertTrue(t.getRequestHeaderSize() > 0 && t.getResponseHeaderSize() > 0, "header sizes");
        // Request completion, response start and end must not run backwards; equal times pass.
        assertFalse(t.getRequestCompleteTime().after(t.getResponseBeginTime()) || t.getResponseBeginTime().after(t.getEndTime()));
        assertTrue(t.getConnectDuration() != null && t.getDnsDuration() != null, "timings");
    }

}
