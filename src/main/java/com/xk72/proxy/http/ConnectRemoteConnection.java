/*
 * Opens and reuses the TCP connection for events, either straight to the event's host and port or
 * to the configured upstream proxy. prepareConnection is the entry: it keeps an open socket when
 * canReuseFor and the liveness check agree; otherwise it closes it, resolves the target, applies
 * the transaction's address filter and opens a throttled or plain socket through open. Around
 * these steps it fires resolving, connecting and connected events on the transaction, and a tunnel
 * through a proxy is then set up by connectThroughProxy. viaProxyPlain marks a socket that goes to
 * the proxy without a tunnel, which changes the reuse rule. reconnect prepares again and calls
 * openSslConnection, which here only stores the negotiation.
 */
package com.xk72.proxy.http;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.lib.ProtocolPorts;
import com.xk72.proxy.AddressFilter;
import com.xk72.proxy.LocalBindingSocket;
import com.xk72.proxy.ProxyCredentials;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyTransaction;
import com.xk72.proxy.ReconnectableConnection;
import com.xk72.proxy.SocketRemoteConnection;
import com.xk72.proxy.client.ClientConnection;
import com.xk72.proxy.io.LengthLimitedInputStream;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.throttle.ThrottledSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Base64;

/**
 * A connection to the origin, or to the upstream proxy from the settings. Towards the upstream proxy
 * a CONNECT (answering its Basic or NTLM challenges) opens the tunnel for tunnelled and https events;
 * plain http events go to it as they are.
 */
public class ConnectRemoteConnection extends SocketRemoteConnection implements ReconnectableConnection {
   /**
    * Consulted on every prepareConnection for the current configuration and transaction.
    */
   protected final ClientConnection clientConnection;
   /** True when prepareConnection found the connection already open. */
   protected boolean connected;
   /**
    * host and port are fixed from the creating event; the port is the scheme default when the
    * event had none.
    */
   private final String host;
   private final int port;
   /**
    * True when the socket goes to the upstream proxy without a tunnel, so any non-tunnelled event
    * may reuse it whatever its host.
    */
   private boolean viaProxyPlain;
   /**
    * Null until openSslConnection stores the client's offer.
    */
   private ProtocolNegotiation protocolNegotiation;

   public ConnectRemoteConnection(ClientConnection clientConnection, ProxyEvent event) {
      this.clientConnection = clientConnection;
      this.host = event.getHost();
      this.port = event.getPortOrDefault();
   }

   public boolean isSecure() {
      return false;
   }

   public String getHost() {
      return host;
   }

   public ProxyInputStream getInputStream() {
      return remoteInput;
   }

   public ProxyOutputStream getOutputStream() {
      return remoteOutput;
   }

   public ProtocolNegotiation getProtocolNegotiation() {
      return protocolNegotiation;
   }

   private static boolean needsTunnel(ProxyEvent event) {
      // A tunnel is needed for CONNECT and for any scheme ProtocolPorts treats as secure.
      return "CONNECT".equals(event.getMethod()) || ProtocolPorts.isSecure(event.getProtocol());
   }

   /**
    * True when the open connection can carry the event's request.
    */
   public boolean canReuseFor(ProxyEvent event) {
      if (socket == null)
         return false;
      if (viaProxyPlain)
         return !needsTunnel(event);
      // Otherwise host must match ignoring case and the port must match after defaulting, so
      // EXAMPLE.COM with the same effective port matches.
      return host.equalsIgnoreCase(event.getHost()) && port == event.getPortOrDefault();
   }

   @Override
   public boolean acceptsEvent(ProxyEvent event) {
      return canReuseFor(event);
   }

   @Override
   public boolean isEstablished() {
      return socket != null;
   }

   @Override
   public void sendEvent(ProxyEvent event) {
   }

   @Override
   public void receiveEvent(ProxyEvent event) {
   }

   @Override
   public boolean hasPendingBytes() {
      // True when bytes read from the remote socket are still buffered and not yet consumed.
      return remoteInput != null && remoteInput.hasBufferedData();
   }

   /**
    * Opens the TCP connection for the event unless an open one can be reused.
    */
   public void prepareConnection(ProxyEvent event) throws ProxyException, IOException {
      // Reuse needs a matching socket that the inherited liveness check still reports as usable;
      // connected is set only on this path.
      if (socket != null && canReuseFor(event) && isAlive()) {
         connected = true;
         return;
      }
      // A socket that cannot serve the event is closed before a new one is opened.
      if (socket != null)
         close();
      connected = false;
      ProxyConfiguration config = clientConnection.getConfiguration();
      ProxyTransaction tx = clientConnection.getTransaction();
      boolean viaProxy = config.isUpstreamProxyEnabled();
      // Through a proxy the proxy's host is resolved, not the event's host.
      String targetHost = viaProxy ? config.getUpstreamProxyHost() : event.getHost();
      int targetPort = viaProxy ? config.getUpstreamProxyPort() : event.getPortOrDefault();
      tx.fireResolvingRemote(event);
      InetAddress address = InetAddress.getByName(targetHost);
      AddressFilter filter = tx.getAddressFilter();
      // The filter sees the resolved address, which is the proxy's when one is used; the status is
      // set to BLOCKED before throwing so listeners can tell why.
      if (filter != null && !filter.accepts(address)) {
         event.setStatus(ProxyEventStatus.BLOCKED);
         throw new ProxyDenyException("Connection to " + address + " is not allowed");
      }
      // The event records the remote address only for direct connections.
      if (!viaProxy)
         event.setRemoteAddress(address);
      tx.fireConnectingToRemote(event);
      open(address, targetPort);
      tx.fireConnectedToRemote(event);
      // Set only after the socket is open, so a failed open leaves the earlier value.
      viaProxyPlain = viaProxy && !needsTunnel(event);
      // The transaction is cast to ProxyConfig; credentials are looked up by the event's scheme
      // and may be null, in which case a 407 ends the attempt.
      if (viaProxy && needsTunnel(event))
         connectThroughProxy(event, ((com.xk72.proxy.ProxyConfig) tx).findCredentials(event.getProtocol()));
   }

