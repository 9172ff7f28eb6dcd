/*
 * run handles one request head per pass on the client connection and passes a RemoteConnection
 * from one exchange to the next, so keep-alive reuse is possible. A null or false result from any
 * step ends the loop, and both connections are then closed. The event field names the request
 * being served: relayTunnelRequests points it at each inner request, and handleRequest sets it
 * back to the CONNECT event at the end. replyTo starts as the client connection and switches to
 * the tunnel's connection once requests are read inside it, so the proxy's own error replies go to
 * the stream the request came from. The remaining overrides forward notifications to the
 * connection's multicaster, and three of them first set the event's status.
 */
package com.xk72.proxy.http;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.lib.ProtocolPorts;
import com.xk72.proxy.AddressFilter;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyConfig;
import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyCredentials;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.ProxyListenerMulticaster;
import com.xk72.proxy.ProxyTransaction;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.client.ProxyClientConnection;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.log.ProxyEventLogger;
import com.xk72.proxy.ssl.SslHostPolicy;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Serves one client connection: reads each request head into a ProxyEvent, passes every stage to
 * the listeners, relays plain requests with HttpProxyExchange over a remote connection it opens or
 * reuses, and answers CONNECT with a tunnel or, when SSL proxying applies, with a TLS session of its
 * own whose requests it relays in turn.
 */
public class HttpProxyHandler implements Runnable, ProxyTransaction, ProxyConfig, ProxyEventLogger {
   private static final Logger logger = Logger.getLogger(HttpProxyHandler.class.getName());
   /**
    * getStatus returns these two values, and exchange compares the result of
    * HttpProxyExchange.execute with STATUS_CLOSED to decide whether to drop the remote connection.
    */
   private static final int STATUS_OPEN = 1;
   private static final int STATUS_CLOSED = 2;

   protected final ProxyClientConnection connection;
   protected final ProxyConfiguration configuration;
   private final ProxyListenerMulticaster listeners;
   /**
    * Every event made by newEvent receives this map, including requests inside a tunnel, so it is
    * shared across the whole client connection.
    */
   private final Map<String, String> connectionAttributes = new HashMap<String, String>();
   private volatile AddressFilter addressFilter;
   /** Where the proxy's own answers go: the client connection, or the TLS session inside it. */
   private ProxyConnection replyTo;
   /** The event being served. */
   protected ProxyEvent event;
   /** Told when an exchange fails or is aborted; an SslHostPolicy while SSL proxying is on. */
   protected EventHandler handler;

   public HttpProxyHandler(ProxyClientConnection connection) {
      this.connection = connection;
      this.configuration = connection.getConfiguration();
      this.listeners = connection.getListeners();
      this.replyTo = connection;
      // Registers this handler as the connection's transaction, which makes the ProxyTransaction
      // methods below reach this client connection.
      connection.setTransaction(this);
      // The handler is chosen once per connection, so changing the SSL proxying setting later does
      // not affect a connection already being served. Without SSL proxying, an abort is reported
      // as a cancel and a failure as a transaction exception.
      this.handler = configuration.isSslProxyingEnabled() ? new SslHostPolicy(this, configuration) : new EventHandler() {
         @Override
         public void eventAborted(ProxyEvent event) {
            fireCancelTransaction(event);
         }

         @Override
         public void eventFailed(ProxyEvent event) {
            fireTransactionException(event);
         }
      };
   }

   @Override
   public void run() {
      // Kept across passes so that the next request can reuse the remote connection the previous
      // exchange returned.
      RemoteConnection remote = null;
      try {
         while (true) {
            HttpFields head;
            try {
               // EOF or a socket error while waiting for the next head is the normal end of a
               // keep-alive connection, so it ends the loop without reporting a failure.
               head = connection.getInputStream().readHeaders();
            } catch (EOFException | SocketException e) {
               break;
            }
            event = newEvent(head);
            HttpRequest request = parse(event, head, null, "http");
            if (request == null)
               break;
            if (!announce(event))
               break;
            // handleRequest returns null on every path, so a CONNECT is always the last request on
            // the connection. exchange returns the remote connection to reuse, or null to stop.
            remote = "CONNECT".equals(event.getMethod()) ? handleRequest(remote, request) : exchange(remote, event, connection, false);
            if (remote == null)
               break;
         }
      } catch (Exception e) {
         logger.log(Level.FINE, "Client connection failed", e);
         // An event already marked by fireTransactionException, fireTransactionBlocked or
         // fireTransactionComplete has a status, so it is not reported a second time.
         if (event != null && event.getStatus() == null) {
            event.setException(e);
            handler.eventFailed(event);
         }
      } finally {
         closeQuietly(remote);
         try {
            connection.close();
         } catch (IOException e) {
            // already gone
         }
      }
   }

