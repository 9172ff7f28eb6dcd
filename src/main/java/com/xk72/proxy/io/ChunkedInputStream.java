/*
 * Decodes a chunked body: nextChunk reads each size line once the current chunk is used up, and
 * each read returns at most the bytes left in that chunk.
 */
package com.xk72.proxy.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of an HTTP/1.1 chunked body, stopping after the last chunk and its trailers.
 */
public class ChunkedInputStream extends FilterInputStream {
   private long remaining;
   private boolean eof;
   private final ProxyLineReader lines;

   public ChunkedInputStream(InputStream in) {
      super(in);
      lines = new ProxyLineReader(in);
   }

   private boolean nextChunk() throws IOException {
      if (eof)
         return false;
      if (remaining == 0) {
         String line = lines.readLine();
         if (line != null && line.isEmpty())
            line = lines.readLine(); // CRLF after the previous chunk's data
         if (line == null)
            throw new EOFException("Chunked body ended early");
         int semi = line.indexOf(';');
         // Chunk extensions after ';' are ignored and the size is read as hex, so "1a;x=y" gives a
         // 26-byte chunk.
         remaining = Long.parseLong((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
         if (remaining == 0) {
            eof = true;
            // The zero-size chunk sets eof; lines up to the blank one are then read and discarded,
            // so later reads return -1 without touching the stream.
            while ((line = lines.readLine()) != null && !line.isEmpty()) {
               // trailers are dropped
            }
            return false;
         }
      }
      return true;
   }

   @Override
   public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (!nextChunk())
         return -1;
      // A read never goes past the current chunk, so the next size line stays unread.
      int n = in.read(b, off, (int) Math.min(len, remaining));
      if (n < 0)
         throw new EOFException("Chunked body ended early");
      remaining -= n;
      return n;
   }

   @Override
   public int available() throws IOException {
      return eof ? 0 : (int) Math.min(remaining, in.available());
   }

   /**
    * Closing leaves the underlying stream open.
    */
   @Override
   public void close() {
   }
}
