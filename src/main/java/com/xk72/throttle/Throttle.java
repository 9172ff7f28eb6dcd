package com.xk72.throttle;

import java.io.InterruptedIOException;

/**
 * Paces a byte flow to a number of bytes per second while it is on.
 */
final class Throttle {
   private final int bytesPerSecond;
   private volatile boolean on;
   /**
    * Guarded by this. They are reset when throttling turns on, so bytes moved while off are not
    * counted.
    */
   private long start;
   private long bytes;

   Throttle(int bytesPerSecond) {
      this.bytesPerSecond = bytesPerSecond;
   }

   void setOn(boolean on) {
      synchronized (this) {
         if (on && !this.on) {
            start = System.nanoTime();
            bytes = 0;
         }
         this.on = on;
      }
   }

   /**
    * The most bytes to move in one step: a tenth of a second's worth.
    */
   int chunk(int len) {
      // Example: at 50000 B/s a step is at most 5000 bytes. Rates under 10 give 1-byte steps, and
      // while off len passes unchanged.
      return on ? Math.max(1, Math.min(len, bytesPerSecond / 10)) : len;
   }

   /**
    * Accounts for n bytes moved and sleeps until the rate allows them.
    */
   void passed(int n) throws InterruptedIOException {
      long waitNanos;
      synchronized (this) {
         if (!on || n <= 0)
            return;
         bytes += n;
         // The time at which the running total is due. Example: 5000 bytes at 50000 B/s fall due
         // 100 ms after start.
         waitNanos = start + bytes * 1000000000L / bytesPerSecond - System.nanoTime();
      }
      // Sleeps outside the lock, so setOn is not held up during the wait.
      if (waitNanos > 0) {
         try {
            Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
         } catch (InterruptedException e) {
            throw new InterruptedIOException();
         }
      }
   }
}
