/*
 * Holds the mutable state of one proxied exchange: request line parts, headers, addresses,
 * buffering flags, timings and sizes, plus two attribute maps. Per-event attributes sit in a
 * private map, while connection attributes use the map given to the constructor, so events built
 * with the same map see each other's values. Both maps are locked by synchronising on the map
 * itself; the plain fields have no locking. getURL, getPortOrDefault and toLocation derive the
 * target from protocol, host, port and file.
 */
package com.xk72.proxy;

import com.xk72.charles.lib.ProtocolPorts;
import com.xk72.net.Location;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one proxied request and its response, passed to every listener. Connection attributes
 * are shared by the events of one client connection.
 */
public class ProxyEvent {
   /**
    * Guarded by its own monitor; holds values of any type, including the lists built by
    * addToListAttribute.
    */
   private final Map<String, Object> attributes = new HashMap<String, Object>();
   /**
    * May be the same instance across events; a null constructor argument gives this event a
    * private empty map.
    */
   private final Map<String, String> connectionAttributes;
   private final ProxyTransaction channel;

   private String protocol;
   private String host;
   /**
    * -1 means no port was given; getURL then leaves it out and getPortOrDefault falls back on the
    * scheme.
    */
   private int port = -1;
   private String method;
   private String file;
   private String protocolVersion;
   private String originalHost;
   private InetAddress remoteAddress;
   private InetAddress clientAddress;
   private int clientPort;

   private Fields requestHeader;
   private Fields responseHeader;
   private boolean tunnel;
   private boolean keptAlive;
   private Exception exception;
   private ProxyEventStatus status;

   private boolean bufferRequestBody;
   private boolean bufferResponseBody;
   private boolean wantResponseBodyDecoded;
   private boolean responseBodyDecoded;
   private byte[] receivingBuffer;
   /**
    * Number of valid bytes at the start of receivingBuffer.
    */
   private int receivingBufferLength;

   /**
    * Set when the event is created; the other times stay null until their setters run.
    */
   private Date startTime = new Date();
   private Date requestBeginTime;
   private Date requestCompleteTime;
   private Date responseBeginTime;
   private Date endTime;
   private long requestSize;
   private long responseSize;
   private int requestHeaderSize;
   private int responseHeaderSize;

   public ProxyEvent(ProxyTransaction channel, Map<String, String> connectionAttributes) {
      this.channel = channel;
      this.connectionAttributes = connectionAttributes != null ? connectionAttributes : new HashMap<String, String>();
   }

   public String getProtocol() {
      return protocol;
   }

   public void setProtocol(String protocol) {
      this.protocol = protocol;
   }