   private ProxyEvent newEvent(HttpFields head) {
      ProxyEvent e = new ProxyEvent(this, connectionAttributes);
      e.setClient(connection.getRemoteAddress(), connection.getRemotePort());
      e.setRequestHeader(head);
      // The head's raw size and receive time become the request size and begin time of the new
      // event.
      e.setRequestHeaderSize((int) head.getRawSize());
      e.setRequestBeginTime(head.getReceiveTime());
      return e;
   }

   /**
    * Fills the event from the request line: absolute form, CONNECT authority, or (inside an SSL
    * proxied tunnel) origin form for the tunnel's host. Answers 400 and returns null when it cannot.
    */
   private HttpRequest parse(ProxyEvent e, HttpFields head, ProxyEvent tunnel, String scheme) throws IOException {
      try {
         RequestLine line = new RequestLine(head.getFirstLine());
         e.setMethod(line.getMethod());
         e.setProtocolVersion(line.getVersion());
         String target = line.getTarget();
         if ("CONNECT".equals(line.getMethod())) {
            // The last colon splits host from port, so "h.test:8443" gives port 8443 and
            // "[::1]:443" gives host "[::1]". With no colon the port is 443, and a port that is
            // not a number throws, which ends in a 400 reply.
            int colon = target.lastIndexOf(':');
            e.setProtocol("https");
            e.setHost(colon > 0 ? target.substring(0, colon) : target);
            e.setPort(colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : 443);
            e.setOriginalHost(e.getHost());
         } else if (target.startsWith("/") && tunnel != null) {
            e.setProtocol(scheme);
            e.setHost(tunnel.getHost());
            e.setPort(tunnel.getPort());
            e.setOriginalHost(tunnel.getOriginalHost());
            e.setFile(target);
         } else {
            URI uri = new URI(target);
            if (uri.getScheme() == null || uri.getHost() == null)
               throw new ProxyException("Not a proxy request: " + head.getFirstLine());
            e.setProtocol(uri.getScheme().toLowerCase());
            e.setHost(uri.getHost());
            // URI.getPort gives -1 when the target has no port, and that -1 is kept on the event.
            e.setPort(uri.getPort());
            e.setOriginalHost(uri.getHost());
            e.setFile(uri.getRawPath().isEmpty() ? "/" + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") : target.substring(target.indexOf(uri.getRawPath(), target.indexOf("//") + 2)));
         }
         return new HttpRequest();
      } catch (Exception ex) {
         e.setException(ex);
         fireTransactionException(e);
         reply(e, 400, "Bad Request", ex.getMessage());
         return null;
      }
   }

   /**
    * Passes the new request to the listeners; false when they deny or abort it.
    */
   private boolean announce(ProxyEvent e) throws IOException {
      // Cannot refuse the request, because fireReceivedRequestAddress logs a listener's refusal
      // and carries on.
      fireReceivedRequestAddress(e);
      try {
         // a CONNECT is recorded only as a tunnel; SSL proxied, its requests are recorded instead
         if (!"CONNECT".equals(e.getMethod()))
            fireReceivedRequestURL(e);
         fireReceivedRequestHeader(e);
         return true;
      } catch (ProxyDenyException ex) {
         e.setException(ex);
         fireTransactionBlocked(e);
         reply(e, 403, "Forbidden", ex.getMessage());
      } catch (ProxyAbortException ex) {
         e.setException(ex);
         fireCancelTransaction(e);
      } catch (ProxyException ex) {
         e.setException(ex);
         fireTransactionException(e);
         reply(e, 500, "Proxy Error", ex.getMessage());
      }
      return false;
   }

   private void reply(ProxyEvent e, int status, String reason, String text) throws IOException {
      HttpFields response = new HttpFields();
      // Every reply carries Connection: close, because each caller ends the connection after
      // replying. The body falls back to the reason phrase when there is no message text.
      response.setResponseStatus("HTTP/1.1", status, reason);
      byte[] body = (text != null ? text : reason).getBytes("UTF-8");
      response.addField("Content-Type", "text/plain; charset=utf-8");
      // The length counts UTF-8 bytes, not characters, so a message with non-ASCII text still gets
      // the right Content-Length.
      response.addField("Content-Length", String.valueOf(body.length));
      response.addField("Connection", "close");
      e.setResponseHeader(response);
      // Goes to replyTo, so inside an SSL proxied tunnel the error reaches the client through the
      // tunnel and not as raw bytes on the outer socket.
      ProxyOutputStream out = replyTo.getOutputStream();
      out.writeHeader(response, true);
      out.write(body, 0, body.length);
      out.flush();
   }

   /**
    * Relays one request, reusing the remote connection when it can carry it; returns the connection
    * to keep, or null to close the client connection.
    */
   private RemoteConnection exchange(RemoteConnection remote, ProxyEvent e, ProxyConnection client, boolean originMode) throws IOException {
      // originMode is true for requests inside a tunnel, so only requests that are not tunnelled
      // are sent through an upstream proxy.
      boolean viaProxy = !originMode && configuration.isUpstreamProxyEnabled();
      try {
         ConnectRemoteConnection c;
         // The previous connection is reused only when canReuseFor accepts this event; otherwise
         // it is closed before a new one is made for the outer client connection.
         if (remote instanceof ConnectRemoteConnection && ((ConnectRemoteConnection) remote).canReuseFor(e)) {
            c = (ConnectRemoteConnection) remote;
         } else {
            closeQuietly(remote);
            c = createRemoteConnection(connection, e);
         }
         remote = c;
         try {
            c.prepareConnection(e);
            // A connection that is not yet connected is opened here with its own
            // ProtocolNegotiation, or an empty one when it has none, and then throttled.
            if (!c.connected) {
               ProtocolNegotiation negotiation = c.getProtocolNegotiation();
               c.openSslConnection(e, negotiation != null ? negotiation : new ProtocolNegotiation());
               c.throttle();
            }
         } catch (ProxyDenyException ex) {
            e.setException(ex);
            fireTransactionBlocked(e);
            reply(e, 403, "Forbidden", ex.getMessage());
            closeQuietly(remote);
            return null;
         } catch (IOException ex) {
            e.setException(ex);
            fireTransactionException(e);
            client.reportFailure(e, 0, "Failed to connect to remote host", ex, false, false);
            closeQuietly(remote);
            return null;
         }
         // kept alive: the remote connection served an earlier request
         e.setKeptAlive(c.connected);
         int status = new HttpProxyExchange(this, e, client, remote, viaProxy, originMode).execute();
         // a client that sent Connection: close is closed after its response, even if the origin kept alive
         if (status == STATUS_CLOSED || "close".equalsIgnoreCase(e.getRequestHeader().getField("Connection"))) {
            closeQuietly(remote);
            return null;
         }
         return remote;
      } catch (ProxyException | IOException ex) {
         logger.log(Level.FINE, "Exchange failed for " + e, ex);
         e.setException(ex);
         handler.eventFailed(e);
         if (e.getResponseHeader() == null)
            client.reportFailure(e, 0, null, ex, false, false);
         closeQuietly(remote);
         return null;
      }
   }

   /**
    * Serves a CONNECT request: answers 200 once the remote is connected, then tunnels the bytes or,
    * for SSL proxying, runs TLS to both sides and relays the requests inside. Returns null, as the
    * client connection ends with the tunnel.
    */
   protected RemoteConnection handleRequest(RemoteConnection remote, HttpRequest request) throws ProxyException, IOException {
      // The earlier remote connection is closed because the tunnel opens its own for the CONNECT
      // target.
      closeQuietly(remote);
      // Kept in a local because relayTunnelRequests points the event field at each inner request;
      // the finally block sets the field back.
      ProxyEvent connectEvent = event;
      ConnectRemoteConnection rc = createRemoteConnection(connection, connectEvent);
      try {
         rc.prepareConnection(connectEvent);
      } catch (IOException | ProxyException ex) {
         connectEvent.setException(ex);
         handler.eventFailed(connectEvent);
         // Here the remote is not reachable, so the client gets a failure report in place of a
         // 200.
         connection.reportFailure(connectEvent, 0, "Failed to connect to remote host", ex, false, true);
         closeQuietly(rc);
         return null;
      }
      ProxyOutputStream out = connection.getOutputStream();
      // 200 is sent only after prepareConnection succeeded, using the client's protocol version or
      // HTTP/1.0.
      out.writeString((connectEvent.getProtocolVersion() != null ? connectEvent.getProtocolVersion() : "HTTP/1.0") + " 200 Connection established\r\n\r\n");
      out.flush();
      try {
         if (connectEvent.isTunnel()) {
            // announce skipped the URL notification for CONNECT, so a plain tunnel is recorded
            // here before bytes flow.
            fireReceivedRequestURL(connectEvent);
            rc.throttle();
            tunnel(connectEvent, rc);
            fireTransactionComplete(connectEvent);
            return null;
         }
         ProxyConnection client;
         try {
            // The client's ALPN offer, or an empty negotiation, is passed on to openSslConnection
            // for the remote side.
            ProtocolNegotiation negotiation = readClientHello(connectEvent, connection);
            rc.openSslConnection(connectEvent, negotiation != null ? negotiation : new ProtocolNegotiation());
            rc.throttle();
            client = wrapClientConnection(rc, connectEvent, connection);
         } catch (SocketException ex) {
            handleSocketException(connectEvent, ex);
            return null;
         } catch (IOException ex) {
            handleIOException(connectEvent, ex);
            return null;
         }
         // When the client side negotiated h2, Http2ProxyHandler handles the whole tunnel and the
         // HTTP/1 loop below is skipped.
         if ("h2".equals(client.getNegotiatedProtocol())) {
            new com.xk72.proxy.http2.Http2ProxyHandler(this, connectEvent, request, (com.xk72.proxy.LocalConnection) client, rc).relay();
            return null;
         }
         // The CONNECT completes only when at least one request arrived inside the tunnel.
         if (relayTunnelRequests(connectEvent, client, rc))
            fireTransactionComplete(connectEvent);
      } finally {
         event = connectEvent;
         closeQuietly(rc);
      }
      return null;
   }

   /**
    * Relays the requests inside an SSL proxied tunnel; false when not even one arrived.
    */
   private boolean relayTunnelRequests(ProxyEvent connectEvent, ProxyConnection client, ConnectRemoteConnection rc) throws IOException {
      RemoteConnection remote = rc;
      boolean first = true;
      // From here on, proxy error replies go into the tunnel, where the client reads its
      // responses.
      replyTo = client;
      while (remote != null) {
         HttpFields head;
         try {
            head = client.getInputStream().readHeaders();
         } catch (IOException ex) {
            // a client hanging up during the handshake shows as an SSLException caused by EOF
            if (first)
               handleConnectionException(connectEvent, ex instanceof SSLException && ex.getCause() instanceof EOFException ? (EOFException) ex.getCause() : ex);
            return !first;
         }
         ProxyEvent e = newEvent(head);
         first = false;
         event = e;
         // The CONNECT event is passed in so that origin-form targets take the tunnel's host and
         // port; a rejected request still returns true because a request did arrive.
         HttpRequest request = parse(e, head, connectEvent, getScheme(connectEvent));
         if (request == null || !announce(e))
            return true;
         remote = exchange(remote, e, client, true);
      }
      return true;
   }

   private void tunnel(ProxyEvent e, ConnectRemoteConnection rc) throws IOException {
      // A daemon thread copies client to remote while this thread copies remote to client. Each
      // pump closes the other pump's source when its own source ends, so either side hanging up
      // ends both directions. The join then waits at most one second for the upload thread.
      Thread up = new Thread(() -> pump(connection.getInputStream(), rc.getRemoteOutput(), rc), "Tunnel " + e.getHost());
      up.setDaemon(true);
      up.start();
      pump(rc.getRemoteInput(), connection.getOutputStream(), connection);
      try {
         up.join(1000);
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
      }
   }

   private static void pump(InputStream in, OutputStream out, Object other) {
      // Each chunk of up to 16384 bytes is flushed at once, so small interactive messages are not
      // held back.
      byte[] buf = new byte[16384];
      try {
         for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
            out.write(buf, 0, n);
            out.flush();
         }
      } catch (IOException e) {
         // one side went away
      } finally {
         try {
            if (other instanceof RemoteConnection)
               ((RemoteConnection) other).close();
            else
               ((ProxyConnection) other).close();
         } catch (IOException e) {
            // already closed
         }
      }
   }

