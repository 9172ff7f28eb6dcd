/*
 * Opens the proxy's own TLS connection to the origin over the already connected socket, retrying
 * failed handshakes with a series of protocol and cipher configurations. The series is built once,
 * shared statically, and walked per connection through configIndex. A configuration that succeeds
 * after a failure is remembered per host in a static map, so later connections to that host start
 * with it. prepareConnection records whether the event is secure before openSslConnection runs the
 * handshake. The handshake then installs the SSL streams and registers the listener and ALPN
 * provider that report results back.
 */
package com.xk72.proxy.ssl;

import com.xk72.charles.lib.ProtocolPorts;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.client.ClientConnection;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ProtocolNegotiation;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.alpn.ALPN;

public class SSLRemoteConnection extends ConnectRemoteConnection {

  private static final String tls12Protocol = "TLSv1.2";
  private static final String tls11Protocol = "TLSv1.1";
  private static final String sslv2HelloProtocol = "SSLv2Hello";
  /**
   * Maps each host to the configuration that worked after an earlier failure on it; shared by
   * every instance and thread.
   */
  private static final Map<String,SslConfiguration> rememberedConfigurations = new ConcurrentHashMap<>();

  /**
   * Built from the first socket that needs it and then reused for every host.
   */
  private static SslConfiguration possibleConfigurations[];
  static final Logger logger = Logger.getLogger("com.xk72.proxy.ssl.SSLRemoteConnection");
  /**
   * Index of the next entry of possibleConfigurations to hand out on this connection.
   */
  private int configIndex;
  private HandshakeListener handshakeListener;
  private boolean sslRequested;
  private boolean handshakeFailed;
  /**
   * Set once every supported protocol is enabled; after that, a handshake failure is thrown
   * instead of retried.
   */
  private boolean fallbackToAll;
  Certificate[] peerCertificates;

  public SSLRemoteConnection(ClientConnection clientConnection, ProxyEvent event) {
    super(clientConnection, event);
  }

  public final Certificate[] getPeerCertificates() {
    return peerCertificates;
  }

  /**
   * Returns true while no handshake listener has been attached.
   */
  public final boolean isHandshakeValid() {
    if (handshakeListener!=null) {
      return handshakeListener.isValid();
    } else {
      return true;
    }
  }

  private boolean isSslRequested() {
    return sslRequested;
  }

  @Override
  public final boolean isSecure() {
    return true;
  }

  /**
   * The connection is reusable only for an event whose secure or plain kind matches the one it was
   * last prepared for.
   */
  @Override
  public final boolean canReuseFor(ProxyEvent event) {
    if (ProtocolPorts.isSecure(event.getProtocol())==(isSslRequested())) {
      return super.canReuseFor(event);
    }
    return false;
  }

  /**
   * For secure events the parent did not leave connected, clears the plain streams so that
   * openSslConnection installs SSL streams in their place.
   */
  @Override
  public final void prepareConnection(ProxyEvent event) throws ProxyException, IOException {
    boolean sslRequested = ProtocolPorts.isSecure(event.getProtocol());
    if (sslRequested) {
      this.sslRequested = true;
      super.prepareConnection(event);
      if (!connected) {
        remoteInput = null;
        remoteOutput = null;
      }
    } else {
      this.sslRequested = false;
      super.prepareConnection(event);
    }
  }

