/*
 * Passes each ProxyListener callback on to every registered listener, in the order they were
 * registered. Registration builds a modified copy of the list under the object's lock and then
 * publishes it through a volatile field. Dispatch reads that field without locking, so a dispatch
 * already running keeps walking the snapshot it started with. If a listener throws, the loop stops
 * and the listeners after it miss that event.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.ArrayList;
import java.util.List;

public class ProxyListenerMulticaster implements ProxyListener {
   /**
    * Never changed in place by add or remove; they always publish a fresh list, which is what
    * makes lock-free iteration safe here.
    */
   protected volatile List<ProxyListener> listeners;

   public ProxyListenerMulticaster() {
      listeners = new ArrayList<ProxyListener>();
   }

   public synchronized void addListener(ProxyListener pl) {
      // Uses copy-on-write pattern so iterations over the underlying list may
      // proceed without synchronization and is very cheap.

      List<ProxyListener> listeners = new ArrayList<ProxyListener>(this.listeners);
      // Duplicates are allowed: a listener added twice is called twice for each event.
      listeners.add(pl);

      this.listeners = listeners;
   }

   public final synchronized void removeListener(ProxyListener pl) {
      List<ProxyListener> listeners = new ArrayList<ProxyListener>(this.listeners);
      // Removes only the first equal entry. An absent listener leaves the copy unchanged, but the
      // copy is still published.
      listeners.remove(pl);
      this.listeners = listeners;
   }

   private boolean hasListener(ProxyListener pl) {
      // Reads the current snapshot without taking the lock.
      return listeners.contains(pl);
   }

   @Override
   public void transactionComplete(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.transactionComplete(pe);
      }
   }

   @Override
   public void transactionConnect(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.transactionConnect(pe);
      }
   }

   @Override
   public void cancelTransaction(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.cancelTransaction(pe);
      }
   }

   @Override
   public void receivedRequest(ProxyEvent pe) throws ProxyException {
      // A ProxyException from any listener propagates at once and skips the rest of the list; the
      // other checked-exception callbacks behave the same way.
      for (ProxyListener pl : this.listeners) {
         pl.receivedRequest(pe);
      }
   }

   @Override
   public void receivedRequestAddress(ProxyEvent pe) throws ProxyException {
      for (ProxyListener pl : this.listeners) {
         pl.receivedRequestAddress(pe);
      }
   }

   @Override
   public void receivedRequestHeader(ProxyEvent pe) throws ProxyAbortException, ProxyDenyException {
      for (ProxyListener pl : this.listeners) {
         // An abort or deny from one listener ends dispatch, so listeners later in the list never
         // see the header.
         pl.receivedRequestHeader(pe);
      }
   }

   @Override
   public void receivedRequestURL(ProxyEvent pe) throws ProxyException {
      for (ProxyListener pl : this.listeners) {
         pl.receivedRequestURL(pe);
      }
   }

   @Override
   public void receivedResponse(ProxyEvent pe) throws ProxyException {
      for (ProxyListener pl : this.listeners) {
         pl.receivedResponse(pe);
      }
   }

   @Override
   public void receivedResponseHeader(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.receivedResponseHeader(pe);
      }
   }

   @Override
   public void receivingRequestBody(ProxyEvent pe, byte[] ba, int length) {
      for (ProxyListener pl : this.listeners) {
         // Every listener receives the same array instance and length; none gets a private copy.
         pl.receivingRequestBody(pe, ba, length);
      }
   }

   @Override
   public void receivingResponseBody(ProxyEvent pe, byte[] ba, int length) {
      for (ProxyListener pl : this.listeners) {
         pl.receivingResponseBody(pe, ba, length);
      }
   }

   @Override
   public void webSocketEstablished(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.webSocketEstablished(pe);
      }
   }

   @Override
   public void receivingRequestWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm) {
      for (ProxyListener pl : this.listeners) {
         pl.receivingRequestWebSocketMessage(pe, wsm);
      }
   }

   @Override
   public void receivingResponseWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm) {
      for (ProxyListener pl : this.listeners) {
         pl.receivingResponseWebSocketMessage(pe, wsm);
      }
   }

   @Override
   public void requestWebSocketMessageParsingAborted(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.requestWebSocketMessageParsingAborted(pe);
      }
   }

   @Override
   public void responseWebSocketMessageParsingAborted(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.responseWebSocketMessageParsingAborted(pe);
      }
   }

   @Override
   public void transactionException(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.transactionException(pe);
      }
   }

   @Override
   public void transactionBlocked(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.transactionBlocked(pe);
      }
   }

   @Override
   public void resolvingRemote(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.resolvingRemote(pe);
      }
   }

   @Override
   public void connectingToRemote(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.connectingToRemote(pe);
      }
   }

   @Override
   public void connectedToRemote(ProxyEvent pe) {
      for (ProxyListener pl : this.listeners) {
         pl.connectedToRemote(pe);
      }
   }
}
