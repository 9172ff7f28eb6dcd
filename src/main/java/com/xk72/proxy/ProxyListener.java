/*
 * Callback interface for the stages of an exchange, each given the exchange's ProxyEvent:
 * connecting to the remote, request and response headers and bodies, WebSocket messages and the
 * final outcome. Several request-stage callbacks may throw ProxyException or its subclasses. Body
 * callbacks pass an array and a length, and only the first length bytes of the array are valid.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

/**
 * Receives each stage of a proxied exchange.
 */
public interface ProxyListener {
   void transactionComplete(ProxyEvent pe);

   void transactionConnect(ProxyEvent pe);

   void cancelTransaction(ProxyEvent pe);

   void receivedRequest(ProxyEvent pe) throws ProxyException;

   void receivedRequestAddress(ProxyEvent pe) throws ProxyException;

   void receivedRequestHeader(ProxyEvent pe) throws ProxyAbortException, ProxyDenyException;

   void receivedRequestURL(ProxyEvent pe) throws ProxyException;

   void receivedResponse(ProxyEvent pe) throws ProxyException;

   void receivedResponseHeader(ProxyEvent pe);

   void receivingRequestBody(ProxyEvent pe, byte[] ba, int length);

   void receivingResponseBody(ProxyEvent pe, byte[] ba, int length);

   void webSocketEstablished(ProxyEvent pe);

   void receivingRequestWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm);

   void receivingResponseWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm);

   void requestWebSocketMessageParsingAborted(ProxyEvent pe);

   void responseWebSocketMessageParsingAborted(ProxyEvent pe);

   void transactionException(ProxyEvent pe);

   void transactionBlocked(ProxyEvent pe);

   void resolvingRemote(ProxyEvent pe);

   void connectingToRemote(ProxyEvent pe);

   void connectedToRemote(ProxyEvent pe);
}
