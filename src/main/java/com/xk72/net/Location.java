/*
 * Holds four optional strings, and as a HostPattern matches another location's host, and
 * optionally its port and path, with HostMatcher.wildcardMatches, where a null or empty field here
 * matches anything. Protocol plays no part in matching but does in equality and toString. Equality
 * and hash compare all four fields exactly as stored, so "Example.com" and "example.com" are
 * unequal although they match each other.
 */
package com.xk72.net;

import java.io.Serializable;
import java.util.Objects;

/**
 * A protocol, host, port and path, each of which may be a pattern with * wildcards (empty or null
 * for any).
 */
public class Location implements HostPattern, Locatable, Serializable {
   private static final long serialVersionUID = 1L;
   private String protocol;
   private String host;
   private String port;
   private String path;

   public Location() {
   }

   public Location(String protocol, String host, String port, String path) {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.path = path;
   }

   /**
    * Protocol, port and path stay null, so matching looks at the host alone.
    */
   public Location(String host) {
      this(null, host, null, null);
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

   public String getPort() {
      return port;
   }

   public void setPort(String port) {
      this.port = port;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   @Override
   public Location getLocation() {
      return this;
   }

   @Override
   public boolean matches(Location location, boolean matchPort, boolean matchPath) {
      // The pattern is this location and the argument is the value: host "*.example.com" matches
      // "api.example.com", and port and path are compared only when their flags are set.
      return HostMatcher.wildcardMatches(host, location.getHost())
            && (!matchPort || HostMatcher.wildcardMatches(port, location.getPort()))
            && (!matchPath || HostMatcher.wildcardMatches(path, location.getPath()));
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      if (protocol != null && !protocol.isEmpty())
         sb.append(protocol).append("://");
      // A missing host is shown as "*" because it matches every host.
      sb.append(host != null && !host.isEmpty() ? host : "*");
      if (port != null && !port.isEmpty())
         sb.append(':').append(port);
      // The path is appended with nothing added, so host h, port 80 and path "/a" give "h:80/a".
      if (path != null)
         sb.append(path);
      return sb.toString();
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof Location))
         return false;
      Location l = (Location) o;
      return Objects.equals(protocol, l.protocol) && Objects.equals(host, l.host) && Objects.equals(port, l.port) && Objects.equals(path, l.path);
   }

   @Override
   public int hashCode() {
      return Objects.hash(protocol, host, port, path);
   }
}
