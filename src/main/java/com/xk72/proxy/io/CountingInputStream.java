/*
 * Passes reads through and counts the bytes returned; end of stream and zero-byte reads add
 * nothing.
 */
package com.xk72.proxy.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {
   private long count;

   public CountingInputStream(InputStream in) {
      super(in);
   }

   @Override
   public int read() throws IOException {
      int b = in.read();
      if (b >= 0)
         count++;
      return b;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      int n = in.read(b, off, len);
      if (n > 0)
         count += n;
      return n;
   }

   /**
    * Running total since construction, never reset.
    */
   public long getCount() {
      return count;
   }
}
