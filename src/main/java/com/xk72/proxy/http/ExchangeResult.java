/*
 * Immutable pair handed from sendRequest to its callers: the response header read from the remote
 * side, and whether the client asked to close its connection.
 */
package com.xk72.proxy.http;

public final class ExchangeResult {
   private final HttpFields headers;
   private final boolean closeConnection;

   public ExchangeResult(HttpFields headers, boolean closeConnection) {
      this.headers = headers;
      this.closeConnection = closeConnection;
   }

   public final HttpFields getHeaders() {
      return this.headers;
   }

   public final boolean getCloseConnection() {
      return this.closeConnection;
   }
}
