package com.xk72.proxy.http;

import com.xk72.proxy.ProxyCredentials;
import com.xk72.proxy.ProxyException;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * Proxy authentication helpers: NTLM messages for an upstream proxy's 407 and the connection-bound
 * challenge kinds (NTLM, Negotiate).
 */
public final class ProxyAuthSupport {
   private ProxyAuthSupport() {
   }

   public static boolean hasProxyAuthorization(HttpFields fields) {
      return fields.getField("Proxy-Authorization") != null;
   }

   /**
    * A case-insensitive prefix match after trimming, so " ntlm abc" and "Negotiate" count while
    * Basic and Digest do not.
    */
   private static boolean isConnectionBound(String challenge) {
      String c = challenge.trim().toUpperCase();
      return c.startsWith("NTLM") || c.startsWith("NEGOTIATE");
   }

   public static boolean hasChallengeToConvert(String[] challenges) {
      for (String c : challenges)
         if (isConnectionBound(c))
            return true;
      return false;
   }

   /**
    * True when a challenge is bound to its connection, which must then stay open.
    */
   public static boolean requiresKeepAlive(String[] challenges) {
      return hasChallengeToConvert(challenges);
   }

   /**
    * A Type1 message for a bare NTLM/Negotiate challenge, a Type3 answering a Type2 in the challenge;
    * null when the response has no such challenge.
    */
   public static AuthToken createAuthToken(HttpFields response, ProxyCredentials credentials) throws ProxyException, IOException {
      String[] challenges = response.getFieldValues("Proxy-Authenticate");
      if (challenges == null)
         return null;
      // Only the first connection-bound challenge is answered; any others in the response are
      // ignored.
      for (String challenge : challenges) {
         if (!isConnectionBound(challenge))
            continue;
         // Splits the scheme from its token: one part for a bare scheme, two when a Type2 message
         // follows.
         String[] p = challenge.trim().split("\\s+", 2);
         String user = credentials.getUsername();
         String domain = credentials.getDomain();
         int slash = user.indexOf('\\');
         if (domain == null && slash > 0) {
            domain = user.substring(0, slash);
            user = user.substring(slash + 1);
         }
         // No token yet, so the handshake starts with a Type1, under the scheme name as the proxy
         // sent it.
         if (p.length < 2)
            return new AuthToken(p[0], new Type1Message(Type1Message.getDefaultFlags(), domain, Type1Message.getDefaultWorkstation()));
         Type2Message t2;
         try {
            // A token that does not decode as a Type2 becomes a ProxyException naming the scheme.
            t2 = new Type2Message(Base64.decode(p[1].trim()));
         } catch (IOException e) {
            throw new ProxyException("Invalid " + p[0] + " challenge from upstream proxy", e);
         }
         // The Type3 is built from the server's Type2 and the split user and domain.
         return new AuthToken(p[0], new Type3Message(t2, credentials.getPassword(), domain, user, Type1Message.getDefaultWorkstation(), Type3Message.getDefaultFlags(t2)));
      }
      return null;
   }
}
