package com.xk72.proxy.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers a body on its way out; close() flushes through but leaves the underlying stream open.
 */
public class BufferedProxyOutputStream extends BufferedOutputStream {
   public BufferedProxyOutputStream(OutputStream out) {
      super(out);
   }

   @Override
   public synchronized void write(byte[] b, int off, int len) throws IOException {
      // Zero-length writes are dropped.
      if (len > 0)
         super.write(b, off, len);
   }

   @Override
   public void close() throws IOException {
      // Flushes only; the stream below stays open for whatever is written next.
      flush();
   }
}
