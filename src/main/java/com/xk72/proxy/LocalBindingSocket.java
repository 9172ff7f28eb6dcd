/*
 * Opens a TCP connection with a five-minute connect timeout and Nagle's algorithm turned off. When
 * connecting to an InetAddress fails with a "No route to host" ConnectException, it retries by
 * binding the socket to specific local addresses. It tries the last local address that worked
 * first, then every usable interface address, resetting the socket through ResettableSocket before
 * each attempt. The fallback runs only when that reset is possible and the remote address passes
 * the same usability test; otherwise the original exception is rethrown.
 */
package com.xk72.proxy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class LocalBindingSocket extends ResettableSocket {
   private static final int CONNECT_TIMEOUT = 300000;

   /**
    * Shared across all instances and threads; it is written only after a fallback bind-and-connect
    * succeeds, so later connections can try it first.
    */
   private static volatile InetAddress lastBindAddress = null;

   private static List<InetAddress> getLocalAddresses() throws SocketException {
      List<InetAddress> localAddresses = new LinkedList<InetAddress>();

      Enumeration<NetworkInterface> neti = NetworkInterface.getNetworkInterfaces();
      while (neti.hasMoreElements()) {
         NetworkInterface ni = neti.nextElement();

         Enumeration<InetAddress> inetai = ni.getInetAddresses();
         while (inetai.hasMoreElements()) {
            InetAddress ia = inetai.nextElement();
            if (isUsableAddress(ia))
               localAddresses.add(ia);
         }
      }

      return localAddresses;
   }

   private static boolean isUsableAddress(InetAddress ia) {
      // Accepts only 16-byte (IPv6) addresses that are not wildcard, link-local, loopback or
      // multicast, so any 4-byte IPv4 address is rejected.
      return (!ia.isAnyLocalAddress() && !ia.isLinkLocalAddress() && !ia.isLoopbackAddress() && !ia.isMulticastAddress() && (ia.getAddress().length == 16));
   }

   /**
    * This constructor has no fallback: any connect failure propagates unchanged.
    */
   public LocalBindingSocket(String host, int port) throws IOException {
      InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
      connectWithTimeout(remoteAddress);
   }

   public LocalBindingSocket(InetAddress remoteAddress, int port) throws IOException {
      InetSocketAddress remoteInetSocketAddress = new InetSocketAddress(remoteAddress, port);
      try {
         connectWithTimeout(remoteInetSocketAddress);
      } catch (ConnectException e) {
         // The check relies on the exact exception message text; any other ConnectException skips
         // straight to the rethrow.
         if ("No route to host".equals(e.getMessage()) && isUsableAddress(remoteInetSocketAddress.getAddress())) {
            if (isReflectionAvailable()) {
               // try binding to the last local address that worked

               InetAddress lastAddress = lastBindAddress;
               if (lastAddress != null) {
                  try {
                     // The earlier failed attempt has already used this socket, so it gets fresh
                     // state before it can be bound again.
                     resetSocket();
                     // Port 0 lets the operating system choose an ephemeral local port.
                     bind(new InetSocketAddress(lastAddress, 0));
                     connectWithTimeout(remoteInetSocketAddress);
                     // success
                     return;
                  } catch (IOException ee) {
                  }
               }

               // (re)build local addresses and try them

               List<InetAddress> localAddresses = getLocalAddresses();
               // Candidates are tried in interface enumeration order, and each failure is
               // swallowed so the next address gets a chance.
               for (InetAddress localAddress : localAddresses) {
                  try {
                     resetSocket();
                     bind(new InetSocketAddress(localAddress, 0));
                     connectWithTimeout(remoteInetSocketAddress);
                     lastBindAddress = localAddress;
                     return;
                  } catch (IOException ee) {
                  }
               }
            }
         }

         // Reached when no fallback ran or every attempt failed; the original exception is thrown,
         // not the later ones.
         throw e;
      }
   }

   /**
    * Every connect path goes through here so the timeout and TCP_NODELAY are applied the same way.
    */
   private void connectWithTimeout(InetSocketAddress isa) throws IOException {
      connect(isa, CONNECT_TIMEOUT);
      setTcpNoDelay(true);
   }
}
