/*
 * Checks how the proxy handles HTTPS sent through CONNECT to a TLS origin whose certificate names
 * origin.test. When the configured SSL location does not match the host, the proxy tunnels the
 * bytes and the client sees the origin's own certificate. When it matches, the proxy presents a
 * certificate for the host issued under its root certificate, reads the exchange and records it. A
 * client that does not trust that root fails the handshake, and the listener sees this as
 * transactionException. config starts the origin and sets the origin field, so it must run before
 * that port is used.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.net.Location;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class SslTest extends ProxyTestSupport {
   private int origin;

   private ProxyConfiguration config(boolean sslHost) throws Exception {
      origin = startOrigin(SSLContextFactory.createDefaultServerContext("origin.test"), x -> respond(x, 200, ("secret " + x.getRequestURI()).getBytes()));
      ProxyConfiguration c = new ProxyConfiguration();
      c.setSslProxyingEnabled(true);
      // 127.0.0.* covers the loopback origin, while other.test never matches it and leaves SSL
      // proxying off for the host.
      c.getSslLocations().add(new Location(sslHost ? "127.0.0.*" : "other.test"));
      return c;
   }

   private static HttpClient client(int proxyPort, SSLContext ssl) {
      return HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
   }

   /**
    * Builds a TLS context that trusts only the given certificates, starting from an empty store
    * and giving each entry an alias made from its serial number.
    */
   private static SSLContext trusting(X509Certificate... certs) throws Exception {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      for (X509Certificate c : certs)
         ks.setCertificateEntry("c" + c.getSerialNumber(), c);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, tmf.getTrustManagers(), null);
      return ctx;
   }

   @Test
   void tunnelsWhenSslProxyingIsOffForTheHost() throws Exception {
      int port = startProxy(config(false));
      try (Socket s = new Socket("127.0.0.1", port)) {
         String[] r = exchange(s, "CONNECT 127.0.0.1:" + origin + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
         assertTrue(r[0].startsWith("HTTP/1.1 200"), r[0]);
         // Layers TLS over the socket that already carries the tunnel; with the true flag, closing
         // the TLS socket also closes the underlying one.
         SSLSocket tls = (SSLSocket) SSLContextFactory.createClientContext(null, 0).getSocketFactory().createSocket(s, "127.0.0.1", origin, true);
         r = exchange(tls, "GET /t HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
         assertEquals("secret /t", r[1]);
         X509Certificate leaf = (X509Certificate) tls.getSession().getPeerCertificates()[0];
         assertTrue(leaf.getSubjectX500Principal().getName().startsWith("CN=origin.test"), "origin's own certificate");
      }
      // The CONNECT is the first event recorded, and its notes attribute says why it was
      // tunnelled.
      ProxyEvent connect = events.get(0);
      assertTrue(connect.isTunnel());
      assertTrue(String.valueOf(connect.getAttribute("com.xk72.charles.NOTES")).contains("SSL Proxying not enabled for this host"));
   }

   @Test
   void sslProxiesMatchingHostWithMintedCertificate() throws Exception {
      int port = startProxy(config(true));
      X509Certificate ca;
      try (FileInputStream in = new FileInputStream(SSLContextFactory.getRootCertificateFile())) {
         ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
      // HttpClient sends a CONNECT to the proxy for an https URL. It trusts only the proxy's root
      // certificate, so the handshake succeeds only if the leaf chains to that root.
      HttpResponse<String> r = client(port, trusting(ca)).send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + origin + "/s")).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals("secret /s", r.body());
      X509Certificate leaf = (X509Certificate) r.sslSession().get().getPeerCertificates()[0];
      assertTrue(leaf.getSubjectX500Principal().getName().startsWith("CN=127.0.0.1"), leaf.getSubjectX500Principal().getName());
      // Some event must be recorded as https with path /s and a response header, which shows the
      // proxy saw the request inside TLS.
      assertTrue(events.stream().anyMatch(e -> "https".equals(e.getProtocol()) && "/s".equals(e.getFile()) && e.getResponseHeader() != null));

      CountDownLatch failed = new CountDownLatch(1);
      // This hook replaces the default one and counts down on a transactionException that carries
      // an exception.
      onCall = (m, e) -> {
         if (m.equals("transactionException") && e.getException() != null)
            failed.countDown();
      };
      // The default trust store lacks the proxy's root certificate, so the client rejects the
      // certificate the proxy issued.
      assertThrows(SSLHandshakeException.class, () -> client(port, SSLContext.getDefault()).send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + origin + "/r")).build(), HttpResponse.BodyHandlers.ofString()));
      // The listener call can come after the client has failed, so the test waits up to 5 s; the
      // message shows the calls and the last event's exception.
      assertTrue(failed.await(5, TimeUnit.SECONDS), calls.toString() + events.get(events.size() - 1).getException());
   }
}
