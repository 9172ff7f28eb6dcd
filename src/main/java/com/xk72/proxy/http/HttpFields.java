/*
 * Holds one HTTP/1 message head: a first line that is either a request line or a status line, the
 * inherited field list, and the raw size and receive time stored alongside. The request and
 * response getters all split the first line into at most three space-separated parts, and a
 * leading "HTTP/" marks a status line. read resets the object, then fills it from a line reader.
 * toByteArray writes it back in ISO-8859-1 with CRLF line endings.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.io.ProxyLineReader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * HTTP/1 header fields with their request or status line.
 */
public class HttpFields extends Fields {
   private static final long serialVersionUID = 1L;
   private String firstLine;
   private long rawSize;
   private Date receiveTime;

   @Override
   public HttpFields clone() {
      return (HttpFields) super.clone();
   }

   @Override
   public void reset() {
      super.reset();
      firstLine = null;
   }

   public String getFirstLine() {
      return firstLine;
   }

   public void setFirstLine(String firstLine) {
      this.firstLine = firstLine;
   }

   private String[] parts() {
      // The limit of 3 keeps a reason phrase with spaces in one part, so "HTTP/1.1 404 Not Found"
      // gives "HTTP/1.1", "404" and "Not Found"; a null first line gives no parts, so the getters
      // return null.
      return firstLine == null ? new String[0] : firstLine.split(" ", 3);
   }

   private boolean isResponse() {
      // A request line begins with its method, so only a status line can start with the protocol
      // name.
      return firstLine != null && firstLine.startsWith("HTTP/");
   }

   public String getRequestMethod() {
      return isResponse() || parts().length == 0 ? null : parts()[0];
   }

   public String getRequestString() {
      return isResponse() || parts().length < 2 ? null : parts()[1];
   }

   public String getRequestProtocolVersion() {
      return isResponse() || parts().length < 3 ? null : parts()[2];
   }

   public String getResponseProtocolVersion() {
      return isResponse() ? parts()[0] : null;
   }

   /**
    * -1 for a request.
    */
   public int getResponseStatus() {
      return isResponse() ? new StatusLine(firstLine).getStatusCode() : -1;
   }

   public String getResponseStatusDescription() {
      return isResponse() && parts().length > 2 ? parts()[2] : null;
   }

   public void setResponseStatus(String protocolVersion, int status, String statusText) {
      // A null statusText leaves no trailing space, so ("HTTP/1.1", 204, null) gives "HTTP/1.1
      // 204".
      firstLine = protocolVersion + " " + status + (statusText != null ? " " + statusText : "");
   }

   public void setConnect(String host, int port, String requestProtocolVersion) {
      // A negative port falls back to 443 and a null version to HTTP/1.1, so ("h.test", -1, null)
      // gives "CONNECT h.test:443 HTTP/1.1".
      firstLine = "CONNECT " + host + ":" + (port < 0 ? 443 : port) + " " + (requestProtocolVersion != null ? requestProtocolVersion : "HTTP/1.1");
   }

   /**
    * absoluteForm puts scheme, host and port in the target, as an upstream proxy expects.
    */
   public void setRequestFields(String method, String scheme, String host, int port, String file, String protocolVersion, boolean absoluteForm) {
      String target = file != null ? file : "/";
      if (absoluteForm)
         target = scheme + "://" + host + (port >= 0 ? ":" + port : "") + target;
      firstLine = method + " " + target + " " + (protocolVersion != null ? protocolVersion : "HTTP/1.1");
   }

   /**
    * 1.0 when the version is missing or not understood.
    */
   public double getHttpVersion() {
      String v = isResponse() ? getResponseProtocolVersion() : getRequestProtocolVersion();
      if (v != null && v.startsWith("HTTP/")) {
         try {
            // The text after "HTTP/" is parsed as a number, so "HTTP/1.1" gives 1.1 and "HTTP/2"
            // gives 2.0; anything unparsable falls through to 1.0.
            return Double.parseDouble(v.substring(5));
         } catch (NumberFormatException e) {
            // fall through
         }
      }
      return 1.0;
   }

   public String getHost() {
      return getField("Host");
   }

   public void setHost(String host) {
      setField("Host", host);
   }

   @Override
   public String getCookies() {
      String[] cookies = getFieldValues("Cookie");
      // Several Cookie fields are joined into one value, so "a=1" and "b=2" give "a=1; b=2".
      return cookies == null ? null : String.join("; ", cookies);
   }

   public void setCookies(String cookies) {
      // Every existing Cookie field is dropped first, so the result is at most one Cookie field;
      // null just removes them.
      removeField("Cookie");
      if (cookies != null)
         addField("Cookie", cookies);
   }

   public long getRawSize() {
      return rawSize;
   }

   public void setRawSize(long rawSize) {
      this.rawSize = rawSize;
   }

   public Date getReceiveTime() {
      return receiveTime;
   }

   public void setReceiveTime(Date receiveTime) {
      this.receiveTime = receiveTime;
   }

   protected void writeFirstLine(ByteArrayOutputStream out) {
      if (firstLine != null) {
         out.writeBytes(firstLine.getBytes(StandardCharsets.ISO_8859_1));
         out.writeBytes(CRLF);
      }
   }

   protected void readFirstLine(ProxyLineReader reader) throws IOException {
      String line;
      do {
         // Blank lines before the first line are skipped. End of stream raises EOFException, which
         // HttpProxyHandler.run treats as the client closing the connection.
         line = reader.readLine();
         if (line == null)
            throw new EOFException();
      } while (line.isEmpty()); // tolerate blank lines between messages
      firstLine = line;
   }

   protected boolean isEmpty() {
      return firstLine == null && getFieldCount() == 0;
   }

   private static final byte[] CRLF = { '\r', '\n' };

   /**
    * The header as sent on the wire, ending with the empty line.
    */
   public byte[] toByteArray() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeFirstLine(out);
      for (int i = 0; i < getFieldCount(); i++)
         out.writeBytes((getFieldName(i) + ": " + getFieldValue(i) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      // This extra CRLF is the empty line that ends the head; it is written even when there are no
      // fields.
      out.writeBytes(CRLF);
      return out.toByteArray();
   }

   /**
    * Reads the first line and the fields up to the empty line.
    */
   public void read(ProxyLineReader reader) throws IOException {
      // Clears the previous first line and fields, so one instance can be reused for each message
      // on a connection.
      reset();
      readFirstLine(reader);
      String line;
      // End of stream also ends the head, without an error, so a truncated head is kept as far as
      // it was read.
      while ((line = reader.readLine()) != null && !line.isEmpty()) {
         int colon = line.indexOf(':');
         // A line starting with a space or tab continues the previous field and is joined to it
         // with one space. charAt(0) is safe because an empty line has already ended the loop. A
         // folded line with no field before it, a line without a colon, and a line starting with a
         // colon are dropped.
         if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && getFieldCount() > 0) {
            int last = getFieldCount() - 1;
            fieldValues.set(last, fieldValues.get(last) + " " + line.trim());
         } else if (colon > 0) {
            addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
         }
      }
   }

   @Override
   public String toString() {
      return (firstLine != null ? firstLine + "\r\n" : "") + super.toString();
   }
}
