/*
 * Maps URL schemes, ignoring case, to default ports: http and ws to 80, and https and wss to 443,
 * the secure pair also being what isSecure accepts. Any other scheme, null included, makes getPort
 * throw UnsupportedProtocolException.
 */
package com.xk72.charles.lib;

import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;

/**
 * Default ports and security of the URL schemes the proxy handles.
 */
public final class ProtocolPorts {
   private ProtocolPorts() {
   }

   public static boolean isSecure(String protocol) {
      return "https".equalsIgnoreCase(protocol) || "wss".equalsIgnoreCase(protocol);
   }

   public static int getPort(String protocol) throws UnsupportedProtocolException {
      if ("http".equalsIgnoreCase(protocol) || "ws".equalsIgnoreCase(protocol))
         return 80;
      if (isSecure(protocol))
         return 443;
      throw new UnsupportedProtocolException("Unsupported protocol: " + protocol);
   }
}