  /**
   * Does TLS work only for secure events whose parent has not already connected; any exception,
   * checked or not, leaves through sneakyThrow.
   */
  @Override
  public final void openSslConnection(ProxyEvent event, ProtocolNegotiation negotiation)
  {
    try {
      super.openSslConnection(event, negotiation);
      if (sslRequested&&!connected) {
        try {
          String hostname = event.getHost();
          // Drops a trailing dot from the hostname, so example.com. becomes example.com, before it
          // is used for the context and the socket.
          if (hostname.endsWith(".")) {
            hostname = hostname.substring(0,hostname.length()-1);
          }
          SSLContext context = SSLContextFactory.createClientContext(
                  hostname,
                  event.getPortOrDefault());
          SSLSocketFactory sslSocketFactory = context.getSocketFactory();
          // Layers TLS over the existing plain socket; with autoClose true, that socket closes
          // when the SSL socket closes.
          SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(localSocket,
                  hostname,
                  event.getPortOrDefault(),
                  true);

          // Returns the host's remembered configuration or the next untried one; null means all
          // have been handed out.
          SslConfiguration sslConfiguration = nextConfiguration(event,sslSocket);

          if (sslConfiguration!=null) {
            logger.fine("Connecting to "+hostname+" with configuration: "+sslConfiguration);
            if (sslConfiguration.getProtocols()!=null) {
              try {
                // setEnabledProtocols throws IllegalArgumentException for a protocol the socket
                // does not support. In that case every supported protocol is enabled and further
                // retries stop.
                sslSocket.setEnabledProtocols(sslConfiguration.getProtocols());
              } catch (IllegalArgumentException e) {
                logger.info("Falling back to all protocols for "+hostname+" due to "+e);
                sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
                fallbackToAll=true;
              }
            }
            // A null cipher list keeps the socket's default suites.
            if (sslConfiguration.getCipherSuites()!=null) {
              sslSocket.setEnabledCipherSuites(sslConfiguration.getCipherSuites());
            }
          } else {
            logger.info("Exhausted available protocols for "+hostname);
            event.addToListAttribute("com.xk72.charles.NOTES", "Exhausted available SSL/TLS protocols, trying with everything enabled");
            // As a last resort, enables every supported protocol and cipher suite.
            sslConfiguration = new SslConfiguration(sslSocket.getSupportedProtocols(), sslSocket.getSupportedCipherSuites());
            sslSocket.setEnabledProtocols(sslConfiguration.getProtocols());
            sslSocket.setEnabledCipherSuites(sslConfiguration.getCipherSuites());
            fallbackToAll = true;
          }

          // The listener and ALPN provider are registered before startHandshake so that they see
          // this handshake's completion and protocol selection.
          handshakeListener = new HandshakeListener(this, event);
          sslSocket.addHandshakeCompletedListener(handshakeListener);
          sslSocket.setUseClientMode(true);

          // add the alpn listener, before actually doing the handshake
          List<String> advertisedProtocols = getProtocolNegotiation().getProtocols();
          if (advertisedProtocols!=null&&!advertisedProtocols.isEmpty()) {
            ALPN.put(sslSocket, new AlpnClientProvider(this, advertisedProtocols, sslSocket));
          }

          sslSocket.startHandshake();
          // The socket and streams are replaced only after the handshake succeeds.
          this.socket = sslSocket;
          this.remoteOutput = new ProxyOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
          this.remoteInput = new ProxyInputStream(sslSocket.getInputStream());

          // Stores the configuration only if an earlier attempt on this connection failed, so a
          // host that works with the first configuration adds no entry.
          if (handshakeFailed) {
            rememberedConfigurations.put(hostname,sslConfiguration);
          }

        } catch (SSLException e) {
          // SSL errors, and SocketExceptions whose message is Connection reset, go to the retry
          // logic; other socket errors propagate.
          handleHandshakeFailure(event,e);
        } catch (SocketException e) {
          if ("Connection reset".equals(e.getMessage())) {
            handleHandshakeFailure(event,e);
          } else {
            throw e;
          }
        }
      }
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * An unrecognized_name alert is rethrown at once without a retry. Other failures drop the host's
   * remembered configuration and call reconnect unless everything is already enabled. configIndex
   * is not reset, so the next nextConfiguration call on this connection returns the following
   * entry.
   */
  private void handleHandshakeFailure(ProxyEvent event, IOException e) throws ProxyException, IOException {
    if (e instanceof SSLProtocolException && "handshake alert:  unrecognized_name".equals(e.getMessage())) {
      throw e;
    } else {
      handshakeFailed = true;
      rememberedConfigurations.remove(event.getHost());
      if (!fallbackToAll) {

        logger.info("Handshake exception for "+event.getHost()+", attempting with different protocols (already attempted "+configIndex+"): "+e);
        reconnect(event);
      } else {
        throw e;
      }
    }
  }

  private void performHandshake(ProxyEvent event) {
    try {
      String hostname = event.getHost();
      if (hostname.endsWith(".")) {
        hostname = hostname.substring(0,hostname.length()-1);
      }
      SSLContext context = SSLContextFactory.createClientContext(
              hostname,
              event.getPortOrDefault());
      SSLSocketFactory sslSocketFactory = context.getSocketFactory();
      SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(localSocket,
              hostname,
              event.getPortOrDefault(),
              true);

      SslConfiguration sslConfiguration = nextConfiguration(event,sslSocket);

      if (sslConfiguration!=null) {
        logger.fine("Connecting to "+hostname+" with configuration: "+sslConfiguration);
        if (sslConfiguration.getProtocols()!=null) {
          try {
            sslSocket.setEnabledProtocols(sslConfiguration.getProtocols());
          } catch (IllegalArgumentException e) {
            logger.info("Falling back to all protocols for "+hostname+" due to "+e);
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
            fallbackToAll=true;
          }
        }
        if (sslConfiguration.getCipherSuites()!=null) {
          sslSocket.setEnabledCipherSuites(sslConfiguration.getCipherSuites());
        }
      } else {
        logger.info("Exhausted available protocols for "+hostname);
        event.addToListAttribute("com.xk72.charles.NOTES", "Exhausted available SSL/TLS protocols, trying with everything enabled");
        sslConfiguration = new SslConfiguration(sslSocket.getSupportedProtocols(), sslSocket.getSupportedCipherSuites());
        sslSocket.setEnabledProtocols(sslConfiguration.getProtocols());
        sslSocket.setEnabledCipherSuites(sslConfiguration.getCipherSuites());
        fallbackToAll = true;
      }

      handshakeListener = new HandshakeListener(this, event);
      sslSocket.addHandshakeCompletedListener(handshakeListener);
      sslSocket.setUseClientMode(true);

      // add the alpn listener, before actually doing the handshake
      List<String> advertisedProtocols = getProtocolNegotiation().getProtocols();
      if (advertisedProtocols!=null&&!advertisedProtocols.isEmpty()) {
        ALPN.put(sslSocket, new AlpnClientProvider(this, advertisedProtocols, sslSocket));
      }

      sslSocket.startHandshake();
      this.socket = sslSocket;
      this.remoteOutput = new ProxyOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
      this.remoteInput = new ProxyInputStream(sslSocket.getInputStream());

      if (handshakeFailed) {
        rememberedConfigurations.put(hostname,sslConfiguration);
      }
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  private static String stripTrailingDot(String hostname) {
    if (hostname.endsWith(".")) {
      hostname = hostname.substring(0,hostname.length()-1);
    }
    return hostname;
  }

  private static SslConfiguration[] buildConfigurations(SSLSocket sslSocket) {
    List<SslConfiguration> list = new ArrayList<>();

    addConfigurations(sslSocket,null,list);

    addConfigurations(sslSocket,sslSocket.getSupportedCipherSuites(),list);
    return list.toArray(new SslConfiguration[list.size()]);
  }

  /**
   * Walks the supported protocols from last to first, skipping SSLv2Hello and pairing TLSv1.2 with
   * TLSv1.1 when TLSv1.1 directly precedes it. Example: [SSLv2Hello, SSLv3, TLSv1, TLSv1.1,
   * TLSv1.2] yields [TLSv1.1, TLSv1.2], [TLSv1], [SSLv3].
   */
  private static void addConfigurations(SSLSocket sslSocket, String[] ciphers, List<SslConfiguration> output) {
    for (int i = sslSocket.getSupportedProtocols().length-1; i >=0; i--) {
      String protocol = sslSocket.getSupportedProtocols()[i];
      if (tls12Protocol.equals(protocol)) {
        if (i > 0 && tls11Protocol.equals(sslSocket.getSupportedProtocols()[i-1])) {
          // TLSv1.2 is tried together with TLSv1.1 when both are supported
          output.add(new SslConfiguration(new String[]{tls11Protocol, tls12Protocol}, ciphers));
          // Steps past TLSv1.1 as well, so it is not added again on its own.
          i--;
          continue;
        }
      } else if (sslv2HelloProtocol.equals(protocol)) {
        continue;
      }
      output.add(new SslConfiguration(new String[]{protocol}, ciphers));
    }
  }

  /**
   * Returns the remembered configuration for the host, or else the next untried one; null once all are tried.
   */
  private SslConfiguration nextConfiguration(ProxyEvent event, SSLSocket sslSocket) {
    SslConfiguration result;
    // A remembered configuration takes priority and does not advance configIndex.
    if ((result = rememberedConfigurations.get(event.getHost()))!= null) {
      logger.fine("Using remembered protocols for host "+event.getHost()+": "+result);
      return result;
    }

    // Double-checked so that only one thread builds the shared list. The first pass leaves ciphers
    // null and the second enables all supported suites, so the example above gives six
    // configurations, tried in that order.
    if (possibleConfigurations==null) {
      synchronized (SSLRemoteConnection.class) {
        if (possibleConfigurations==null) {
          List<SslConfiguration> configurationList = new ArrayList<>();
          addConfigurations(sslSocket,null,configurationList);
          addConfigurations(sslSocket, sslSocket.getSupportedCipherSuites(), configurationList);
          possibleConfigurations = configurationList.toArray(new SslConfiguration[configurationList.size()]);
          logger.fine("Initialised possible SSL/TLS configurations: "+Arrays.toString(possibleConfigurations));
        }
      }
    }

    // Once configIndex reaches the length, every configuration has been handed out.
    if (configIndex ==possibleConfigurations.length) {
      return null;
    } else {
      return possibleConfigurations[configIndex++];
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The erased cast lets the checked exception propagate undeclared, because T is inferred as
    // RuntimeException at the call.
    throw (T) thrown;
  }

}
