/*
 * Reports the upstream server's ALPN outcome on a client-mode socket: it offers the protocols the
 * client advertised and stores the chosen one in the connection's ProtocolNegotiation, and either
 * callback first unregisters itself from the socket through Jetty ALPN.
 */
package com.xk72.proxy.ssl;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.eclipse.jetty.alpn.ALPN;

final class AlpnClientProvider implements ALPN.ClientProvider {

  private SSLRemoteConnection remoteConnection;
  private List protocolList;
  private SSLSocket socket;

  AlpnClientProvider(SSLRemoteConnection remoteConnection, List protocolList, SSLSocket sslSocket) {
    this.remoteConnection = remoteConnection;
    this.protocolList = protocolList;
    this.socket = sslSocket;
  }

  @Override
  public List<String> protocols() {
    return protocolList;
  }

  @Override
  public void unsupported() {
    ALPN.remove(socket);
  }

  @Override
  public void selected(String protocol) {
    ALPN.remove(socket);
    remoteConnection.getProtocolNegotiation().setSelectedProtocol(protocol);
  }
}
