/*
 * Base RemoteConnection backed by a socket. It holds the socket that close shuts and isAlive
 * probes, plus a LocalBindingSocket whose raw streams drive throttling and whose remote address
 * appears in toString. close releases the proxy streams and then the socket, nulling each so a
 * repeated call does nothing. isAlive checks for a hang-up with a 1 ms read timeout and pushes any
 * bytes it consumed back onto remoteInput, so later readers still get that data.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.throttle.ThrottledInputStream;
import com.xk72.throttle.ThrottledOutputStream;
import com.xk72.throttle.ThrottledSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketRemoteConnection implements RemoteConnection {

   private static final Logger logger = Logger.getLogger(SocketRemoteConnection.class.getName());
   /**
    * The socket that close shuts and isAlive probes; it can be a different object from
    * localSocket.
    */
   protected Socket socket;
   protected LocalBindingSocket localSocket;
   protected ProxyInputStream remoteInput;
   protected ProxyOutputStream remoteOutput;
   /**
    * Raw streams captured once at construction from localSocket; both stay null when localSocket
    * is null.
    */
   protected InputStream inputStream;
   protected OutputStream outputStream;

   protected SocketRemoteConnection() {
      // for subclassing
   }

   /**
    * Uses one LocalBindingSocket for both the closed-on-close role and the stream-source role.
    */
   private SocketRemoteConnection(LocalBindingSocket socket, ProxyInputStream remoteInput, ProxyOutputStream remoteOutput) throws IOException {
      this(socket, socket, remoteInput, remoteOutput);
   }

   public SocketRemoteConnection(Socket socket, LocalBindingSocket localSocket, ProxyInputStream remoteInput, ProxyOutputStream remoteOutput)
         throws IOException {
      this.socket = socket;
      this.localSocket = localSocket;
      this.remoteInput = remoteInput;
      this.remoteOutput = remoteOutput;
      this.inputStream = localSocket != null ? localSocket.getInputStream() : null;
      this.outputStream = localSocket != null ? localSocket.getOutputStream() : null;
   }

   @Override
   public final boolean isSocketBacked() {
      return true;
   }

   @Override
   public final void close() throws IOException {
      // The proxy streams are closed before the socket. Nulling the fields means getRemoteInput
      // and getRemoteOutput return null afterwards.
      if (remoteInput != null) {
         remoteInput.close();
         remoteInput = null;
      }
      if (remoteOutput != null) {
         remoteOutput.close();
         remoteOutput = null;
      }
      if (socket != null) {
         if (logger.isLoggable(Level.FINE))
            logger.fine("Disconnecting from " + socket.getRemoteSocketAddress());
         socket.close();
         socket = null;
      }
   }

   @Override
   public final void throttle() throws IOException {
      // Does nothing unless the local socket is a ThrottledSocket. The streams are fetched from
      // the socket at call time rather than taken from the cached fields.
      if (localSocket instanceof ThrottledSocket) {
         ThrottledSocket throttledSocket = (ThrottledSocket) localSocket;

         OutputStream os = throttledSocket.getOutputStream();
         if (os instanceof ThrottledOutputStream)
            ((ThrottledOutputStream) os).throttle();

         InputStream is = throttledSocket.getInputStream();
         if (is instanceof ThrottledInputStream)
            ((ThrottledInputStream) is).throttle();
      }
   }

   private void unthrottle() throws IOException {
      if (localSocket instanceof ThrottledSocket) {
         ThrottledSocket throttledSocket = (ThrottledSocket) localSocket;

         OutputStream os = throttledSocket.getOutputStream();
         if (os instanceof ThrottledOutputStream)
            ((ThrottledOutputStream) os).unthrottle();

         InputStream is = throttledSocket.getInputStream();
         if (is instanceof ThrottledInputStream)
            ((ThrottledInputStream) is).unthrottle();
      }
   }

   private void throttleOutput() {
      if (outputStream instanceof ThrottledOutputStream)
         ((ThrottledOutputStream) outputStream).throttle();
   }

   private void unthrottleOutput() {
      if (outputStream instanceof ThrottledOutputStream)
         ((ThrottledOutputStream) outputStream).unthrottle();
   }

   private void throttleInput() {
      if (inputStream instanceof ThrottledInputStream)
         ((ThrottledInputStream) inputStream).throttle();
   }

   private void unthrottleInput() {
      if (inputStream instanceof ThrottledInputStream)
         ((ThrottledInputStream) inputStream).unthrottle();
   }

   public final Socket getSocket() {
      return socket;
   }

   @Override
   public final ProxyInputStream getRemoteInput() {
      return remoteInput;
   }

   @Override
   public final ProxyOutputStream getRemoteOutput() {
      return remoteOutput;
   }

   // detects if remote socket is closed
   @Override
   public boolean isAlive() throws IOException {
      // The local copy keeps a concurrent close, which nulls the field, from causing a null
      // dereference partway through the check.
      final Socket socket = this.socket;
      if (socket == null)
         return false;
      final int soTimeout;
      try {
         // The original timeout is saved so it can be restored in finally; if it cannot even be
         // read, the socket is treated as dead.
         soTimeout = socket.getSoTimeout();
      } catch (SocketException ex) {
         return false;
      }
      try {
         // A 1 ms timeout makes the probe read return almost at once: a SocketTimeoutException
         // means the peer is still connected but silent.
         socket.setSoTimeout(1);
         int available = this.remoteInput.available();
         // More than 8192 pending bytes are not buffered; the connection is reported alive without
         // probing.
         if (available > 8192) {
            if (logger.isLoggable(Level.FINER))
               logger.finer("Available too large to buffer " + available);
            return true;
         }
         byte[] availableBuffer = null;
         if (available > 0) {
            if (logger.isLoggable(Level.FINER))
               logger.finer("Buffering available " + available);
            // Pending bytes are consumed first so the probe read that follows can reach EOF. For
            // example, if 100 bytes are available but read returns 60, the buffer is trimmed to 60
            // bytes; a read of -1 gives an empty array through Math.max.
            availableBuffer = new byte[available];
            try {
               int read = this.remoteInput.read(availableBuffer);
               if (read < available)
                  availableBuffer = Arrays.copyOf(availableBuffer, Math.max(read, 0));
            } catch (SocketTimeoutException ex) {
               // timed out reading available bytes
               if (logger.isLoggable(Level.FINER))
                  logger.finer("Timeout during available buffering");
               // A timeout while draining the pending bytes still counts as alive.
               return true;
            }
         }
         int b;
         try {
            // This single-byte read is the actual probe: data, timeout or -1.
            b = this.remoteInput.read();
         } catch (SocketTimeoutException ex) {
            // hasn't hung up
            if (availableBuffer != null)
               this.remoteInput.unread(availableBuffer);
            return true;
         }
         // A real byte means the peer is alive; everything consumed during the check is pushed
         // back.
         if (b != -1) {
            if (availableBuffer != null)
               this.remoteInput.unread(availableBuffer);
            this.remoteInput.unread(b);
            return true;
         } else {
            // hung up
            if (availableBuffer != null)
               this.remoteInput.unread(availableBuffer);
            // A -1 means the remote side has closed, but the buffered bytes are still pushed back
            // so they can be read.
            return false;
         }
      } catch (SocketException e) {
         // Any other socket error counts as disconnected.
         return false;
      } finally {
         try {
            // The timeout is restored on every path, including early returns and errors.
            socket.setSoTimeout(soTimeout);
         } catch (SocketException ex) {
            // ignore
         }
      }
   }

   @Override
   public void onDisconnect() {
      // default implementation is a no-op
   }

   @Override
   public String toString() {
      // Reads the field once so the null check and the address lookup see the same socket.
      Socket localSocket = this.localSocket;
      if (localSocket == null)
         return "Remote connection - DISCONNECTED";
      return "Remote connection " + localSocket.getRemoteSocketAddress();
   }
}
