package com.xk72.proxy.http;

/**
 * An HTTP/1 status line such as "HTTP/1.1 200 OK".
 */
public class StatusLine {
   private final int statusCode;

   public StatusLine(String line) {
      // The limit of 3 keeps a reason phrase with spaces in one part; a missing or non-numeric
      // code leaves -1.
      String[] p = line.split(" ", 3);
      int code = -1;
      if (p.length > 1) {
         try {
            code = Integer.parseInt(p[1].trim());
         } catch (NumberFormatException e) {
            // stays -1
         }
      }
      statusCode = code;
   }

   /**
    * -1 when the line has no numeric status.
    */
   public int getStatusCode() {
      return statusCode;
   }
}
