/*
 * Holds an immutable username, password and domain used to authenticate to an upstream proxy.
 */
package com.xk72.proxy;

public class ProxyCredentials {
   private final String username;
   private final String password;
   private final String domain;

   public ProxyCredentials(String username, String password, String domain) {
      this.username = username;
      this.password = password;
      this.domain = domain;
   }

   public boolean isRequiresAuthentication() {
      // Only a non-empty username counts; the password may be null or empty.
      return username != null && username.length() > 0;
   }

   public String getUsername() {
      return username;
   }

   public String getPassword() {
      return password;
   }

   public String getDomain() {
      return domain;
   }
}
