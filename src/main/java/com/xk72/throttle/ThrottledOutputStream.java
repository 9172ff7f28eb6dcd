/*
 * Wraps an output stream with a Throttle: while it is on, writes are split into pieces of a tenth
 * of a second's worth, and each piece is followed by the sleep that holds the rate.
 */
package com.xk72.throttle;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that keeps to a byte rate while throttled.
 */
public class ThrottledOutputStream extends FilterOutputStream {
   private final Throttle throttle;

   public ThrottledOutputStream(OutputStream out, int bytesPerSecond) {
      super(out);
      throttle = new Throttle(bytesPerSecond);
   }

   public void throttle() {
      throttle.setOn(true);
   }

   public void unthrottle() {
      throttle.setOn(false);
   }

   @Override
   public void write(int b) throws IOException {
      out.write(b);
      throttle.passed(1);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      // Example: at 10000 bytes per second, a 4096-byte write goes out as 1000, 1000, 1000, 1000
      // and then 96 bytes.
      while (len > 0) {
         int n = throttle.chunk(len);
         out.write(b, off, n);
         throttle.passed(n);
         off += n;
         len -= n;
      }
   }
}
