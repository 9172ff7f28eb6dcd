/*
 * Frames each non-empty write as one chunk, and writes the end of the body only once, on close.
 */
package com.xk72.proxy.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a body in HTTP/1.1 chunked form; close() writes the last chunk and closes the stream below.
 */
public class ChunkedOutputStream extends FilterOutputStream {
   private boolean closed;

   public ChunkedOutputStream(OutputStream out) {
      super(out);
   }

   @Override
   public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      // Empty writes are dropped, since a zero-length chunk would end the body.
      if (len <= 0)
         return;
      // A 26-byte write goes out as "1a\r\n", then the 26 bytes, then "\r\n".
      out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.write(b, off, len);
      out.write('\r');
      out.write('\n');
   }

   @Override
   public void close() throws IOException {
      // The flag keeps a second close from writing another terminator or closing the stream again.
      if (closed)
         return;
      closed = true;
      out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.close();
   }
}
