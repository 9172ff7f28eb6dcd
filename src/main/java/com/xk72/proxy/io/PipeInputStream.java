/*
 * Hands bytes from a writer thread to a reader thread through one growing buffer guarded by the
 * object's monitor; readers block until data arrives or finish is called.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Bytes written by one thread and read by another. The buffer grows rather than blocking the
 * writer; finish() ends the stream after the bytes already written.
 */
public class PipeInputStream extends InputStream {
   private byte[] buf;
   private int pos;
   private int count;
   private boolean finished;

   public PipeInputStream(int size) {
      buf = new byte[size];
   }

   public synchronized void write(byte[] b, int off, int len) {
      if (count + len > buf.length) {
         // Unread bytes move to the front first: with 8 slots, pos 5, count 8 and 4 new bytes, the
         // 3 unread bytes shift down and the buffer stays 8 bytes long.
         byte[] nb = new byte[Math.max(buf.length, count - pos + len)];
         System.arraycopy(buf, pos, nb, 0, count - pos);
         count -= pos;
         pos = 0;
         buf = nb;
      }
      System.arraycopy(b, off, buf, count, len);
      count += len;
      notifyAll();
   }

   public synchronized void finish() {
      finished = true;
      notifyAll();
   }

   @Override
   public synchronized int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
   }

   @Override
   public synchronized int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
         return 0;
      // wait() releases the monitor so that write and finish can run; bytes written before finish
      // are still read before -1 is returned.
      while (pos == count) {
         if (finished)
            return -1;
         try {
            wait();
         } catch (InterruptedException e) {
            throw new InterruptedIOException();
         }
      }
      int n = Math.min(len, count - pos);
      System.arraycopy(buf, pos, b, off, n);
      pos += n;
      return n;
   }

   @Override
   public synchronized int available() throws IOException {
      return count - pos;
   }
}