   public String getHost() {
      return host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   /**
    * The port, or the scheme's default port when none was given.
    */
   public int getPortOrDefault() {
      // Any port of 0 or more counts as given.
      if (port >= 0)
         return port;
      try {
         // Any exception from the scheme lookup, e.g. for a null or unknown protocol, yields 80.
         return ProtocolPorts.getPort(protocol);
      } catch (Exception e) {
         return 80;
      }
   }

   public String getMethod() {
      return method;
   }

   public void setMethod(String method) {
      this.method = method;
   }

   /**
    * Path and query of the request target.
    */
   public String getFile() {
      return file;
   }

   public void setFile(String file) {
      this.file = file;
   }

   public String getProtocolVersion() {
      return protocolVersion;
   }

   public void setProtocolVersion(String protocolVersion) {
      this.protocolVersion = protocolVersion;
   }

   public String getOriginalHost() {
      return originalHost;
   }

   public void setOriginalHost(String originalHost) {
      this.originalHost = originalHost;
   }

   public InetAddress getRemoteAddress() {
      return remoteAddress;
   }

   public void setRemoteAddress(InetAddress remoteAddress) {
      this.remoteAddress = remoteAddress;
   }

   public InetAddress getClientAddress() {
      return clientAddress;
   }

   public int getClientPort() {
      return clientPort;
   }

   public void setClient(InetAddress clientAddress, int clientPort) {
      this.clientAddress = clientAddress;
      this.clientPort = clientPort;
   }

   /**
    * The URL of the request, e.g. http://host:port/file, or host:port for a CONNECT.
    */
   public String getURL() {
      // A CONNECT without a file gives host:port, e.g. host example.com and port 8443 give
      // "example.com:8443", using the default port when none was set.
      if ("CONNECT".equals(method) && file == null)
         return host + ":" + getPortOrDefault();
      StringBuilder sb = new StringBuilder().append(protocol).append("://").append(host);
      if (port >= 0)
         sb.append(':').append(port);
      return sb.append(file != null ? file : "/").toString();
   }

   public Location toLocation() {
      // The port goes to Location as a string, or null when none was set.
      return new Location(protocol, host, port >= 0 ? String.valueOf(port) : null, file);
   }

   public Object getAttribute(String name) {
      synchronized (attributes) {
         return attributes.get(name);
      }
   }

   public void setAttribute(String name, Object value) {
      synchronized (attributes) {
         // Storing null removes the entry, so getAttribute returns null either way.
         if (value == null)
            attributes.remove(name);
         else
            attributes.put(name, value);
      }
   }

   @SuppressWarnings("unchecked")
   public void addToListAttribute(String name, String value) {
      synchronized (attributes) {
         // A non-list value already stored under the name makes this cast throw
         // ClassCastException.
         List<String> list = (List<String>) attributes.get(name);
         // The list is created on first use, inside the same lock as the add.
         if (list == null)
            attributes.put(name, list = new ArrayList<String>());
         list.add(value);
      }
   }

   public String getConnectionAttribute(String name) {
      synchronized (connectionAttributes) {
         return connectionAttributes.get(name);
      }
   }

   public void setConnectionAttribute(String name, String value) {
      synchronized (connectionAttributes) {
         connectionAttributes.put(name, value);
      }
   }

   public boolean isTunnel() {
      return tunnel;
   }

   public void setTunnel(boolean tunnel) {
      this.tunnel = tunnel;
   }

   public Exception getException() {
      return exception;
   }

   public void setException(Exception exception) {
      this.exception = exception;
   }

   public ProxyEventStatus getStatus() {
      return status;
   }

   public void setStatus(ProxyEventStatus status) {
      this.status = status;
   }

   public Fields getRequestHeader() {
      return requestHeader;
   }

   public void setRequestHeader(Fields requestHeader) {
      this.requestHeader = requestHeader;
   }

   public Fields getResponseHeader() {
      return responseHeader;
   }

   public void setResponseHeader(Fields responseHeader) {
      this.responseHeader = responseHeader;
   }

   /**
    * One-way: nothing in this class clears the flag once set.
    */
   public void setBufferRequestBody() {
      bufferRequestBody = true;
   }

   public boolean isBufferRequestBody() {
      return bufferRequestBody;
   }

   public boolean isBufferResponseBody() {
      return bufferResponseBody;
   }

   public void setWantResponseBodyDecoded() {
      wantResponseBodyDecoded = true;
   }

   public boolean isWantResponseBodyDecoded() {
      return wantResponseBodyDecoded;
   }

   public void setResponseBodyDecoded(boolean responseBodyDecoded) {
      this.responseBodyDecoded = responseBodyDecoded;
   }

   public boolean isResponseBodyDecoded() {
      return responseBodyDecoded;
   }

   public byte[] getReceivingBuffer() {
      return receivingBuffer;
   }

   public void setReceivingBuffer(byte[] receivingBuffer) {
      this.receivingBuffer = receivingBuffer;
   }

   public int getReceivingBufferLength() {
      return receivingBufferLength;
   }

   public void setReceivingBufferLength(int receivingBufferLength) {
      this.receivingBufferLength = receivingBufferLength;
   }

   public Date getStartTime() {
      return startTime;
   }

   public Date getRequestBeginTime() {
      return requestBeginTime;
   }

   public void setRequestBeginTime(Date d) {
      requestBeginTime = d;
   }

   public Date getRequestCompleteTime() {
      return requestCompleteTime;
   }

   public void setRequestCompleteTime(Date d) {
      requestCompleteTime = d;
   }

   public Date getResponseBeginTime() {
      return responseBeginTime;
   }

   public void setResponseBeginTime(Date d) {
      responseBeginTime = d;
   }

   public Date getEndTime() {
      return endTime;
   }

   public void setEndTime(Date d) {
      endTime = d;
   }

   public long getRequestSize() {
      return requestSize;
   }

   public void setRequestSize(long requestSize) {
      this.requestSize = requestSize;
   }

   public long getResponseSize() {
      return responseSize;
   }

   public void setResponseSize(long responseSize) {
      this.responseSize = responseSize;
   }

   public int getRequestHeaderSize() {
      return requestHeaderSize;
   }

   public void setRequestHeaderSize(int requestHeaderSize) {
      this.requestHeaderSize = requestHeaderSize;
   }

   public int getResponseHeaderSize() {
      return responseHeaderSize;
   }

   public void setResponseHeaderSize(int responseHeaderSize) {
      this.responseHeaderSize = responseHeaderSize;
   }

   public boolean isKeptAlive() {
      return keptAlive;
   }

   public void setKeptAlive(boolean keptAlive) {
      this.keptAlive = keptAlive;
   }

   /**
    * The exchange this event belongs to; aborting it interrupts the transfer.
    */
   public ProxyTransaction getInterruptableChannel() {
      // Returns the transaction given to the constructor.
      return channel;
   }

   @Override
   public String toString() {
      // With no host only the method and a trailing space remain, e.g. "GET ".
      return method + " " + (host != null ? getURL() : "");
   }
}
