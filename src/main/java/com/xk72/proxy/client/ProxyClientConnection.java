/*
 * Extends a plain SocketConnection with the configuration and listener multicaster an accepted
 * socket is served with, and the exchange currently being served. Remote connections reach the
 * configuration and the current transaction through the ClientConnection interface.
 */
package com.xk72.proxy.client;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.ProxyListenerMulticaster;
import com.xk72.proxy.ProxyTransaction;

import java.io.IOException;
import java.net.Socket;

/**
 * A client socket accepted by the proxy, with the settings and listeners it is served with.
 */
public class ProxyClientConnection extends SocketConnection implements ClientConnection {
   private final ProxyConfiguration configuration;
   private final ProxyListenerMulticaster listeners;
   /**
    * volatile so a transaction set on one thread is seen by other threads calling getTransaction;
    * null until setTransaction is called.
    */
   private volatile ProxyTransaction transaction;

   public ProxyClientConnection(Socket socket, ProxyConfiguration configuration, ProxyListenerMulticaster listeners) throws IOException {
      super(socket);
      this.configuration = configuration;
      this.listeners = listeners;
   }

   @Override
   public ProxyConfiguration getConfiguration() {
      return configuration;
   }

   public ProxyListenerMulticaster getListeners() {
      return listeners;
   }

   @Override
   public ProxyTransaction getTransaction() {
      return transaction;
   }

   public void setTransaction(ProxyTransaction transaction) {
      this.transaction = transaction;
   }
}
