/*
 * A plain settings bean kept inside Configuration and saved with it. Its defaults are listening
 * port 8888, SSL proxying off, no upstream proxy (port 8080 once a host is set) and no throttling.
 */
package com.xk72.charles.config;

import com.xk72.net.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy settings: listen port, SSL proxying, upstream proxy and throttling.
 */
public class ProxyConfiguration {
   private int port = 8888;
   private boolean sslProxyingEnabled;
   private List<Location> sslLocations = new ArrayList<Location>();
   private String upstreamProxyHost;
   private int upstreamProxyPort = 8080;
   private String upstreamProxyUsername;
   private String upstreamProxyPassword;
   private String upstreamProxyDomain;
   private int throttleBytesPerSecond;

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      // No range check here; any int is stored.
      this.port = port;
   }

   public boolean isSslProxyingEnabled() {
      return sslProxyingEnabled;
   }

   public void setSslProxyingEnabled(boolean sslProxyingEnabled) {
      this.sslProxyingEnabled = sslProxyingEnabled;
   }

   /**
    * The hosts whose CONNECT tunnels are decrypted when SSL proxying is enabled.
    */
   public List<Location> getSslLocations() {
      // Created once when null, so entries added to the returned list are kept in the settings.
      if (sslLocations == null)
         sslLocations = new ArrayList<Location>();
      return sslLocations;
   }

   /**
    * null or empty when requests go direct.
    */
   public String getUpstreamProxyHost() {
      return upstreamProxyHost;
   }

   public void setUpstreamProxyHost(String upstreamProxyHost) {
      this.upstreamProxyHost = upstreamProxyHost;
   }

   public int getUpstreamProxyPort() {
      return upstreamProxyPort;
   }

   public void setUpstreamProxyPort(int upstreamProxyPort) {
      this.upstreamProxyPort = upstreamProxyPort;
   }

   public String getUpstreamProxyUsername() {
      return upstreamProxyUsername;
   }

   public void setUpstreamProxyUsername(String upstreamProxyUsername) {
      this.upstreamProxyUsername = upstreamProxyUsername;
   }

   public String getUpstreamProxyPassword() {
      return upstreamProxyPassword;
   }

   public void setUpstreamProxyPassword(String upstreamProxyPassword) {
      this.upstreamProxyPassword = upstreamProxyPassword;
   }

   /**
    * The NTLM domain; may also be given as DOMAIN\\user in the username.
    */
   public String getUpstreamProxyDomain() {
      return upstreamProxyDomain;
   }

   public boolean isUpstreamProxyEnabled() {
      // Null and "" both mean direct. Only an exactly empty string counts, so a host of one space
      // enables the upstream proxy.
      return upstreamProxyHost != null && !upstreamProxyHost.isEmpty();
   }

   /**
    * 0 for no throttling.
    */
   public int getThrottleBytesPerSecond() {
      return throttleBytesPerSecond;
   }

   public void setThrottleBytesPerSecond(int throttleBytesPerSecond) {
      this.throttleBytesPerSecond = throttleBytesPerSecond;
   }
}
