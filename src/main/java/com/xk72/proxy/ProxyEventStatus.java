/*
 * Outcome set on an event; BLOCKED marks a target the address filter rejected.
 */
package com.xk72.proxy;

public enum ProxyEventStatus {
   COMPLETE, EXCEPTION, BLOCKED
}
