package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A read-ahead stream over one side of a connection that reads HTTP headers and can mark, reset and
 * push back bytes. Bytes pushed back by consecutive unread calls are read again in the order they
 * were pushed, ahead of any bytes still waiting in the read-ahead buffer.
 * <p>
 * readHeaders()/prepareRead() are the names the exchange calls; they hand on to readFields()/prepare(),
 * which subclasses (the HTTP/2 streams) override.
 */
public class ProxyInputStream extends FilterInputStream {
   /**
    * Bytes in buf from pos up to count are still to be read. insert() grows the array when
    * pushed-back bytes do not fit.
    */
   private byte[] buf = new byte[8192];
   private int pos;
   private int count;
   /** End of the bytes pushed back since the last read, or -1. */
   private int unreadEnd = -1;
   private ByteArrayOutputStream marked;

   public ProxyInputStream(InputStream in) {
      super(in);
   }

   @Override
   public int read() throws IOException {
      // Any read ends a run of unread calls, so the next unread goes in at pos again instead of
      // after the earlier pushed-back bytes.
      unreadEnd = -1;
      if (pos >= count) {
         // The buffer is refilled only once it is empty. Starting again at 0 gives the next fill
         // the whole array.
         pos = count = 0;
         int n = in.read(buf, 0, buf.length);
         if (n <= 0)
            return -1;
         count = n;
      }
      int b = buf[pos++] & 0xff;
      if (marked != null)
         marked.write(b);
      return b;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
         return 0;
      unreadEnd = -1;
      int n;
      if (pos < count) {
         n = Math.min(len, count - pos);
         System.arraycopy(buf, pos, b, off, n);
         pos += n;
         // After the buffered bytes, this reads from the underlying stream only as much as
         // available() reports, so the call does not block while it already has data. Example: 100
         // buffered, len 300 and 50 available gives up to 150.
         int more = n < len ? Math.min(len - n, in.available()) : 0;
         if (more > 0 && (more = in.read(b, off + n, more)) > 0)
            n += more;
      } else {
         n = in.read(b, off, len);
         if (n < 0)
            return -1;
      }
      if (marked != null)
         marked.write(b, off, n);
      return n;
   }

   @Override
   public long skip(long n) throws IOException {
      long skipped = 0;
      // Skipping goes byte by byte through read(), so skipped bytes are still recorded while
      // marked and still end a run of unread calls.
      while (skipped < n && read() != -1)
         skipped++;
      return skipped;
   }

   @Override
   public int available() throws IOException {
      return count - pos + in.available();
   }

   public void readFully(byte[] b, int off, int len) throws IOException {
      while (len > 0) {
         int n = read(b, off, len);
         if (n < 0)
            throw new EOFException();
         off += n;
         len -= n;
      }
   }

   @Override
   public boolean markSupported() {
      return true;
   }

   @Override
   public void mark(int readlimit) {
      mark();
   }

   /**
    * Starts recording the bytes read, without limit, until reset.
    */
   public void mark() {
      marked = new ByteArrayOutputStream();
   }

   /**
    * Puts the bytes read since mark() back in front of the stream.
    */
   @Override
   public void reset() throws IOException {
      if (marked == null)
         throw new IOException("Stream not marked");
      byte[] m = marked.toByteArray();
      marked = null;
      // unreadEnd is cleared before the insert so the marked bytes go in at pos. It is cleared
      // after so a later unread goes in front of them.
      unreadEnd = -1;
      insert(m, 0, m.length);
      unreadEnd = -1;
   }

   public boolean hasBufferedData() {
      return pos < count;
   }

   public void unread(byte[] b) {
      insert(b, 0, b.length);
   }

   public void unread(int b) {
      insert(new byte[] { (byte) b }, 0, 1);
   }

   private void insert(byte[] b, int off, int len) {
      // Consecutive unread calls chain after the previous pushed-back block, so they read back in
      // push order. Example: unread("ab") then unread('c') reads "abc".
      int at = unreadEnd >= 0 ? unreadEnd + 1 : pos;
      // When the bytes do not fit, the unread bytes are compacted to index 0 and 1024 spare bytes
      // are added. Example: pos 10, count 8192, len 20 gives max(8192, 8182 + 20 + 1024) = 9226.
      if (count + len > buf.length) {
         byte[] nb = new byte[Math.max(buf.length, count - pos + len + 1024)];
         System.arraycopy(buf, pos, nb, 0, count - pos);
         at -= pos;
         count -= pos;
         pos = 0;
         buf = nb;
      }
      // Bytes waiting after the insertion point move up to make room.
      System.arraycopy(buf, at, buf, at + len, count - at);
      System.arraycopy(b, off, buf, at, len);
      count += len;
      unreadEnd = at + len - 1;
   }

   public void prepareRead() throws IOException {
      prepare();
   }

   public HttpFields readHeaders() throws IOException {
      return readFields();
   }

   public void prepare() throws IOException {
   }

   /**
    * Reads a first line and header fields up to the empty line; EOFException at end of stream.
    */
   public HttpFields readFields() throws IOException {
      ProxyLineReader reader = new ProxyLineReader(this);
      HttpFields fields = new HttpFields();
      fields.read(reader);
      // The receive time is taken after the header's last byte has been read.
      fields.setReceiveTime(new Date());
      fields.setRawSize(reader.getCount());
      return fields;
   }
}
