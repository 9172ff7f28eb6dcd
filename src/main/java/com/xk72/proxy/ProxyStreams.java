/*
 * Pairs a proxy input stream with an output stream; ProxyConnection supplies both through default
 * methods.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

public interface ProxyStreams {
   ProxyInputStream getInput();

   ProxyOutputStream getOutput();
}
