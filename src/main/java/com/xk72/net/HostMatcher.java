package com.xk72.net;

import java.util.Collection;
import java.util.regex.Pattern;

public final class HostMatcher {
   private HostMatcher() {
   }

   /**
    * True when any of the patterns matches the location.
    */
   public static boolean matches(Location location, Collection<? extends HostPattern> patterns, boolean matchPort, boolean matchPath) {
      // A null collection matches nothing, unlike a null pattern below, which matches all.
      if (patterns != null)
         for (HostPattern p : patterns)
            if (p.matches(location, matchPort, matchPath))
               return true;
      return false;
   }

   /**
    * Case-insensitive match with * standing for any run of characters; null or empty matches all.
    */
   public static boolean wildcardMatches(String pattern, String value) {
      if (pattern == null || pattern.isEmpty() || "*".equals(pattern))
         return true;
      if (value == null)
         return false;
      // The -1 limit keeps empty parts, so "foo*" gives ["foo", ""] and still matches "foobar".
      String[] parts = pattern.toLowerCase().split("\\*", -1);
      StringBuilder re = new StringBuilder();
      for (int i = 0; i < parts.length; i++)
         re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
      // The whole value must match, not just part of it.
      return value.toLowerCase().matches(re.toString());
   }
}
