package com.xk72.proxy.http;

import java.util.List;

/**
 * The ALPN protocols a client offered and the one the server selected.
 */
public class ProtocolNegotiation {
   /**
    * Both fields are volatile, so a value set on one thread is seen by readers on another; either
    * stays null until set.
    */
   private volatile List<String> protocols;
   private volatile String selectedProtocol;

   public List<String> getProtocols() {
      return protocols;
   }

   public void setProtocols(List<String> protocols) {
      this.protocols = protocols;
   }

   public String getSelectedProtocol() {
      return selectedProtocol;
   }

   public void setSelectedProtocol(String selectedProtocol) {
      this.selectedProtocol = selectedProtocol;
   }
}
