/*
 * Runs the accept loop of the proxy: start binds a server socket and starts a daemon acceptor
 * thread, which wraps each accepted socket in a ProxyClientConnection and gives it to a cached
 * thread pool as an SSLHttpProxyHandler. start, stop and getPort synchronise on the server and
 * share serverSocket and pool; start does nothing while running and stop does nothing while
 * stopped. The acceptor works on its own references to socket and pool, so stop can clear the
 * fields while the loop ends by seeing the socket closed.
 */
package com.xk72.proxy;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.proxy.client.ProxyClientConnection;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens on the configured port and serves each client connection with its own
 * SSLHttpProxyHandler on a pool thread.
 */
public class ProxyServer {
   private static final Logger logger = Logger.getLogger(ProxyServer.class.getName());
   private final ProxyConfiguration configuration;
   private final ProxyListenerMulticaster listeners;
   private ServerSocket serverSocket;
   private ExecutorService pool;

   public ProxyServer(ProxyConfiguration configuration, ProxyListenerMulticaster listeners) {
      this.configuration = configuration;
      this.listeners = listeners;
   }

   public ProxyListenerMulticaster getListeners() {
      return listeners;
   }

   /**
    * Binds the configured port (0 picks a free one, see getPort) and starts accepting.
    */
   public synchronized void start() throws IOException {
      if (serverSocket != null)
         return;
      // The backlog of 100 caps connections waiting to be accepted.
      serverSocket = new ServerSocket(configuration.getPort(), 100);
      pool = Executors.newCachedThreadPool(r -> {
         Thread t = new Thread(r, "Proxy connection");
         // Daemon threads do not keep the JVM alive when the rest of the program exits.
         t.setDaemon(true);
         return t;
      });
      // The lambda captures these locals rather than the fields, which stop sets to null.
      final ServerSocket ss = serverSocket;
      final ExecutorService p = pool;
      Thread acceptor = new Thread(() -> accept(ss, p), "Proxy acceptor :" + ss.getLocalPort());
      acceptor.setDaemon(true);
      acceptor.start();
      logger.info("Proxy listening on port " + ss.getLocalPort());
   }

   private void accept(ServerSocket ss, ExecutorService p) {
      while (!ss.isClosed()) {
         try {
            Socket s = ss.accept();
            // Disables Nagle's algorithm so small proxied writes are sent without delay.
            s.setTcpNoDelay(true);
            p.execute(new SSLHttpProxyHandler(new ProxyClientConnection(s, configuration, listeners)));
         } catch (IOException e) {
            // Closing the socket in stop makes accept throw; this check keeps that expected
            // exception from being logged as a warning.
            if (!ss.isClosed())
               logger.log(Level.WARNING, "Accept failed", e);
         }
      }
   }

   /**
    * The bound port, or -1 when not running.
    */
   public synchronized int getPort() {
      return serverSocket != null ? serverSocket.getLocalPort() : -1;
   }

   /**
    * Stops accepting; connections being served run to their end.
    */
   public synchronized void stop() {
      if (serverSocket == null)
         return;
      try {
         serverSocket.close();
      } catch (IOException e) {
         // closing anyway
      }
      // shutdown rejects new tasks but lets running handlers finish.
      pool.shutdown();
      serverSocket = null;
      pool = null;
   }
}
