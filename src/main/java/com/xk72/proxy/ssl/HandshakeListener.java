/*
 * Records the origin's certificate chain when a TLS handshake completes and checks it against the
 * runtime's default trust managers, so another thread can wait for the outcome. handshakeCompleted
 * counts the latch down in its finally block whatever happened, so isValid returns once the
 * notification has run. The same block also passes any negotiated application protocol to the
 * connection's protocol negotiation.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Takes the origin's certificates once the handshake to it completes and checks them against the
 * runtime's trusted CAs; an untrusted origin is noted on the event.
 */
public class HandshakeListener implements HandshakeCompletedListener {
   private static final Logger logger = Logger.getLogger(HandshakeListener.class.getName());
   private final SSLRemoteConnection connection;
   private final ProxyEvent event;
   /**
    * Released exactly once, in the finally block of handshakeCompleted.
    */
   private final CountDownLatch done = new CountDownLatch(1);
   /**
    * Volatile because the notification thread writes it and the thread calling isValid reads it.
    */
   private volatile boolean valid;

   public HandshakeListener(SSLRemoteConnection connection, ProxyEvent event) {
      this.connection = connection;
      this.event = event;
   }

   @Override
   public void handshakeCompleted(HandshakeCompletedEvent e) {
      try {
         Certificate[] certs = e.getPeerCertificates();
         connection.peerCertificates = certs;
         X509Certificate[] chain = new X509Certificate[certs.length];
         for (int i = 0; i < certs.length; i++)
            chain[i] = (X509Certificate) certs[i];
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null KeyStore makes the factory use the runtime's default trusted CAs.
         tmf.init((java.security.KeyStore) null);
         // A rejected chain throws here, so valid stays false and the generic catch adds a note to
         // the event.
         for (TrustManager tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager)
               ((X509TrustManager) tm).checkServerTrusted(chain, "UNKNOWN");
         valid = true;
      } catch (SSLPeerUnverifiedException ex) {
         logger.fine("No peer certificates: " + ex);
      } catch (Exception ex) {
         event.addToListAttribute("com.xk72.charles.NOTES", "The remote server's SSL certificate is not trusted: " + ex.getMessage());
      } finally {
         // the negotiated protocol is known by now whichever listener ran first
         String ap = e.getSocket().getApplicationProtocol();
         if (ap != null && !ap.isEmpty() && connection.getProtocolNegotiation() != null)
            connection.getProtocolNegotiation().setSelectedProtocol(ap);
         done.countDown();
      }
   }

   /**
    * Waits for the handshake notification; true when the origin's certificate is trusted.
    */
   public boolean isValid() {
      try {
         // Waits at most ten seconds; after a timeout or interrupt, valid is still false unless
         // the check had already passed.
         done.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      return valid;
   }
}
