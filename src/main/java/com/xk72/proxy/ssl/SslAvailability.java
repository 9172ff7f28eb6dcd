/*
 * Checks once, at class load, that TLS contexts can be created and that the Bouncy Castle
 * certificate builder class is present.
 */
package com.xk72.proxy.ssl;

import javax.net.ssl.SSLContext;

/**
 * Whether this Java runtime can do TLS and mint certificates.
 */
public final class SslAvailability {
   private static final boolean AVAILABLE = check();

   private SslAvailability() {
   }

   private static boolean check() {
      try {
         SSLContext.getInstance("TLS");
         // Loaded by name, so a missing library gives false through the catch.
         Class.forName("org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder");
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static boolean isAvailable() {
      return AVAILABLE;
   }
}
