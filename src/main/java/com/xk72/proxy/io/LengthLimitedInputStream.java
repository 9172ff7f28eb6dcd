/*
 * Caps reads at a byte budget that counts down with each byte returned.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most the given number of bytes from the stream below, then reports end of stream.
 */
public class LengthLimitedInputStream extends FilterInputStream {
   private long remaining;

   public LengthLimitedInputStream(InputStream in, long limit) {
      super(in);
      this.remaining = limit;
   }

   @Override
   public int read() throws IOException {
      if (remaining <= 0)
         return -1;
      int b = in.read();
      if (b >= 0)
         remaining--;
      return b;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (remaining <= 0)
         return -1;
      // With a limit of 10, a 100-byte request reads at most 10 bytes; a short read leaves the
      // rest of the budget for later reads.
      int n = in.read(b, off, (int) Math.min(len, remaining));
      if (n > 0)
         remaining -= n;
      return n;
   }

   @Override
   public int available() throws IOException {
      return (int) Math.min(remaining, in.available());
   }

   /**
    * Closing does nothing, so the underlying stream stays open after the limited part.
    */
   @Override
   public void close() {
   }
}
