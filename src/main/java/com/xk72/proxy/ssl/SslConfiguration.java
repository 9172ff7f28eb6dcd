package com.xk72.proxy.ssl;

import java.util.Arrays;

/**
 * TLS protocols and cipher suites to enable for one handshake; null means the defaults.
 */
public class SslConfiguration {
   private final String[] protocols;
   private final String[] cipherSuites;

   /**
    * The arrays are stored as given, without copying. Null in either one means the runtime
    * defaults.
    */
   public SslConfiguration(String[] protocols, String[] cipherSuites) {
      this.protocols = protocols;
      this.cipherSuites = cipherSuites;
   }

   public String[] getProtocols() {
      return protocols;
   }

   public String[] getCipherSuites() {
      return cipherSuites;
   }

   @Override
   public String toString() {
      // Any non-null cipher list is shown as "all ciphers"; its entries are not printed.
      return "protocols=" + Arrays.toString(protocols) + (cipherSuites == null ? ", default ciphers" : ", all ciphers");
   }
}