   private static void closeQuietly(RemoteConnection remote) {
      if (remote != null) {
         try {
            remote.close();
         } catch (IOException e) {
            // already closed
         }
      }
   }

   protected String getScheme(ProxyEvent event) {
      // The scheme given to requests inside SSL proxied tunnels; this class always uses "http".
      return "http";
   }

   /**
    * The ALPN offer in the client's TLS hello; here nothing is read.
    */
   public ProtocolNegotiation readClientHello(ProxyEvent event, ProxyConnection client) throws IOException {
      return new ProtocolNegotiation();
   }

   public ConnectRemoteConnection createRemoteConnection(ProxyClientConnection connection, ProxyEvent event) {
      return new ConnectRemoteConnection(connection, event);
   }

   /**
    * The connection to read the tunnelled requests from; here the client connection itself.
    */
   public ProxyConnection wrapClientConnection(ConnectRemoteConnection remoteConnection, ProxyEvent event, ProxyConnection delegate) throws IOException {
      return delegate;
   }

   public void handleSocketException(ProxyEvent event, SocketException exception) throws SocketException {
      handleIOException(event, exception);
   }

   public void handleIOException(ProxyEvent event, IOException exception) {
      event.setException(exception);
      handler.eventFailed(event);
   }

   public void handleConnectionException(ProxyEvent event, IOException exception) {
      event.setException(exception);
      handler.eventFailed(event);
   }

