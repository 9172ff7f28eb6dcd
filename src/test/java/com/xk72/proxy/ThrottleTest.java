/*
 * Checks throttling: 24000 bytes sent through a proxy limited to 16000 bytes per second take 1.5 s
 * at that exact rate, and the test accepts anything from 1.2 s up to 10 s.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.ProxyConfiguration;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class ThrottleTest extends ProxyTestSupport {
   @Test
   void remoteConnectionsKeepToTheConfiguredRate() throws Exception {
      int origin = startOrigin(null, x -> respond(x, 200, new byte[24000]));
      ProxyConfiguration config = new ProxyConfiguration();
      config.setThrottleBytesPerSecond(16000);
      int port = startProxy(config);
      long start = System.nanoTime();
      try (Socket s = new Socket("127.0.0.1", port)) {
         assertEquals(24000, exchange(s, "GET http://127.0.0.1:" + origin + "/ HTTP/1.1\r\nHost: h\r\n\r\n")[1].length());
      }
      long ms = (System.nanoTime() - start) / 1000000;
      assertTrue(ms >= 1200 && ms < 10000, "24000 bytes at 16000 B/s took " + ms + " ms");
   }
}
