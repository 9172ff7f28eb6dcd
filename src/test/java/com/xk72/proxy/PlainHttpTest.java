/*
 * Sends plain HTTP requests through the proxy to a loopback origin and checks what comes back. On
 * one kept-alive connection it sends a query string, a fixed-length body, a chunked body and a
 * gzip response; an HTTP/1.0 client follows on a second connection. The origin echoes method, URI
 * and body, or returns a gzipped body for /gz. The events recorded by the listener then show which
 * requests reused the client connection.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.ProxyConfiguration;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class PlainHttpTest extends ProxyTestSupport {
   @Test
   void relaysRequestsOnOneKeptAliveConnection() throws Exception {
      int origin = startOrigin(null, x -> {
         byte[] in = x.getRequestBody().readAllBytes();
         if (x.getRequestURI().getPath().equals("/gz")) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
               out.write("zipped body".getBytes());
            }
            respond(x, 200, gz.toByteArray(), "Content-Encoding", "gzip");
         } else {
            // The echoed text lets each assertion check method, path with query, and body as the
            // origin received them.
            respond(x, 200, (x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(in)).getBytes());
         }
      });
      int port = startProxy(new ProxyConfiguration());
      String base = "http://127.0.0.1:" + origin;
      try (Socket s = new Socket("127.0.0.1", port)) {
         String[] r = exchange(s, "GET " + base + "/a?q=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
         assertTrue(r[0].startsWith("HTTP/1.1 200"), r[0]);
         assertEquals("GET /a?q=1 ", r[1]);
         r = exchange(s, "POST " + base + "/p HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 5\r\n\r\nhello");
         assertEquals("POST /p hello", r[1]);
         // Two chunks of 3 and 4 bytes must reach the origin as the 7 bytes abcdefg.
         r = exchange(s, "POST " + base + "/c HTTP/1.1\r\nHost: 127.0.0.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n4\r\ndefg\r\n0\r\n\r\n");
         assertEquals("POST /c abcdefg", r[1]);
         r = exchange(s, "GET " + base + "/gz HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
         assertTrue(r[0].toLowerCase().contains("content-encoding: gzip"), r[0]);
         // ISO-8859-1 maps each character back to exactly one byte, so the gzip data survives the
         // trip through a String.
         byte[] zipped = r[1].getBytes(StandardCharsets.ISO_8859_1);
         assertEquals("zipped body", new String(new GZIPInputStream(new java.io.ByteArrayInputStream(zipped)).readAllBytes()));
      }
      try (Socket s = new Socket("127.0.0.1", port)) {
         // an HTTP/1.0 client gets the body decoded, and it can't read chunked framing
         String[] r = exchange(s, "GET " + base + "/gz HTTP/1.0\r\n\r\n");
         assertFalse(r[0].toLowerCase().contains("chunked"), r[0]);
         assertEquals("zipped body", r[1]);
      }
      long kept = events.stream().filter(ProxyEvent::isKeptAlive).count();
      // Of the five requests, the three after the first on the first socket are kept alive; the
      // HTTP/1.0 request opens a new connection.
      assertEquals(3, kept, "requests after the first reuse the client connection");
   }

}
