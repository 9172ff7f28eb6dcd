/*
 * Runs real exchanges through the proxy and checks which ProxyListener calls each outcome
 * produces. A successful POST must give the full ordered sequence of stages. A listener throwing a
 * deny exception gives transactionBlocked, an abort exception gives cancelTransaction, and an
 * origin that refuses the connection gives transactionException.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.ProxyConfiguration;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class ListenerTest extends ProxyTestSupport {
   @Test
   void everyStageReachesTheListeners() throws Exception {
      int origin = startOrigin(null, x -> respond(x, 200, x.getRequestBody().readAllBytes()));
      // The hook throws at the header stage for two paths, so the proxy acts on the listener's
      // verdict before it contacts the origin.
      onCall = (m, e) -> {
         if (m.equals("receivedRequestHeader") && e.getFile().equals("/deny"))
            throw new ProxyDenyException("denied");
         if (m.equals("receivedRequestHeader") && e.getFile().equals("/abort"))
            throw new ProxyAbortException("aborted");
      };
      int port = startProxy(new ProxyConfiguration());
      String url = "http://127.0.0.1:" + origin;
      try (Socket s = new Socket("127.0.0.1", port)) {
         // The origin echoes the request body, so getting "body" back shows that the 4-byte body
         // was passed through.
         assertEquals("body", exchange(s, "POST " + url + "/ok HTTP/1.1\r\nHost: h\r\nContent-Length: 4\r\n\r\nbody")[1]);
      }
      awaitCall("transactionComplete " + url + "/ok");
      // receivingResponseBody appears twice for this one exchange, so one exchange can give more
      // than one body-chunk call.
      assertEquals("receivedRequestAddress,receivedRequestURL,receivedRequestHeader,resolvingRemote,connectingToRemote,connectedToRemote,"
            + "receivingRequestBody,receivedRequest,receivedResponseHeader,receivingResponseBody,receivingResponseBody,receivedResponse,transactionComplete,", callNames());

      try (Socket s = new Socket("127.0.0.1", port)) {
         assertTrue(exchange(s, "GET " + url + "/deny HTTP/1.1\r\nHost: h\r\n\r\n")[0].startsWith("HTTP/1.1 403"));
      }
      try (Socket s = new Socket("127.0.0.1", port)) {
         // An abort gives the client no response: the first read returns -1 because the connection
         // is closed.
         assertEquals(-1, exchange0(s, "GET " + url + "/abort HTTP/1.1\r\nHost: h\r\n\r\n"));
      }
      try (Socket s = new Socket("127.0.0.1", port)) {
         // Port 1 on loopback is expected to refuse the connection, which reaches the client as a
         // 502.
         assertTrue(exchange(s, "GET http://127.0.0.1:1/refused HTTP/1.1\r\nHost: h\r\n\r\n")[0].startsWith("HTTP/1.1 502"));
      }
      awaitCall("transactionBlocked " + url + "/deny");
      awaitCall("cancelTransaction " + url + "/abort");
      awaitCall("transactionException http://127.0.0.1:1/refused");
   }

   /**
    * Reads a single byte, which is enough to tell a closed connection from a reply.
    */
   private static int exchange0(Socket s, String request) throws Exception {
      s.getOutputStream().write(request.getBytes());
      return s.getInputStream().read();
   }
}