   // ProxyConfig

   @Override
   public ProxyCredentials findCredentials(String scheme) {
      // Credentials exist only while an upstream proxy is enabled, and the requested scheme does
      // not change which ones are returned.
      if (!configuration.isUpstreamProxyEnabled())
         return null;
      return new ProxyCredentials(configuration.getUpstreamProxyUsername(), configuration.getUpstreamProxyPassword(), configuration.getUpstreamProxyDomain());
   }

   // ProxyEventLogger

   /**
    * Records an event that is not otherwise relayed as an exchange of its own.
    */
   @Override
   public void logEvent(ProxyEvent event) {
      try {
         fireReceivedRequestURL(event);
      } catch (ProxyException e) {
         // A listener's refusal is only logged, because the event is being recorded, not relayed.
         logger.log(Level.FINE, "Listener refused " + event, e);
      }
   }

   // ProxyTransaction

   @Override
   public boolean isEstablished() {
      return connection.getSocket().isConnected();
   }

   @Override
   public void setTimeout(int timeout) throws IOException {
      connection.getSocket().setSoTimeout(timeout);
   }

   @Override
   public void reconnect() throws IOException {
      // The client made this connection, so the proxy cannot open it again.
      throw new IOException("A client connection cannot be reconnected");
   }

   @Override
   public boolean isOpen() {
      return !connection.getSocket().isClosed();
   }