   /**
    * Asks the upstream proxy for a tunnel, answering a 407 with Basic or NTLM credentials.
    */
   private void connectThroughProxy(ProxyEvent event, ProxyCredentials credentials) throws ProxyException, IOException {
      String authorization = null;
      boolean triedBasic = false;
      // Each round sends one CONNECT; the round > 2 test throws on the fourth refusal, so at most
      // four requests go out.
      for (int round = 0; ; round++) {
         HttpFields request = new HttpFields();
         request.setConnect(event.getHost(), event.getPortOrDefault(), "HTTP/1.1");
         request.addField("Host", event.getHost() + ":" + event.getPortOrDefault());
         request.addField("Proxy-Connection", "Keep-Alive");
         if (authorization != null)
            request.addField("Proxy-Authorization", authorization);
         remoteOutput.writeHeader(request, false);
         remoteOutput.flush();
         HttpFields response = remoteInput.readHeaders();
         int status = response.getResponseStatus();
         // Any 2xx opens the tunnel; the reply headers have been read, so the stream now carries
         // tunnel data.
         if (status / 100 == 2)
            return;
         // The refusal's body is drained so the next reply on this connection starts at its
         // headers; an absent or unparsable length reads as -1 and skips this.
         long length = response.getLongField("Content-Length");
         if (length > 0) {
            InputStream body = new LengthLimitedInputStream(remoteInput, length);
            while (body.read(new byte[4096]) != -1) {
               // discard
            }
         }
         String[] challenges = response.getFieldValues("Proxy-Authenticate");
         // Throws unless the reply is a 407 carrying challenges, with credentials that need
         // authentication, within the round limit.
         if (status != 407 || challenges == null || credentials == null || !credentials.isRequiresAuthentication() || round > 2)
            throw new ProxyException("Upstream proxy refused CONNECT: " + response.getFirstLine());
         authorization = null;
         // Basic is tried once; after a Basic answer is refused, later rounds fall to the token
         // from ProxyAuthSupport. E.g. round 0 without credentials gets 407 Basic, round 1 sends
         // Basic, and a second 407 leads to an NTLM token.
         for (String c : challenges)
            if (!triedBasic && c.trim().toUpperCase().startsWith("BASIC")) {
               authorization = "Basic " + Base64.getEncoder().encodeToString((credentials.getUsername() + ":" + credentials.getPassword()).getBytes());
               triedBasic = true;
            }
         if (authorization == null) {
            AuthToken token = ProxyAuthSupport.createAuthToken(response, credentials);
            if (token == null)
               throw new ProxyException("Upstream proxy refused CONNECT: " + response.getFirstLine());
            // The NTLM message bytes are Base64-encoded with jcifs and prefixed with the token's
            // scheme name.
            authorization = token.getScheme() + " " + jcifs.util.Base64.encode(token.getMessage().toByteArray());
         }
         // If the proxy closes after its 407, a fresh socket to the proxy lets the next round's
         // CONNECT be sent.
         if ("close".equalsIgnoreCase(response.getField("Proxy-Connection")) || "close".equalsIgnoreCase(response.getField("Connection"))) {
            close();
            // The proxy host is resolved again here, without the address filter or any fired
            // events.
            open(InetAddress.getByName(clientConnection.getConfiguration().getUpstreamProxyHost()), clientConnection.getConfiguration().getUpstreamProxyPort());
         }
      }
   }

   private void open(InetAddress address, int port) throws IOException {
      int rate = clientConnection.getConfiguration().getThrottleBytesPerSecond();
      // A positive throttle rate gives a ThrottledSocket limited to that many bytes per second;
      // otherwise a plain LocalBindingSocket is used.
      LocalBindingSocket s = rate > 0 ? new ThrottledSocket(address, port, rate) : new LocalBindingSocket(address, port);
      localSocket = s;
      socket = s;
      // The raw streams are kept in the inherited fields; the output is buffered, so writers must
      // flush, as connectThroughProxy does after each CONNECT.
      remoteInput = new ProxyInputStream(inputStream = s.getInputStream());
      remoteOutput = new ProxyOutputStream(new BufferedOutputStream(outputStream = s.getOutputStream()));
   }

   /**
    * Remembers the client's ALPN offer; subclasses start TLS to the origin here.
    */
   public void openSslConnection(ProxyEvent event, ProtocolNegotiation negotiation) throws ProxyException, IOException {
      this.protocolNegotiation = negotiation;
   }

   /**
    * Drops the connection and opens it again for the event, TLS included.
    */
   public void reconnect(ProxyEvent event) throws ProxyException, IOException {
      // Runs the full preparation again, then TLS with the stored ALPN offer, or an empty
      // ProtocolNegotiation when none was stored.
      close();
      prepareConnection(event);
      openSslConnection(event, protocolNegotiation != null ? protocolNegotiation : new ProtocolNegotiation());
   }

   @Override
   public void resetEvent(ProxyEvent event) throws ProxyException, IOException {
      // Resetting an event is a full reconnect for it.
      reconnect(event);
   }
}
