/*
 * Wraps a connected socket so that its input comes from a ProxyInputStream holding bytes already
 * read. Output, state, shutdown, close, addresses, ports and timeout all go straight to the
 * wrapped socket. The base Socket itself stays unconnected, and each overridden query answers for
 * the wrapped socket.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.Socket;

/**
 * A socket whose input starts with bytes already read into a ProxyInputStream, so a TLS layer can
 * be put over a connection whose first bytes were peeked at.
 */
public class BufferedSocket extends Socket {
   private final Socket socket;
   private final ProxyInputStream input;

   /**
    * Both arguments are kept as given; the base Socket is created unconnected and is not used for
    * I/O.
    */
   public BufferedSocket(Socket socket, ProxyInputStream input) {
      this.socket = socket;
      this.input = input;
   }

   @Override
   public InputStream getInputStream() {
      // Returns the stored input instead of the socket's own, so the bytes already read are not
      // lost to the next reader.
      return input;
   }

   @Override
   public OutputStream getOutputStream() throws IOException {
      return socket.getOutputStream();
   }

   @Override
   public boolean isConnected() {
      return socket.isConnected();
   }

   @Override
   public boolean isClosed() {
      return socket.isClosed();
   }

   @Override
   public boolean isInputShutdown() {
      return socket.isInputShutdown();
   }

   @Override
   public boolean isOutputShutdown() {
      return socket.isOutputShutdown();
   }

   @Override
   public void shutdownInput() throws IOException {
      socket.shutdownInput();
   }

   @Override
   public void shutdownOutput() throws IOException {
      socket.shutdownOutput();
   }

   @Override
   public synchronized void close() throws IOException {
      // Closing the wrapper closes the underlying socket; the stored input is not closed
      // separately here.
      socket.close();
   }

   @Override
   public InetAddress getInetAddress() {
      return socket.getInetAddress();
   }

   @Override
   public InetAddress getLocalAddress() {
      return socket.getLocalAddress();
   }

   @Override
   public int getPort() {
      return socket.getPort();
   }

   @Override
   public int getLocalPort() {
      return socket.getLocalPort();
   }

   @Override
   public SocketAddress getRemoteSocketAddress() {
      return socket.getRemoteSocketAddress();
   }

   @Override
   public synchronized int getSoTimeout() throws SocketException {
      return socket.getSoTimeout();
   }

   @Override
   public synchronized void setSoTimeout(int timeout) throws SocketException {
      // Timeouts apply to the wrapped socket, since the unconnected base Socket has no stream of
      // its own.
      socket.setSoTimeout(timeout);
   }

   @Override
   public String toString() {
      return "Buffered " + socket;
   }
}
