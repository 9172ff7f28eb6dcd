/*
 * Chains the proxy under test to a small upstream proxy on a loopback socket and checks proxy
 * authentication. It covers Basic credentials for plain requests and for CONNECT, a 407 passed
 * back for wrong credentials, and an NTLM handshake of three messages. The upstream serves
 * requests on kept-alive connections and records each request line with its auth scheme in seen.
 * It answers 407 until the credentials match, then either echoes the request line or tunnels a
 * CONNECT to its target. startUpstream must run before proxyVia, which reads the upstream port,
 * and the server socket is closed after each test.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UpstreamProxyTest extends ProxyTestSupport {
   private ServerSocket upstream;
   /** What the upstream proxy saw: request lines and Proxy-Authorization schemes. */
   private final List<String> seen = new CopyOnWriteArrayList<>();

   /** A small upstream proxy asking for Basic (user:pass) or NTLM (DOM\\user) proxy authentication. */
   private void startUpstream(boolean ntlm) throws IOException {
      upstream = new ServerSocket(0);
      // Accepts until closing the socket makes accept throw, and serves each connection on its own
      // thread.
      new Thread(() -> {
         while (true) {
            try {
               Socket s = upstream.accept();
               new Thread(() -> serve(s, ntlm)).start();
            } catch (IOException e) {
               return;
            }
         }
      }).start();
   }

   private void serve(Socket s, boolean ntlm) {
      // The try closes the client socket once the loop ends through an IOException, which line
      // throws when the peer closes.
      try (s) {
         InputStream in = s.getInputStream();
         OutputStream out = s.getOutputStream();
         while (true) {
            String requestLine = line(in), l;
            Map<String, String> h = new HashMap<>();
            while (!(l = line(in)).isEmpty())
               h.put(l.substring(0, l.indexOf(':')).toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
            if (h.containsKey("content-length"))
               in.readNBytes(Integer.parseInt(h.get("content-length")));
            String auth = h.getOrDefault("proxy-authorization", "");
            // Logs only the scheme word, or empty brackets when no Proxy-Authorization was sent.
            seen.add(requestLine + " [" + auth.split(" ")[0] + "]");
            String challenge = null;
            // Basic passes only for the base64 form of user:pass.
            if (!ntlm && !auth.equals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes())))
               challenge = "Basic realm=\"up\"";
            if (ntlm && !auth.startsWith("NTLM "))
               challenge = "NTLM";
            else if (ntlm) {
               byte[] msg = Base64.getDecoder().decode(auth.substring(5));
               // Byte 8 of an NTLM message is the low byte of its type number. A type 1 message
               // gets a type 2 challenge built with a fixed 8-byte challenge and the domain DOM.
               if (msg[8] == 1)
                  challenge = "NTLM " + Base64.getEncoder().encodeToString(new Type2Message(new Type1Message(msg), "challeng".getBytes(), "DOM").toByteArray());
               else if (!(new Type3Message(msg).getUser().equals("user") && new Type3Message(msg).getDomain().equals("DOM")))
                  challenge = "NTLM";
            }
            if (challenge != null) {
               out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge + "\r\nContent-Length: 0\r\n\r\n").getBytes());
            } else if (requestLine.startsWith("CONNECT ")) {
               String[] target = requestLine.split(" ")[1].split(":");
               Socket o = new Socket(target[0], Integer.parseInt(target[1]));
               out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
               new Thread(() -> pipe(s, o)).start();
               pipe(o, s);
               return;
            } else {
               // Echoing the request line lets tests see that the upstream received the absolute
               // URL form.
               byte[] body = ("upstream: " + requestLine).getBytes(StandardCharsets.ISO_8859_1);
               out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
               out.write(body);
            }
            out.flush();
         }
      } catch (IOException e) {
         // connection ended
      }
   }

   /**
    * Copies until end of stream or an error; the sockets are closed by their owners.
    */
   private static void pipe(Socket from, Socket to) {
      try {
         from.getInputStream().transferTo(to.getOutputStream());
      } catch (IOException e) {
         // closed
      }
   }

   /**
    * Credentials go straight into the configuration; the NTLM test passes the domain in front of
    * the user name.
    */
   private int proxyVia(String user, String pass) throws IOException {
      ProxyConfiguration c = new ProxyConfiguration();
      c.setUpstreamProxyHost("127.0.0.1");
      c.setUpstreamProxyPort(upstream.getLocalPort());
      c.setUpstreamProxyUsername(user);
      c.setUpstreamProxyPassword(pass);
      return startProxy(c);
   }

   @Test
   void basicCredentialsForHttpAndConnect() throws Exception {
      startUpstream(false);
      int origin = startOrigin(SSLContextFactory.createDefaultServerContext("127.0.0.1"), x -> respond(x, 200, "tls origin".getBytes()));
      int port = proxyVia("user", "pass");
      try (Socket s = new Socket("127.0.0.1", port)) {
         // Port 1 is never contacted, because the upstream answers the request itself.
         String[] r = exchange(s, "POST http://127.0.0.1:1/x HTTP/1.1\r\nHost: 127.0.0.1:1\r\nContent-Length: 2\r\n\r\nhi");
         assertEquals("upstream: POST http://127.0.0.1:1/x HTTP/1.1", r[1]);
      }
      try (Socket s = new Socket("127.0.0.1", port)) {
         assertTrue(exchange(s, "CONNECT 127.0.0.1:" + origin + " HTTP/1.1\r\n\r\n")[0].startsWith("HTTP/1.1 200"));
         SSLSocket tls = (SSLSocket) SSLContextFactory.createClientContext(null, 0).getSocketFactory().createSocket(s, "127.0.0.1", origin, true);
         assertEquals("tls origin", exchange(tls, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n")[1]);
      }
      // Each request is sent once without credentials and again with Basic after the 407, for a
      // plain request and for CONNECT alike.
      assertEquals(List.of("POST http://127.0.0.1:1/x HTTP/1.1 []", "POST http://127.0.0.1:1/x HTTP/1.1 [Basic]", "CONNECT 127.0.0.1:" + origin + " HTTP/1.1 []",
            "CONNECT 127.0.0.1:" + origin + " HTTP/1.1 [Basic]"), seen);
   }

   @Test
   void wrongCredentialsGiveTheUpstream407() throws Exception {
      startUpstream(false);
      int port = proxyVia("user", "wrong");
      try (Socket s = new Socket("127.0.0.1", port)) {
         // The upstream keeps rejecting the wrong password, and its 407 reaches the client.
         assertTrue(exchange(s, "GET http://127.0.0.1:1/ HTTP/1.1\r\nHost: 127.0.0.1:1\r\n\r\n")[0].startsWith("HTTP/1.1 407"));
      }
   }

   @Test
   void ntlmHandshake() throws Exception {
      startUpstream(true);
      int port = proxyVia("DOM\\user", "pass");
      try (Socket s = new Socket("127.0.0.1", port)) {
         assertEquals("upstream: GET http://127.0.0.1:1/n HTTP/1.1", exchange(s, "GET http://127.0.0.1:1/n HTTP/1.1\r\nHost: 127.0.0.1:1\r\n\r\n")[1]);
      }
      // Three requests reach the upstream: the first without credentials, then two that carry NTLM
      // messages.
      assertEquals(3, seen.size(), seen.toString());
      assertTrue(seen.get(1).endsWith("[NTLM]") && seen.get(2).endsWith("[NTLM]"), seen.toString());
   }

   @AfterEach
   void stopUpstream() throws IOException {
      // Closing the server socket makes accept throw, which ends the accept thread.
      upstream.close();
   }
}
