/*
 * Output stream that drops every byte written, neither counting nor storing anything.
 */
package com.xk72.proxy.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class ByteSinkOutputStream extends OutputStream {
   @Override
   public void write(int b) {
   }

   @Override
   public void write(byte[] b, int off, int len) {
   }
}
