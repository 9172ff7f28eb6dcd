package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads CRLF or LF terminated ISO-8859-1 lines, counting the bytes consumed.
 */
public class ProxyLineReader {
   private final InputStream in;
   private long count;

   public ProxyLineReader(InputStream in) {
      this.in = in;
   }

   /**
    * The line without its terminator, or null at end of stream before any byte.
    */
   public String readLine() throws IOException {
      StringBuilder sb = new StringBuilder();
      int b;
      // Every byte is counted, CR and LF included, so the count equals the raw header size.
      while ((b = in.read()) != -1) {
         count++;
         if (b == '\n') {
            int len = sb.length();
            if (len > 0 && sb.charAt(len - 1) == '\r')
               sb.setLength(len - 1);
            return sb.toString();
         }
         // One byte becomes one char, which is ISO-8859-1. A CR that is not directly before LF
         // stays in the line.
         sb.append((char) b);
      }
      // A last line with no LF is still returned.
      return sb.length() > 0 ? sb.toString() : null;
   }

   public long getCount() {
      return count;
   }
}
