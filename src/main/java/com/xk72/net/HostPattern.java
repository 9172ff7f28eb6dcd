package com.xk72.net;

/**
 * Something that decides whether a location is one of its hosts.
 */
public interface HostPattern {
   /**
    * Location compares the host only when both flags are false.
    */
   boolean matches(Location location, boolean matchPort, boolean matchPath);
}
