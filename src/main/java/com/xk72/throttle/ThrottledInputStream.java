/*
 * Wraps an input stream with a Throttle: after throttle(), each read is capped at a tenth of a
 * second's worth of bytes and followed by the sleep that keeps the average rate.
 */
package com.xk72.throttle;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps to a byte rate while throttled.
 */
public class ThrottledInputStream extends FilterInputStream {
   private final Throttle throttle;

   public ThrottledInputStream(InputStream in, int bytesPerSecond) {
      super(in);
      throttle = new Throttle(bytesPerSecond);
   }

   public void throttle() {
      throttle.setOn(true);
   }

   public void unthrottle() {
      throttle.setOn(false);
   }

   @Override
   public int read() throws IOException {
      int b = in.read();
      if (b >= 0)
         throttle.passed(1);
      return b;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      int n = in.read(b, off, throttle.chunk(len));
      // At end of stream n is -1, which passed ignores.
      throttle.passed(n);
      return n;
   }
}
