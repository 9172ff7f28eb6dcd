package com.xk72.proxy.io;

import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One side of a connection that writes HTTP headers and bodies. writeHeader()/finishWrite() are the
 * names the exchange calls; they hand on to writeHeaders()/markBodySent(), which subclasses (the
 * HTTP/2 streams) override.
 */
public class ProxyOutputStream extends FilterOutputStream {
   public ProxyOutputStream(OutputStream out) {
      super(out);
   }

   /**
    * Overriding this sends the whole range to the wrapped stream, instead of FilterOutputStream
    * writing one byte at a time.
    */
   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
   }

   public void writeString(String s) throws IOException {
      write(s.getBytes(StandardCharsets.ISO_8859_1));
   }

   public HeaderWriteResult writeHeader(Fields fields, boolean hasBody) throws IOException {
      return writeHeaders(fields, hasBody);
   }

   public void finishWrite() throws IOException {
      markBodySent();
   }

   /**
    * Writes the first line and fields followed by the empty line.
    */
   public HeaderWriteResult writeHeaders(Fields fields, boolean hasBody) throws IOException {
      // For other Fields, toString() must end with the last field's CRLF, so that the added CRLF
      // makes the empty line. The result reports the number of bytes written.
      byte[] bytes = fields instanceof HttpFields ? ((HttpFields) fields).toByteArray() : (fields + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
      write(bytes, 0, bytes.length);
      return new HeaderWriteResult(fields, bytes.length);
   }

   /**
    * Hook for subclasses; a plain stream has nothing to do once the body is sent.
    */
   public void markBodySent() {
   }
}
