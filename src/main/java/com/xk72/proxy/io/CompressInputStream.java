/*
 * Decodes LZW-compressed data lazily. The first read checks the header and sizes the tables, and
 * readCode pulls codes of varying width from the input. fill turns codes into bytes on a stack,
 * last byte first, until some bytes are ready; reads then pop the stack.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the LZW "compress" content encoding (.Z format).
 */
public class CompressInputStream extends InputStream {
   private final InputStream in;
   private boolean started;
   private boolean blockMode;
   private int maxBits;
   private int nBits = 9;
   private int maxCode = (1 << 9) - 1;
   private long bitBuf;
   private int bitCount;
   private int codesInGroup;
   private int freeEnt;
   private int oldCode = -1;
   private int finChar;
   private int[] prefix;
   private byte[] suffix;
   private byte[] stack;
   private int sp;
   private boolean eof;

   public CompressInputStream(InputStream in) {
      this.in = in;
   }

   private void start() throws IOException {
      started = true;
      // The flags byte carries the maximum code width in its low five bits and block mode in its
      // top bit, so 0x90 gives 16 bits in block mode; empty input is treated as an empty stream.
      int m1 = in.read(), m2 = in.read(), flags = in.read();
      if (m1 < 0) {
         eof = true;
         return;
      }
      if (m1 != 0x1f || m2 != 0x9d || flags < 0)
         throw new IOException("Not in compress format");
      maxBits = flags & 0x1f;
      blockMode = (flags & 0x80) != 0;
      prefix = new int[1 << maxBits];
      suffix = new byte[1 << maxBits];
      stack = new byte[1 << maxBits];
      for (int i = 0; i < 256; i++)
         suffix[i] = (byte) i;
      // In block mode code 256 is the clear code, so new table entries start at 257.
      freeEnt = blockMode ? 257 : 256;
   }

   private int readCode() throws IOException {
      while (bitCount < nBits) {
         int b = in.read();
         if (b < 0)
            return -1;
         // Bits are taken least significant first: at width 9, two bytes give 16 bits, the low 9
         // form the code and 7 carry over.
         bitBuf |= (long) b << bitCount;
         bitCount += 8;
      }
      int code = (int) (bitBuf & ((1 << nBits) - 1));
      bitBuf >>>= nBits;
      bitCount -= nBits;
      codesInGroup++;
      return code;
   }

   /** Codes come in groups of eight; a change of code width skips the rest of the group. */
   private void realign() throws IOException {
      // When five codes of a group have been read, three more are read and dropped before the bit
      // buffer is emptied.
      for (int i = (8 - codesInGroup % 8) % 8; i > 0; i--)
         if (readCode() < 0)
            break;
      codesInGroup = 0;
      bitBuf = 0;
      bitCount = 0;
   }

   private boolean fill() throws IOException {
      if (!started)
         start();
      while (sp == 0 && !eof) {
         // The width grows once the next free entry passes maxCode; for example, freeEnt 512 at
         // width 9.
         if (freeEnt > maxCode && nBits < maxBits) {
            realign();
            nBits++;
            maxCode = nBits == maxBits ? (1 << maxBits) : (1 << nBits) - 1;
         }
         int code = readCode();
         if (code < 0) {
            eof = true;
            break;
         }
         if (code == 256 && blockMode) {
            realign();
            nBits = 9;
            maxCode = (1 << 9) - 1;
            freeEnt = 257;
            oldCode = -1;
            continue;
         }
         int inCode = code;
         // A code not yet in the table stands for the previous string plus that string's own first
         // byte, so this byte is stacked first and the previous code is expanded.
         if (code >= freeEnt) {
            if (oldCode < 0)
               throw new IOException("Corrupt compress data");
            stack[sp++] = (byte) finChar;
            code = oldCode;
         }
         while (code >= 256) {
            stack[sp++] = suffix[code];
            code = prefix[code];
         }
         finChar = suffix[code] & 0xff;
         stack[sp++] = (byte) finChar;
         if (freeEnt < (1 << maxBits) && oldCode >= 0) {
            prefix[freeEnt] = oldCode;
            suffix[freeEnt] = (byte) finChar;
            freeEnt++;
         }
         oldCode = inCode;
      }
      return sp > 0;
   }

   @Override
   public int read() throws IOException {
      return fill() ? stack[--sp] & 0xff : -1;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
         return 0;
      if (!fill())
         return -1;
      int n = 0;
      while (n < len && sp > 0)
         b[off + n++] = stack[--sp];
      return n;
   }
}
