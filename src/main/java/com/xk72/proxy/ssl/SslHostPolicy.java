package com.xk72.proxy.ssl;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.net.HostMatcher;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyTransaction;
import com.xk72.proxy.http.EventHandler;
import com.xk72.proxy.http.HttpRequest;

/**
 * Decides from the settings which CONNECT requests are SSL proxied: SSL proxying must be on and the
 * host must match one of the SSL locations.
 */
public class SslHostPolicy implements EventHandler {
   private final ProxyTransaction transaction;
   private final ProxyConfiguration configuration;

   public SslHostPolicy(ProxyTransaction transaction, ProxyConfiguration configuration) {
      this.transaction = transaction;
      this.configuration = configuration;
   }

   public boolean isSslProxyingEnabled(ProxyEvent event, HttpRequest request) {
      // Both conditions must hold. The event's location, not the request, is what gets matched
      // against the SSL locations.
      return configuration.isSslProxyingEnabled() && HostMatcher.matches(event.toLocation(), configuration.getSslLocations(), true, false);
   }

   /**
    * Called once the CONNECT request has been served, whichever way; the policy keeps nothing per
    * request.
    */
   public void requestFinished(ProxyEvent event) {
   }

   @Override
   public void eventAborted(ProxyEvent event) {
      // An aborted CONNECT is reported as a cancelled transaction.
      transaction.fireCancelTransaction(event);
   }

   @Override
   public void eventFailed(ProxyEvent event) {
      // A failed CONNECT is reported as a transaction exception.
      transaction.fireTransactionException(event);
   }
}
