/*
 * Decides for each CONNECT request whether to intercept TLS or pass it through as a tunnel, and
 * marks intercepted events with an attribute that each later override checks. Marked events get an
 * https scheme and a peek at the client hello for its ALPN list. They also get an
 * SSLRemoteConnection upstream and a client-facing SSLServerConnection whose context comes from
 * SSLContextFactory, given the upstream's first certificate. Unmarked events fall back to the
 * parent HTTP handler in each override. The exception overrides sort failures by type into aborted
 * or failed events and add notes for the user.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.client.ProxyClientConnection;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.http.HttpRequest;
import com.xk72.proxy.http.ProtocolNegotiation;
import com.xk72.proxy.io.ProxyInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class SSLHttpProxyHandler extends HttpProxyHandler {

  /**
   * Set to TRUE only when interception is enabled; the overrides below test whether it is present,
   * not its value.
   */
  private static final String sslProxiedKey = "SSLHttpProxyHandler.SSLProxied";
  private static String testEventKey = "SSLHttpProxyHandler.TEST_EVENT";

  public SSLHttpProxyHandler(ProxyClientConnection connection) {
    super(connection);
  }

  /**
   * There are three outcomes. With a host policy and SSL support, the policy decides per host.
   * Without support, or when the inherited handler is not a policy, the request becomes a tunnel
   * with an explanatory note. In the policy branch, requestFinished runs in finally after the
   * parent has handled the request, even when the parent throws.
   */
  @Override
  protected final RemoteConnection handleRequest(RemoteConnection remoteConnection, HttpRequest request)
          throws ProxyException, IOException {
    if (handler instanceof SslHostPolicy) {
      if (SslAvailability.isAvailable()) {
        boolean enabled = ((SslHostPolicy) handler).isSslProxyingEnabled(event, request);
        try {
          if (enabled) {
            event.setAttribute(sslProxiedKey, Boolean.TRUE);
          } else {
            event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying not enabled for this host: enable in Proxy Settings, SSL locations");

            // without SSL proxying the connection is passed through as a tunnel
            event.setTunnel(true);
          }
          return super.handleRequest(remoteConnection, request);
        } finally {
          ((SslHostPolicy) handler).requestFinished(event);
        }
      } else {
        event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying unavailable in this version of Java");

        event.setTunnel(true);
      }
    } else {
      event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying disabled in Proxy Settings");

      event.setTunnel(true);
    }
    return super.handleRequest(remoteConnection, request);
  }

  /**
   * Returns https only for intercepted events; tunnels keep the parent's scheme.
   */
  @Override
  protected final String getScheme(ProxyEvent event) {
    if (event.getAttribute(sslProxiedKey) == null) {
      return super.getScheme(event);
    } else {
      return "https";
    }
  }

  /**
   * Peeks at the TLS client hello to find the ALPN protocols offered by the client.
   */
  @Override
  public final ProtocolNegotiation readClientHello(ProxyEvent event, ProxyConnection client) throws IOException {
    ProtocolNegotiation result = super.readClientHello(event, client);
    if (event.getAttribute(sslProxiedKey) == null) {
      return result;
    } else {
      ProxyInputStream inputStream = client.getInputStream();
      // Marks the current position so the finally block can rewind; the hello is only peeked here
      // and is still needed by the TLS handshake later.
      inputStream.mark();
      try
      {
        // The nine bytes are the 5-byte record header (type, 2-byte version, 2-byte length)
        // followed by the 4-byte handshake header (message type, 3-byte length).
        byte[] tlsrecord = new byte[9];
        inputStream.readFully(tlsrecord, 0, 9);
        int tlsContentType = tlsrecord[0];
        if (tlsContentType == 22) // content type handshake
        {
        } else {
          throw new IllegalStateException("Stream did not contain handshake record");
        }

        // Big-endian 16-bit record length; for example, bytes 0x02 0x00 give 512.
        int recordLength = ((tlsrecord[3] & 0xFF) << 8) + (tlsrecord[4] & 0xFF);

        if (tlsrecord[5] != 1) // clienthello
        {
          throw new IllegalStateException("Stream did not contain client hello message record");
        }

        // 24-bit length of the whole client hello body; for example, 0x00 0x01 0xFC gives 508.
        int messageLength = ((tlsrecord[6] & 0xFF) << 16) + ((tlsrecord[7] & 0xFF) << 8) + (tlsrecord[8] & 0xFF);

        // the client hello message may span several records
        byte[] messageBuffer = new byte[messageLength];

        int messageRemaining = messageLength;
        int messageOffset = 0;

        // The handshake header's 4 bytes came out of the first record's fragment, so a record
        // length of 512 leaves 508 body bytes in it.
        int fragmentRemaining = recordLength - 4;

        // Trace with record length 512 and message length 600. The first record holds 508, which
        // the loop copies, leaving 92. It then reads the next 5-byte record header, and if its
        // length is 92 the loop ends and the final read takes those bytes. Records of another
        // content type are skipped without changing the count.
        while (messageRemaining > fragmentRemaining) {
          if (tlsContentType == 22) {
            inputStream.readFully(messageBuffer, messageOffset, fragmentRemaining);
            messageOffset += fragmentRemaining;
            messageRemaining -= fragmentRemaining;
          } else {
            inputStream.skip(fragmentRemaining);
          }

          // get the next fragment
          tlsContentType = inputStream.read();
          // Skips the two version bytes of the next record header.
          inputStream.read();
          inputStream.read();
          fragmentRemaining = ((inputStream.read() & 0xFF) << 8) + (inputStream.read() & 0xFF);
        }

        inputStream.readFully(messageBuffer, messageOffset, messageRemaining);

        // The body starts with 2 version bytes and the 32-byte random, so the session id length
        // byte sits at offset 34.
        int offset = 34;

        {
          int sessionIdLength = messageBuffer[offset++] & 0xFF;
          offset += sessionIdLength;
        }

        {
          int cipherSuitesLength = ((messageBuffer[offset++] & 0xFF) << 8) + (messageBuffer[offset++] & 0xFF);
          offset += cipherSuitesLength;
        }

        {
          int compressionMethodsLength = messageBuffer[offset++] & 0xFF;
          offset += compressionMethodsLength;
        }

        if (offset == messageLength) {
          // no extensions
          return null;
        } else {
          int totalExtensionLength = ((messageBuffer[offset++] & 0xFF) << 8) + (messageBuffer[offset++] & 0xFF);

          int extensionOffset = offset;
          offset += totalExtensionLength;

          if (offset != messageLength) {
            throw new IllegalStateException(); // the extensions must fill the rest of the message
          } else {
            while (extensionOffset < offset) {
              int extensionType = ((messageBuffer[extensionOffset++] & 0xFF) << 8) + (messageBuffer[extensionOffset++] & 0xFF);
              int extensionLength = ((messageBuffer[extensionOffset++] & 0xFF) << 8) + (messageBuffer[extensionOffset++] & 0xFF);
              if (extensionType == 16) // this is the alpn extension
              {
                // read in extension length
                int alpnStringsTotalLength = ((messageBuffer[extensionOffset++] & 0xFF) << 8) + (messageBuffer[extensionOffset++] & 0xFF);

                // ALPN data is a list of names, each prefixed by a one-byte length; for example,
                // h2 and http/1.1 are 02 "h2" 08 "http/1.1", a list length of 12.
                int alpnEnd = extensionOffset + alpnStringsTotalLength;
                List<String> protocols = new ArrayList<String>();
                while (extensionOffset < alpnEnd) {
                  int length = messageBuffer[extensionOffset++] & 0xFF;
                  String protocol = new String(messageBuffer, extensionOffset, length);
                  extensionOffset += length;
                  protocols.add(protocol);
                }

                // Only the first ALPN extension is read, and the method returns at once.
                result.setProtocols(protocols);
                return result;
              } else {
                extensionOffset += extensionLength; // skip this extension, we don't care
              }
            }
          }
        }

        // Reached when no extension is ALPN; the protocol list stays as the parent left it.
        return result;
      }
      finally {
        // Rewinds to the mark even when parsing throws, so the client's bytes stay unconsumed for
        // the real handshake.
        inputStream.reset();
      }
    }
  }

  /**
   * Intercepted events get an SSLRemoteConnection that runs its own TLS handshake with the origin;
   * other events get the parent's connection.
   */
  @Override
  public final ConnectRemoteConnection createRemoteConnection(ProxyClientConnection connection, ProxyEvent event) {
    if (event.getAttribute(sslProxiedKey) == null) {
      return super.createRemoteConnection(connection, event);
    } else {
      return new SSLRemoteConnection(connection, event);
    }
  }

  /**
   * A Connection reset is rethrown with a message suggesting a cipher mismatch; any other
   * exception is rethrown as it is.
   */
  @Override
  public final void handleSocketException(ProxyEvent event, SocketException exception) throws SocketException {
    if (event.getAttribute(sslProxiedKey) == null) {
      super.handleSocketException(event, exception);
    }
    if ("Connection reset".equals(exception.getMessage())) {
      throw new SocketException("The remote SSL server reset the connection, possibly due to unsupported ciphers.");
    } else {
      throw exception;
    }
  }

  /**
   * For intercepted events this builds the client-facing TLS side. The context is derived from the
   * upstream's certificates, the hostname is the event's original host when one is set, and the
   * protocol the upstream selected through ALPN is offered to the client.
   */
  @Override
  public final ProxyConnection wrapClientConnection(ConnectRemoteConnection remoteConnection, ProxyEvent event,
                                                    ProxyConnection delegate) throws IOException {
    if (event.getAttribute(sslProxiedKey) == null) {
      return super.wrapClientConnection(remoteConnection, event, delegate);
    } else {
      SSLRemoteConnection sslRemoteConnection = (SSLRemoteConnection) remoteConnection;
      sslRemoteConnection.isHandshakeValid();
      String hostname = null;
      if (event.getOriginalHost() != null) {
        hostname = event.getOriginalHost();
      }
      return new SSLServerConnection(
              createSslContext(sslRemoteConnection, hostname),
              delegate,
              sslRemoteConnection.getProtocolNegotiation().getSelectedProtocol());
    }
  }

  /**
   * Rethrows inside try so that the catch clauses dispatch on type. Socket errors abort the event,
   * handshake failures fail it with a trust note, and any other IOException escapes unchecked
   * through sneakyThrow.
   */
  @Override
  public final void handleIOException(ProxyEvent event, IOException exception) {
    if (event.getAttribute(sslProxiedKey) == null) {
      super.handleIOException(event, exception);
    } else {
      try {
        throw exception;
      } catch (SocketException ignored) {
        handler.eventAborted(event);
      } catch (SSLHandshakeException e) {
        event.setException(e);
        addTrustNote(event);
        handler.eventFailed(event);
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
    }
  }

  /**
   * Uses the same type dispatch for failures before any request. An EOF is reported as no request
   * made, possibly because the certificate was rejected. Socket closure and other SSL errors fail
   * the event, and anything else escapes unchecked.
   */
  @Override
  public final void handleConnectionException(ProxyEvent event, IOException exception) {
    if (event.getAttribute(sslProxiedKey) == null) {
      super.handleConnectionException(event, exception);
    } else {
      try {
        throw exception;
      } catch (EOFException e) {
        event.setException(new ProxyException("No request was made. Possibly the SSL certificate was rejected."));

        addTrustNote(event);
        handler.eventFailed(event);
      } catch (SocketException e) {
        event.setException(new ProxyException("The socket was closed before a request was made.", e));
        handler.eventFailed(event);
      } catch (SSLException e) {
        event.setException(e);
        handler.eventFailed(event);
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
    }
  }

  private static void addTrustNote(ProxyEvent event) {
    event.addToListAttribute("com.xk72.charles.NOTES", "You may need to configure your browser or application to trust the Charles Root Certificate. See SSL Proxying in the Help menu." );
  }

  /**
   * When the first peer certificate of the upstream connection is an X509Certificate, it goes to
   * createServerContext with the hostname. A null connection, no certificates, or a non-X509 first
   * certificate leads to the default server context instead.
   */
  private static SSLContext createSslContext(SSLRemoteConnection sslRemoteConnection, String hostname)
  {
    Certificate peerCertificates[];
    if (sslRemoteConnection!=null&&
        ((peerCertificates=sslRemoteConnection.getPeerCertificates())!=null)
        &&(peerCertificates.length>0))
    {
      if (peerCertificates[0] instanceof X509Certificate)
      {
        return SSLContextFactory.createServerContext((X509Certificate) peerCertificates[0],hostname);
      }
    }
    return SSLContextFactory.createDefaultServerContext(hostname);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, and T is inferred as RuntimeException at each call, so the
    // original checked exception propagates without a throws clause. The RuntimeException return
    // type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
