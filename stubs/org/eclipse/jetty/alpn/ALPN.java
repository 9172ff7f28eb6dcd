/*
 * Stand-in for org.eclipse.jetty.alpn:alpn-api (the ALPN class that alpn-boot fed on Java 8). This
 * version hands the providers on to the JDK's own ALPN support (Java 9+).
 */
package org.eclipse.jetty.alpn;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class ALPN {
   private static final Map<SSLSocket, Provider> providers = new WeakHashMap<SSLSocket, Provider>();

   private ALPN() {
   }

   public interface Provider {
   }

   public interface ClientProvider extends Provider {
      List<String> protocols();

      void unsupported();

      void selected(String protocol);
   }

   public interface ServerProvider extends Provider {
      void unsupported();

      String select(List<String> protocols);
   }

   /**
    * Call before the handshake. A client provider's protocols are offered and it is told the outcome
    * when the handshake completes; a server provider selects from the client's offer, and is told
    * unsupported() when the client offered none.
    */
   public static void put(SSLSocket socket, Provider provider) {
      synchronized (providers) {
         providers.put(socket, provider);
      }
      AtomicBoolean answered = new AtomicBoolean();
      if (provider instanceof ClientProvider) {
         ClientProvider client = (ClientProvider) provider;
         SSLParameters p = socket.getSSLParameters();
         p.setApplicationProtocols(client.protocols().toArray(new String[0]));
         socket.setSSLParameters(p);
      } else if (provider instanceof ServerProvider) {
         ServerProvider server = (ServerProvider) provider;
         socket.setHandshakeApplicationProtocolSelector((s, offered) -> {
            if (offered == null || offered.isEmpty())
               return "";
            answered.set(true);
            String r = server.select(offered);
            return r == null ? "" : r;
         });
      }
      socket.addHandshakeCompletedListener(e -> {
         if (!answered.compareAndSet(false, true))
            return;
         String ap = e.getSocket().getApplicationProtocol();
         if (provider instanceof ClientProvider) {
            if (ap != null && !ap.isEmpty())
               ((ClientProvider) provider).selected(ap);
            else
               ((ClientProvider) provider).unsupported();
         } else {
            ((ServerProvider) provider).unsupported();
         }
      });
   }

   public static Provider remove(SSLSocket socket) {
      synchronized (providers) {
         return providers.remove(socket);
      }
   }

}
