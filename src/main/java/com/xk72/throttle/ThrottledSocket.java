/*
 * A socket whose streams are each wrapped once, lazily, in a throttled stream; both use the same
 * byte rate but pace separately, and pacing starts only when throttle() is called on a stream.
 */
package com.xk72.throttle;

import com.xk72.proxy.LocalBindingSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A remote socket whose streams keep to a byte rate once throttled.
 */
public class ThrottledSocket extends LocalBindingSocket {
   private final int bytesPerSecond;
   /**
    * Cached so every getInputStream call returns the same wrapper; throttle() on it therefore
    * affects every user of the socket.
    */
   private ThrottledInputStream input;
   private ThrottledOutputStream output;

   public ThrottledSocket(InetAddress remoteAddress, int port, int bytesPerSecond) throws IOException {
      super(remoteAddress, port);
      this.bytesPerSecond = bytesPerSecond;
   }

   @Override
   public synchronized InputStream getInputStream() throws IOException {
      // Synchronized on the socket so two threads cannot create two different wrappers.
      if (input == null)
         input = new ThrottledInputStream(super.getInputStream(), bytesPerSecond);
      return input;
   }

   @Override
   public synchronized OutputStream getOutputStream() throws IOException {
      if (output == null)
         output = new ThrottledOutputStream(super.getOutputStream(), bytesPerSecond);
      return output;
   }
}
