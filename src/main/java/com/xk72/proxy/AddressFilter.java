/*
 * Decides whether a given InetAddress is acceptable; implementations supply the rule.
 */
package com.xk72.proxy;

import java.net.InetAddress;

public interface AddressFilter {
   public boolean accepts(InetAddress address);
}
