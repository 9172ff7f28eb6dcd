/*
 * Immutable pair of a header set and an int size, both returned exactly as passed to the
 * constructor.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.Fields;

public class HeaderWriteResult {
   private final Fields headers;
   private final int size;

   public HeaderWriteResult(Fields headers, int size) {
      this.headers = headers;
      this.size = size;
   }

   public Fields getHeaders() {
      return headers;
   }

   public int getSize() {
      return size;
   }
}