   @Override
   public void abort() {
      try {
         connection.close();
      } catch (IOException e) {
         // already closed
      }
   }

   @Override
   public int getStatus() {
      return isOpen() ? STATUS_OPEN : STATUS_CLOSED;
   }

   @Override
   public void addListener(ProxyListener pl) {
      listeners.addListener(pl);
   }

   @Override
   public void removeListener(ProxyListener pl) {
      listeners.removeListener(pl);
   }

   @Override
   public AddressFilter getAddressFilter() {
      return addressFilter;
   }

   @Override
   public void setAddressFilter(AddressFilter af) {
      this.addressFilter = af;
   }

   @Override
   public void fireTransactionComplete(ProxyEvent pe) {
      // An event already marked EXCEPTION or BLOCKED keeps that status; only an event with no
      // status becomes COMPLETE.
      if (pe.getStatus() == null)
         pe.setStatus(ProxyEventStatus.COMPLETE);
      listeners.transactionComplete(pe);
   }

   @Override
   public void fireTransactionConnect(ProxyEvent pe) throws ProxyException {
      listeners.transactionConnect(pe);
   }

   @Override
   public void fireReceivedRequest(ProxyEvent pe) throws ProxyException {
      listeners.receivedRequest(pe);
   }

   @Override
   public void fireReceivedRequestHeader(ProxyEvent pe) throws ProxyAbortException, ProxyDenyException {
      listeners.receivedRequestHeader(pe);
   }

