package com.xk72.proxy.http;

import jcifs.ntlmssp.NtlmMessage;

/**
 * One NTLM message to send to an upstream proxy under the given scheme name.
 */
public class AuthToken {
   /**
    * The Proxy-Authorization value is this scheme, a space, then the base64 of the message.
    */
   private final String scheme;
   private final NtlmMessage message;

   public AuthToken(String scheme, NtlmMessage message) {
      this.scheme = scheme;
      this.message = message;
   }

   public String getScheme() {
      return scheme;
   }

   public NtlmMessage getMessage() {
      return message;
   }
}
