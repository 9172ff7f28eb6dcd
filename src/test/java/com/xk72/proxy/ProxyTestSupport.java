/*
 * Base for the proxy tests. It starts loopback origin servers and a ProxyServer whose one listener
 * is a dynamic proxy that records each ProxyListener call, and it offers raw-socket helpers that
 * send a request and read one response. Calls and events are held in copy-on-write lists because
 * the proxy's threads write to them while the test thread reads. onCall lets a test throw from a
 * chosen listener call. startProxy and startOrigin register what they start, so stopAll can shut
 * it all down after each test.
 */
package com.xk72.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.ProxyConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Loopback origin servers, the proxy under test and a recording listener.
 */
abstract class ProxyTestSupport {
   protected ProxyServer proxy;
   protected final List<HttpServer> origins = new CopyOnWriteArrayList<>();
   /** Listener calls as "method event-url". */
   protected final List<String> calls = new CopyOnWriteArrayList<>();
   protected final List<ProxyEvent> events = new CopyOnWriteArrayList<>();
   /** Called for each listener call; may throw what the listener method declares. */
   protected volatile Hook onCall = (m, e) -> {
   };

   interface Hook {
      void call(String method, ProxyEvent e) throws Exception;
   }

   @BeforeAll
   static void settingsFile() throws IOException {
      if (System.getProperty("xk72.config") != null)
         return;
      File dir = Files.createTempDirectory("xk72proxy").toFile();
      System.setProperty("xk72.config", new File(dir, "config.xml").getPath());
   }

   protected int startProxy(ProxyConfiguration config) throws IOException {
      // Port 0 lets the system pick a free port, which getPort then reports.
      config.setPort(0);
      ProxyListenerMulticaster plm = new ProxyListenerMulticaster();
      plm.addListener((ProxyListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProxyListener.class }, (p, m, a) -> {
         // Methods declared on Object, such as equals and hashCode, are answered by this test
         // instance, so they never reach the recording code.
         if (m.getDeclaringClass() == Object.class)
            return m.invoke(this, a);
         ProxyEvent e = (ProxyEvent) a[0];
         calls.add(m.getName() + " " + e.getURL());
         // events holds each event once, in the order first seen, even though one event gets many
         // calls.
         if (!events.contains(e))
            events.add(e);
         // The hook runs after recording, so a call is in calls even when the hook throws.
         onCall.call(m.getName(), e);
         return null;
      }));
      proxy = new ProxyServer(config, plm);
      proxy.start();
      return proxy.getPort();
   }

   /** Serves handler on 127.0.0.1, over TLS when ssl is given. */
   protected int startOrigin(SSLContext ssl, HttpHandler handler) throws IOException {
      InetSocketAddress addr = new InetSocketAddress("127.0.0.1", 0);
      HttpServer s = ssl == null ? HttpServer.create(addr, 0) : HttpsServer.create(addr, 0);
      if (ssl != null)
         ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl));
      s.createContext("/", handler);
      s.start();
      origins.add(s);
      return s.getAddress().getPort();
   }

   protected static void respond(HttpExchange x, int status, byte[] body, String... headers) throws IOException {
      for (int i = 0; i < headers.length; i += 2)
         x.getResponseHeaders().add(headers[i], headers[i + 1]);
      // An empty body is sent with length -1, which HttpServer treats as no body; a length of 0
      // would mean chunked.
      x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = x.getResponseBody()) {
         out.write(body);
      }
   }

   /** Sends a raw request on the socket and reads one response: status line, headers, then body. */
   protected static String[] exchange(Socket s, String request) throws IOException {
      s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      s.getOutputStream().flush();
      InputStream in = s.getInputStream();
      String head = "", line;
      long length = -1;
      boolean chunked = false;
      // Header lines are joined with "\n" until the blank line that ends the head.
      while (!(line = line(in)).isEmpty()) {
         head += line + "\n";
         String l = line.toLowerCase();
         if (l.startsWith("content-length:"))
            length = Long.parseLong(l.substring(15).trim());
         if (l.startsWith("transfer-encoding:") && l.contains("chunked"))
            chunked = true;
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (chunked) {
         // Each chunk-size line is hex. The line read after each chunk takes its trailing CRLF,
         // the zero-size chunk ends the loop, and the read that follows takes the final blank
         // line.
         for (int n; (n = Integer.parseInt(line(in).trim(), 16)) > 0; line(in))
            body.write(in.readNBytes(n));
         line(in);
      } else if (length >= 0) {
         body.write(in.readNBytes((int) length));
      } else if (!head.startsWith("HTTP/1.1 200 Connection established")) {
         body.write(in.readAllBytes());
      }
      return new String[] { head, body.toString(StandardCharsets.ISO_8859_1) };
   }

   protected static String line(InputStream in) throws IOException {
      StringBuilder sb = new StringBuilder();
      // Reads one byte at a time so nothing past the line is taken from the stream before the body
      // or a later TLS layer reads it; CR is dropped and LF ends the line.
      for (int b; (b = in.read()) != '\n';) {
         if (b < 0)
            throw new IOException("closed");
         if (b != '\r')
            sb.append((char) b);
      }
      return sb.toString();
   }

   /** Waits up to 10 s for a listener call, which may come after the client has the response. */
   protected void awaitCall(String call) throws InterruptedException {
      // 1000 tries with a 10 ms sleep give the 10 s limit; on failure the message lists every call
      // seen.
      for (int i = 0; !calls.contains(call); i++, Thread.sleep(10))
         org.junit.jupiter.api.Assertions.assertTrue(i < 1000, call + " not in " + calls);
   }

   protected String callNames() {
      StringBuilder sb = new StringBuilder();
      for (String c : calls)
         sb.append(c, 0, c.indexOf(' ')).append(',');
      return sb.toString();
   }

   @AfterEach
   void stopAll() {
      // proxy is null when a test never started one.
      if (proxy != null)
         proxy.stop();
      for (HttpServer s : origins)
         s.stop(0);
   }

}