   @Override
   public void fireReceivedRequestURL(ProxyEvent pe) throws ProxyException {
      listeners.receivedRequestURL(pe);
   }

   @Override
   public void fireReceivingRequestBody(ProxyEvent pe, byte[] ba, int length) {
      listeners.receivingRequestBody(pe, ba, length);
   }

   @Override
   public void fireReceivedResponseHeader(ProxyEvent pe) {
      listeners.receivedResponseHeader(pe);
   }

   @Override
   public void fireReceivingResponseBody(ProxyEvent pe, byte[] ba, int length) {
      listeners.receivingResponseBody(pe, ba, length);
   }

   @Override
   public void fireReceivedResponse(ProxyEvent pe) throws ProxyException {
      listeners.receivedResponse(pe);
   }

   @Override
   public void fireWebSocketEstablished(ProxyEvent pe) {
      listeners.webSocketEstablished(pe);
   }

   @Override
   public void fireReceivingRequestWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm) {
      listeners.receivingRequestWebSocketMessage(pe, wsm);
   }

   @Override
   public void fireReceivingResponseWebSocketMessage(ProxyEvent pe, WebSocketMessage wsm) {
      listeners.receivingResponseWebSocketMessage(pe, wsm);
   }

   @Override
   public void fireRequestWebSocketMessageParsingAborted(ProxyEvent pe) {
      listeners.requestWebSocketMessageParsingAborted(pe);
   }

   @Override
   public void fireResponseWebSocketMessageParsingAborted(ProxyEvent pe) {
      listeners.responseWebSocketMessageParsingAborted(pe);
   }

   @Override
   public void fireTransactionException(ProxyEvent pe) {
      // Unlike fireTransactionComplete, this overwrites any earlier status.
      pe.setStatus(ProxyEventStatus.EXCEPTION);
      listeners.transactionException(pe);
   }

   @Override
   public void fireTransactionBlocked(ProxyEvent pe) {
      pe.setStatus(ProxyEventStatus.BLOCKED);
      listeners.transactionBlocked(pe);
   }

   @Override
   public void fireResolvingRemote(ProxyEvent pe) {
      listeners.resolvingRemote(pe);
   }

   @Override
   public void fireConnectingToRemote(ProxyEvent pe) {
      listeners.connectingToRemote(pe);
   }

   @Override
   public void fireConnectedToRemote(ProxyEvent pe) {
      listeners.connectedToRemote(pe);
   }

   @Override
   public void fireCancelTransaction(ProxyEvent pe) {
      listeners.cancelTransaction(pe);
   }

   @Override
   public void fireReceivedRequestAddress(ProxyEvent pe) {
      try {
         // A refusal here is logged and ignored, so announce cannot be stopped at the address
         // stage.
         listeners.receivedRequestAddress(pe);
      } catch (ProxyException e) {
         logger.log(Level.FINE, "Listener refused address of " + pe, e);
      }
   }
}
