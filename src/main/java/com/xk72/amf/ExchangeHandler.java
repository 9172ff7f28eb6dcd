package com.xk72.amf;

import com.xk72.proxy.ProxyException;

import java.io.IOException;

/**
 * Runs one request/response exchange; the result tells whether the client connection stays open.
 */
public interface ExchangeHandler {
   /**
    * A failure is thrown rather than given as the result.
    */
   int execute() throws ProxyException, IOException;
}
