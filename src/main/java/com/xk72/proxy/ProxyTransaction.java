/*
 * Contract for a single proxied exchange. It covers connection control (established state,
 * timeout, reconnect, abort and status), listener registration, an address filter, and one fire
 * method for each listener event. The default on* hooks map processing stages onto those fire
 * methods one-to-one; for example, onResponseStart fires the received-response-header event. This
 * lets an implementation report progress through the stage hooks while still able to override
 * either side.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.IOException;

public interface ProxyTransaction {
   boolean isEstablished();

   void setTimeout(int timeout) throws IOException;

   void reconnect() throws IOException;

   boolean isOpen();

   void abort();

   public int getStatus();

   void addListener(ProxyListener pl);

   void removeListener(ProxyListener pl);

   AddressFilter getAddressFilter();

   public void setAddressFilter(AddressFilter af);

   public void fireTransactionComplete(ProxyEvent pe);

   public void fireTransactionConnect(ProxyEvent pe) throws ProxyException;

   public void fireReceivedRequest(ProxyEvent pe) throws ProxyException;

   public void fireReceivedRequestHeader(ProxyEvent pe) throws ProxyAbortException, ProxyDenyException;

   public void fireReceivedRequestURL(ProxyEvent pe) throws ProxyException;

   public void fireReceivingRequestBody(ProxyEvent pe, byte[] ba, int length);

   public void fireReceivedResponseHeader(ProxyEvent pe);

   public void fireReceivingResponseBody(ProxyEvent pe, byte[] ba, int length);

   public void fireReceivedResponse(ProxyEvent pe) throws ProxyException;

   public void fireWebSocketEstablished(ProxyEvent pe);

   public void fireReceivingRequestWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm);

   public void fireReceivingResponseWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm);

   public void fireRequestWebSocketMessageParsingAborted(ProxyEvent pe);

   public void fireResponseWebSocketMessageParsingAborted(ProxyEvent pe);

   public void fireTransactionException(ProxyEvent pe);

   public void fireTransactionBlocked(ProxyEvent pe);

   public void fireResolvingRemote(ProxyEvent pe);

   public void fireConnectingToRemote(ProxyEvent pe);

   public void fireConnectedToRemote(ProxyEvent pe);

   public void fireCancelTransaction(ProxyEvent pe);

   public void fireReceivedRequestAddress(ProxyEvent pe);

   /**
    * The hooks only delegate, so overriding a fire method also changes what the matching hook
    * does.
    */
   default void onRequestData(ProxyEvent pe, byte[] ba, int length) { fireReceivingRequestBody(pe, ba, length); }

   /**
    * The ProxyException thrown by fireReceivedRequest passes straight through; onResponseComplete
    * does the same with fireReceivedResponse.
    */
   default void onRequestComplete(ProxyEvent pe) throws ProxyException { fireReceivedRequest(pe); }

   default void onResponseStart(ProxyEvent pe) { fireReceivedResponseHeader(pe); }

   default void onResponseData(ProxyEvent pe, byte[] ba, int length) { fireReceivingResponseBody(pe, ba, length); }

   default void onResponseComplete(ProxyEvent pe) throws ProxyException { fireReceivedResponse(pe); }

   default void onException(ProxyEvent pe) { fireTransactionException(pe); }

   default void onComplete(ProxyEvent pe) { fireTransactionComplete(pe); }
}
