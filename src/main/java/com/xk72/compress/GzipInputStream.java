/*
 * Wraps a stream and decides on the first read whether it holds any bytes: an empty stream passes
 * through as is, otherwise a GZIPInputStream is put in front of it. The started flag limits that
 * check to one time, and available reports zero until then.
 */
package com.xk72.compress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes a gzip body; the gzip header is read on first use, so an empty body reads as empty.
 */
public class GzipInputStream extends FilterInputStream {
   private boolean started;

   public GzipInputStream(InputStream in) {
      super(in);
   }

   private void start() throws IOException {
      started = true;
      PushbackInputStream p = new PushbackInputStream(in);
      int b = p.read();
      if (b < 0) {
         in = p;
         return;
      }
      // The peeked byte is pushed back so the gzip header reaches GZIPInputStream whole.
      p.unread(b);
      in = new GZIPInputStream(p);
   }

   @Override
   public int read() throws IOException {
      if (!started)
         start();
      return in.read();
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (!started)
         start();
      return in.read(b, off, len);
   }

   @Override
   public int available() throws IOException {
      return started ? in.available() : 0;
   }
}
