/*
 * Acts as the TLS server toward the client over the client's existing socket, using the supplied
 * SSLContext, and exposes the decrypted streams. When the upstream selected a protocol, the
 * constructor runs the handshake and reads the ALPN result back from AlpnServerProvider through a
 * one-slot queue; otherwise no handshake is started here. Addresses, ports, close and failure
 * reporting go to the wrapped connection.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.LocalConnection;
import com.xk72.proxy.ProxyConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.client.SocketConnection;
import com.xk72.proxy.io.BufferedSocket;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.alpn.ALPN;

public final class SSLServerConnection implements LocalConnection {

  private final ProxyConnection upstream;
  private final ProxyInputStream input;
  private final ProxyOutputStream output;
  private final String negotiatedProtocol;

  public SSLServerConnection (SSLContext sslContext, ProxyConnection connection, String alpnAdvertised) throws IOException
  {
    this.upstream = connection;
    Socket sourceSocket = ((SocketConnection) connection).getSocket();
    ProxyInputStream inputStream = connection.getInputStream();
    // Bytes the client stream has already buffered, such as a peeked hello, are passed to a
    // BufferedSocket together with the socket, so the SSL layer is built over both.
    if (inputStream.hasBufferedData()) {
      sourceSocket = new BufferedSocket(sourceSocket, inputStream);
    }
    int serverPort = connection.getLocalPort();
    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

    // Layers the server-mode SSL socket over the client socket with autoClose true.
    SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(sourceSocket, "localhost", serverPort, true);

    sslSocket.setNeedClientAuth(false);
    sslSocket.setUseClientMode(false);

    this.negotiatedProtocol = negotiateProtocol(sslSocket, alpnAdvertised);

    this.input = new ProxyInputStream(sslSocket.getInputStream());
    this.output = new ProxyOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
  }

  private String negotiateProtocol(SSLSocket sslSocket, String alpnAdvertised) throws IOException {
    // Without an upstream protocol, no ALPN provider is registered, and JSSE starts the handshake
    // on the first read or write.
    if (alpnAdvertised==null) {
      return null;
    }
    BlockingQueue<String> queue = new ArrayBlockingQueue<String>(1);
    ALPN.put(sslSocket, new AlpnServerProvider(sslSocket, queue, alpnAdvertised));
    // The provider is registered before startHandshake so that its select or unsupported callback
    // offers a value for this handshake.
    sslSocket.startHandshake();

    String negotiatedProtocol;
    try {
      // an empty string means no protocol was negotiated
      String selected = queue.take();
      if (selected.isEmpty()) {
        negotiatedProtocol = null;
      } else {
        negotiatedProtocol = selected;
      }
    } catch (InterruptedException e) {
      // An interrupted wait is reported as an IOException that carries the cause.
      throw new IOException(e);
    }
    return negotiatedProtocol;
  }

  @Override
  public final String getNegotiatedProtocol() {
    return negotiatedProtocol;
  }

  @Override
  public final ProxyInputStream getInputStream() {
    return input;
  }

  @Override
  public final ProxyOutputStream getOutputStream() {
    return output;
  }

  @Override
  public final InetAddress getLocalAddress() {
    return upstream.getLocalAddress();
  }

  @Override
  public final int getLocalPort() {
    return upstream.getLocalPort();
  }

  @Override
  public final InetAddress getRemoteAddress() {
    return upstream.getRemoteAddress();
  }

  @Override
  public final int getRemotePort() {
    return upstream.getRemotePort();
  }

  @Override
  public final void close() throws IOException {
    upstream.close();
  }

  @Override
  public final void reportFailure(ProxyEvent event, int timeoutType, String reason, Exception exception, boolean isConnected, boolean isTunnel) {
    upstream.reportFailure(event, timeoutType, reason, exception, isConnected, isTunnel);
  }

}
