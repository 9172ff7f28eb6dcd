/*
 * Wraps an accepted socket in a ProxyInputStream and a buffered ProxyOutputStream, created once in
 * the constructor and returned on every call. Address getters and close delegate to the socket.
 * reportFailure sends the client a complete 502 reply when isConnected is false.
 */
package com.xk72.proxy.client;

import com.xk72.proxy.LocalConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A client connection over a plain socket.
 */
public class SocketConnection implements LocalConnection {
   private static final Logger logger = Logger.getLogger(SocketConnection.class.getName());
   private final Socket socket;
   private final ProxyInputStream input;
   private final ProxyOutputStream output;

   public SocketConnection(Socket socket) throws IOException {
      this.socket = socket;
      this.input = new ProxyInputStream(socket.getInputStream());
      // Output is buffered, so anything written reaches the client only after flush.
      this.output = new ProxyOutputStream(new BufferedOutputStream(socket.getOutputStream()));
   }

   public Socket getSocket() {
      return socket;
   }

   @Override
   public ProxyInputStream getInputStream() {
      return input;
   }

   @Override
   public ProxyOutputStream getOutputStream() {
      return output;
   }

   @Override
   public InetAddress getLocalAddress() {
      return socket.getLocalAddress();
   }

   @Override
   public int getLocalPort() {
      return socket.getLocalPort();
   }

   @Override
   public InetAddress getRemoteAddress() {
      // getInetAddress is the peer, i.e. the client that connected to the proxy.
      return socket.getInetAddress();
   }

   @Override
   public int getRemotePort() {
      return socket.getPort();
   }

   @Override
   public void close() throws IOException {
      socket.close();
   }

   /**
    * Plain sockets negotiate no protocol.
    */
   @Override
   public String getNegotiatedProtocol() {
      return null;
   }

   /**
    * Records the failure on the event and, while no response has reached the client, answers with a
    * 502 that carries the reason.
    */
   @Override
   public void reportFailure(ProxyEvent event, int timeoutType, String reason, Exception exception, boolean isConnected, boolean isTunnel) {
      event.setException(exception);
      // With isConnected set nothing is written to the client; only the event keeps the exception.
      if (isConnected)
         return;
      // E.g. reason "Connect failed" and a ConnectException give "Connect failed:
      // java.net.ConnectException: ...\r\n"; a null reason leaves just the exception text.
      String body = (reason != null ? reason + ": " : "") + exception + "\r\n";
      // Content-Length counts UTF-8 bytes, not characters, so encoding first keeps header and body
      // in agreement for non-ASCII text.
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      try {
         // Connection and Proxy-Connection close tell the client not to reuse this connection.
         output.writeString("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length + "\r\nConnection: close\r\nProxy-Connection: close\r\n\r\n");
         output.write(b, 0, b.length);
         output.flush();
      } catch (IOException e) {
         // Write failures are logged at FINE and swallowed, so reporting a failure never throws.
         logger.log(Level.FINE, "Cannot report failure to client", e);
      }
   }
}
