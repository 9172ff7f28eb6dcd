/*
 * Chooses the ALPN protocol on the proxy's server-mode socket facing the client and hands the
 * result to a waiting thread through the queue. When nothing is chosen or ALPN is unsupported it
 * sends an empty string, because a blocking queue cannot hold null.
 */
package com.xk72.proxy.ssl;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLSocket;

import org.eclipse.jetty.alpn.ALPN;

final class AlpnServerProvider implements ALPN.ServerProvider {

  private SSLSocket socket;
  private BlockingQueue queue;
  private String preferredProtocol;

  AlpnServerProvider(SSLSocket sslSocket, BlockingQueue queue, String preferredProtocol) {
    this.socket = sslSocket;
    this.queue = queue;
    this.preferredProtocol = preferredProtocol;
  }

  @Override
  public void unsupported() {
    ALPN.remove(socket);
    queue.offer("");
  }

  @Override
  public String select(List<String> protocols) {
    ALPN.remove(socket);

    String protocol = chooseProtocol(protocols);
    queue.offer(protocol==null?"":protocol);
    return protocol;
  }

  /**
   * Example: the client offers [h2, http/1.1]. A preferred h2 gives h2, a preferred spdy/3 falls
   * back to http/1.1, and an offer containing neither gives null.
   */
  private String chooseProtocol(List<String> protocols) {
    if (preferredProtocol!=null&&protocols.contains(preferredProtocol)) {
      return preferredProtocol;
    } else if (protocols.contains("http/1.1")) {
      return "http/1.1";
    } else {
      return null;
    }
  }
}
