/*
 * Declares the socket-level side of a client connection: its streams, both endpoint addresses and
 * ports, close, the negotiated protocol and failure reporting. The default methods satisfy
 * ProxyStreams by forwarding to getInputStream and getOutputStream, so implementors supply only
 * those.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The client side of a proxied connection.
 */
public interface ProxyConnection extends ProxyStreams {
   ProxyInputStream getInputStream();

   ProxyOutputStream getOutputStream();

   InetAddress getLocalAddress();

   int getLocalPort();

   InetAddress getRemoteAddress();

   int getRemotePort();

   void close() throws IOException;

   /**
    * The ALPN protocol agreed with the client, or null.
    */
   String getNegotiatedProtocol();

   void reportFailure(ProxyEvent event, int timeoutType, String reason, Exception exception, boolean isConnected, boolean isTunnel);

   @Override
   default ProxyInputStream getInput() {
      return getInputStream();
   }

   @Override
   default ProxyOutputStream getOutput() {
      return getOutputStream();
   }
}
