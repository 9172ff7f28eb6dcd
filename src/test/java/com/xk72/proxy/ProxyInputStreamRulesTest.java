/*
 * Checks ProxyInputStream pushback and mark/reset. Bytes that are unread come out again before the
 * rest of the stream, and after a reset, readHeaders parses the request line and a folded header
 * from the marked start.
 */
package com.xk72.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.ProxyInputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class ProxyInputStreamRulesTest {
   private static String rest(ProxyInputStream in) throws Exception {
      return new String(in.readAllBytes());
   }

   @Test
   void unreadKeepsReadOrderAndResetReplays() throws Exception {
      // as SocketRemoteConnection.isAlive does: buffered bytes, then the probe byte, pushed back in read order
      ProxyInputStream in = new ProxyInputStream(new ByteArrayInputStream("abcdefgh".getBytes()));
      byte[] ab = new byte[2];
      in.readFully(ab, 0, 2);
      int c = in.read();
      // The pushed-back bytes are read in the order they were unread, ab and then c, followed by
      // the rest of the stream.
      in.unread(ab);
      in.unread(c);
      assertEquals("abcdefgh", rest(in));

      in = new ProxyInputStream(new ByteArrayInputStream("GET / HTTP/1.1\r\nA: 1\r\n b\r\n\r\nxyz".getBytes()));
      in.mark();
      in.readFully(new byte[5], 0, 5);
      in.reset();
      HttpFields f = in.readHeaders();
      assertEquals("GET / HTTP/1.1", f.getFirstLine());
      // The continuation line " b" folds into A's value as "1 b", and the lookup by lower-case
      // name still finds it.
      assertEquals("1 b", f.getField("a"));
      // The raw size counts every header byte up to and including the blank line: 16 for the
      // request line, 6 for "A: 1", 4 for " b" and 2 for the blank line, 28 in all.
      assertEquals(28, f.getRawSize());
      assertEquals("xyz", rest(in));
      // Only "xyz" followed the headers and the stream is now at its end, so another readHeaders
      // throws EOFException.
      assertThrows(EOFException.class, in::readHeaders);
   }
}
