/*
 * Relays one HTTP request from a client stream to a remote connection and copies the reply back,
 * reporting progress to a listener and recording sizes, times and bodies on a shared event object.
 * execute calls sendRequest, which rewrites the request header, sends it with its body through
 * sendRequestBody, reads the reply header and, when an upstream proxy answers 407, negotiates
 * Basic or NTLM credentials. sendResponse then decides between keep-alive and close, adjusts the
 * framing headers, and streams or replays the body. The event holds the request header, any
 * buffered body and the latest response header, so a body can be resent during negotiation. Every
 * read loop reuses one 28960-byte buffer, so methods of one instance must not run concurrently.
 */
package com.xk72.proxy.http;

import com.xk72.amf.ExchangeHandler;
import com.xk72.compress.GzipInputStream;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyConfig;
import com.xk72.proxy.ProxyCredentials;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyStreams;
import com.xk72.proxy.ReconnectableConnection;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.ProxyTransaction;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.io.BufferedProxyOutputStream;
import com.xk72.proxy.io.ByteSinkOutputStream;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.ChunkedOutputStream;
import com.xk72.proxy.io.CompressInputStream;
import com.xk72.proxy.io.CountingInputStream;
import com.xk72.proxy.io.CountingOutputStream;
import com.xk72.proxy.io.HeaderWriteResult;
import com.xk72.proxy.io.LengthLimitedInputStream;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HttpProxyExchange implements ExchangeHandler {
   private static final Logger LOGGER = Logger.getLogger("com.xk72.proxy.http.ProxyHttp");
   /**
    * Return codes of execute: 1 leaves the client connection open, 2 closes it.
    */
   private static int STATUS_OPEN = 1;
   private static int STATUS_CLOSED = 2;
   /**
    * Size of the shared copy buffer, and the most bytes requested by any single read.
    */
   private static final int BUFFER_SIZE = 28960;
   /**
    * Cap of 20 MiB (20 × 1048576 bytes) on bodies held in memory; a declared length above it falls
    * back to streaming.
    */
   private static final long MAX_BUFFERED_BODY_SIZE = 20971520L;
   /**
    * Receives the progress callbacks; when it is also a ProxyConfig, it supplies the upstream
    * proxy credentials.
    */
   private final ProxyTransaction listener;
   private final ProxyEvent proxyEvent;
   private final ProxyInputStream clientInput;
   private final ProxyOutputStream clientOutput;
   private final RemoteConnection connection;
   /**
    * True when the remote side is another proxy: Proxy-* fields are then kept on the request and
    * read from the response.
    */
   private final boolean viaProxy;
   /**
    * When set, request Proxy-Connection and Proxy-Authorization handling and WWW-Authenticate
    * conversion are skipped, and Connection rather than Proxy-Connection is written to the client.
    */
   private final boolean originMode;
   /**
    * Shared by request and response copy loops and by draining, so its contents are only valid
    * until the next read.
    */
   private final byte[] buffer;

   public HttpProxyExchange(ProxyTransaction listener, ProxyEvent proxyEvent, ProxyStreams streams, RemoteConnection connection, boolean viaProxy, boolean originMode) {
      this(listener, proxyEvent, streams.getInput(), streams.getOutput(), connection, viaProxy, originMode);
   }

   public HttpProxyExchange(ProxyTransaction listener, ProxyEvent proxyEvent, ProxyInputStream clientInput, ProxyOutputStream clientOutput, RemoteConnection connection, boolean viaProxy, boolean originMode) {
      this.listener = listener;
      this.proxyEvent = proxyEvent;
      this.clientInput = clientInput;
      this.clientOutput = clientOutput;
      this.connection = connection;
      this.viaProxy = viaProxy;
      this.originMode = originMode;
      this.buffer = new byte[BUFFER_SIZE];
   }

   /**
    * Forwards the request and its response; returns 2 if the client connection should be closed, 1 otherwise.
    */
   public final int execute() throws ProxyException, IOException {
      // The event's request header is taken as HttpFields, and sendRequest edits this same object
      // in place.
      HttpFields requestHeader = (HttpFields)this.proxyEvent.getRequestHeader();
      ExchangeResult result = this.sendRequest(requestHeader);
      // The client's own close request is passed as forceClose, so a Proxy-Connection: Close from
      // the client always ends the connection.
      boolean close = this.sendResponse(requestHeader, result.getHeaders(), result.getCloseConnection(), false);
      return close ? STATUS_CLOSED : STATUS_OPEN;
   }

   /**
    * Same sequence as execute, but for an explicitly supplied request header.
    */
   private int exchangeOnce(HttpFields requestHeader) throws ProxyException, IOException {
      ExchangeResult result = this.sendRequest(requestHeader);
      boolean close = this.sendResponse(requestHeader, result.getHeaders(), result.getCloseConnection(), false);
      return close ? STATUS_CLOSED : STATUS_OPEN;
   }

   /**
    * Rewrites the request header in place for the next hop, sends it with its body, and reads the
    * response header. For a 407 from an upstream proxy that the client did not answer itself, it
    * lets handleProxyAuth negotiate before returning.
    */
   public final ExchangeResult sendRequest(HttpFields request) throws ProxyException, IOException {
      boolean closeRequested = false;
      // Proxy-Connection is honoured only in proxy mode, and only a value of Close (in any case)
      // makes the final response close the client connection.
      if (!this.originMode) {
         if (request.getField("Proxy-Connection") != null && request.getField("Proxy-Connection").equalsIgnoreCase("Close")) {
            closeRequested = true;
         }

         // When the next hop is the origin server, the hop-by-hop Proxy-Connection field is not
         // forwarded.
         if (!this.viaProxy) {
            request.removeField("Proxy-Connection");
         }
      }

      // A client that sends its own proxy credentials gets them copied into Authorization, and
      // this also stops the negotiation further down.
      boolean clientAuthorized = ProxyAuthSupport.hasProxyAuthorization(request);
      if (clientAuthorized && !this.originMode) {
         request.addField("Authorization", request.getField("Proxy-Authorization"));
         if (!this.viaProxy) {
            request.removeField("Proxy-Authorization");
         }
      }

      if (this.viaProxy) {
         String host = this.proxyEvent.getHost();
         // When the resolved remote address is known, its numeric form replaces the host name in
         // the request sent to the upstream proxy.
         if (this.proxyEvent.getRemoteAddress() != null) {
            host = this.proxyEvent.getRemoteAddress().getHostAddress();
         }

         request.setRequestFields(this.proxyEvent.getMethod(), this.proxyEvent.getProtocol(), host, this.proxyEvent.getPort(), this.proxyEvent.getFile(), this.proxyEvent.getProtocolVersion(), true);
         ProxyCredentials credentials;
         // the body is kept so it can be resent during proxy authentication
         if ((credentials = ((ProxyConfig)this.listener).findCredentials(this.proxyEvent.getProtocol())) != null && credentials.isRequiresAuthentication()) {
            this.proxyEvent.setBufferRequestBody();
         }
      } else {
         request.setRequestFields(this.proxyEvent.getMethod(), this.proxyEvent.getProtocol(), this.proxyEvent.getHost(), this.proxyEvent.getPort(), this.proxyEvent.getFile(), this.proxyEvent.getProtocolVersion(), false);
      }

      if (LOGGER.isLoggable(Level.FINE)) {
         LOGGER.fine("Sending request " + request.getFirstLine() + " to " + this.connection);
      }

      // internal is false here, so request timings, sizes and listener callbacks are recorded for
      // this send.
      this.sendRequestBody(request, false);
      HttpFields response = this.readResponseHeader(false);
      if (LOGGER.isLoggable(Level.FINE)) {
         LOGGER.fine("Received response " + response.getFirstLine() + " for request " + request.getFirstLine());
      }

      // Only a 407 from an upstream proxy is negotiated here, and only when the client supplied no
      // credentials of its own; any other 407 reaches the client unchanged.
      if (this.viaProxy && response.getResponseStatus() == 407 && !clientAuthorized) {
         this.handleProxyAuth(request, closeRequested, response);
         // readResponseHeader stores every header it reads on the event, so this picks up the last
         // response read during negotiation, which is still a 407 if negotiation failed.
         response = (HttpFields)this.proxyEvent.getResponseHeader();
      }

      return new ExchangeResult(response, closeRequested);
   }

   /**
    * Answers a 407 from the upstream proxy with Basic or NTLM credentials; returns true once the proxy accepted them.
    */
   protected final boolean handleProxyAuth(HttpFields request, boolean closeRequested, HttpFields response) throws ProxyException, IOException {
      // Credentials come only from a ProxyConfig listener; with any other listener the 407 is left
      // for the client.
      if (!(this.listener instanceof ProxyConfig)) {
         return false;
      }

      ProxyCredentials credentials;
      if ((credentials = ((ProxyConfig)this.listener).findCredentials(this.proxyEvent.getProtocol())) != null && credentials.isRequiresAuthentication()) {
         boolean basicOffered = false;
         String[] challenges;
         if ((challenges = response.getFieldValues("Proxy-Authenticate")) != null) {
            // A challenge counts as Basic when it starts with "BASIC" after upper-casing, so
            // "basic realm=x" also matches.
            for (String challenge : challenges) {
               if (challenge.toUpperCase().startsWith("Basic".toUpperCase())) {
                  basicOffered = true;
                  break;
               }
            }
         }

         if (basicOffered) {
            // The 407 body is read and discarded (internal=true). If that response says the
            // connection must close, the connection is reset so negotiation can continue; if it
            // cannot be reset, negotiation fails.
            if (this.sendResponse(request, response, closeRequested, true) && !this.reconnect()) {
               throw new ProxyException("Cannot reconnect this stream to continue Basic negotiation");
            }

            // The clone keeps the event's request header free of the Basic field added below.
            request = request.clone();
            ProxyCredentials basicCredentials;
            if ((basicCredentials = ((ProxyConfig)this.listener).findCredentials(this.proxyEvent.getProtocol())).isRequiresAuthentication()) {
               // Example: user "user" with password "pass" gives "user:pass", sent as "Basic
               // dXNlcjpwYXNz"; the bytes use the platform default charset.
               String userPassword = basicCredentials.getUsername() + ":" + basicCredentials.getPassword();
               String encoded = Base64.getEncoder().encodeToString(userPassword.getBytes());
               request.addField("Proxy-Authorization", "Basic " + encoded);
            }

            // Replays the body buffered on the event with the new header; if no body was buffered,
            // only the header is sent.
            this.sendBufferedBody(request, true);
            // Any status other than 407 means the proxy accepted the credentials, and that
            // response stays on the event for sendRequest.
            if ((response = this.readResponseHeader(false)).getResponseStatus() != 407) {
               return true;
            }
         }

         AuthToken token;
         // Reached when Basic was not offered or was rejected. The token is built from the last
         // 407 and the credentials, and a null token ends negotiation with false.
         if ((token = ProxyAuthSupport.createAuthToken(response, credentials)) != null) {
            if (this.sendResponse(request, response, closeRequested, true) && !this.reconnect()) {
               throw new ProxyException("Cannot reconnect this stream to continue NTLM negotiation");
            }

            HttpFields ntlmRequest;
            (ntlmRequest = request.clone()).removeField("Proxy-Authorization");
            ntlmRequest.addField("Proxy-Authorization", token.getScheme() + " " + jcifs.util.Base64.encode(token.getMessage().toByteArray()));
            ntlmRequest.removeField("Proxy-Connection");
            ntlmRequest.addField("Proxy-Connection", "Keep-alive");
            this.sendBufferedBody(ntlmRequest, true);
            HttpFields challengeResponse;
            AuthToken responseToken;
            // readResponseHeader(true) skips response timing updates. A further 407 carrying a
            // challenge produces the answering token from that challenge.
            if ((challengeResponse = this.readResponseHeader(true)).getResponseStatus() == 407 && (responseToken = ProxyAuthSupport.createAuthToken(challengeResponse, credentials)) != null) {
               // The challenge body is discarded, and its close decision is ignored so the
               // handshake stays on this connection.
               this.sendResponse(ntlmRequest, challengeResponse, false, true);
               ntlmRequest.removeField("Proxy-Authorization");
               ntlmRequest.addField("Proxy-Authorization", responseToken.getScheme() + " " + jcifs.util.Base64.encode(responseToken.getMessage().toByteArray()));
               this.sendBufferedBody(ntlmRequest, true);
               // The final response, whatever its status, remains on the event for sendRequest.
               if (this.readResponseHeader(false).getResponseStatus() != 407) {
                  return true;
               }
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Streams the request body from the client to the remote output after sending the header. When
    * the event asks for buffering, it instead collects the body in memory and then sends header
    * and body together through sendBufferedBody. internal suppresses event updates, listener
    * callbacks and buffering.
    */
   public final void sendRequestBody(Fields fields, boolean internal) throws ProxyException, IOException {
      // Only a Transfer-Encoding of exactly "chunked" (ignoring case) selects chunked framing.
      boolean chunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
      boolean bufferBody = this.proxyEvent.isBufferRequestBody() && !internal;
      OutputStream out = null;
      InputStream in;
      long length;
      if (chunked) {
         in = new ChunkedInputStream(this.clientInput);
         // Long.MAX_VALUE makes the copy loop run until the chunked decoder reports end of stream.
         length = Long.MAX_VALUE;
      } else {
         length = fields.getLongField("Content-Length");
         // Example: a declared length of 30000000 exceeds 20971520, so that body is streamed
         // rather than buffered.
         if (bufferBody && length > MAX_BUFFERED_BODY_SIZE) {
            LOGGER.warning("Requested to buffer request body but it is too large (" + length + ") for " + this.proxyEvent);
            bufferBody = false;
         }

         // A zero length yields an empty stream, which still counts as a body; a negative length
         // means the request has no body at all.
         if (length == 0L) {
            in = new LengthLimitedInputStream(this.clientInput, 0L);
         } else if (length < 0L) {
            in = null;
         } else {
            in = this.clientInput;
         }
      }

      boolean hasBody = in != null;
      // The HTTP/2 client input is told to finish receiving when the body is buffered, chunked,
      // empty or absent.
      if ((bufferBody || chunked || length <= 0L) && this.clientInput instanceof Http2InputStream) {
         ((Http2InputStream)this.clientInput).finishReceiving();
      }

      if (!internal) {
         this.proxyEvent.setRequestBeginTime(new Date());
      }

      // a buffered body is sent together with its header later on
      if (!bufferBody) {
         this.sendRequestHeader(fields, internal, hasBody);
      }

      if (hasBody) {
         ByteArrayOutputStream bufferOut = null;
         if (bufferBody) {
            // The initial capacity is min(length, 20971520); for a chunked body, length is
            // Long.MAX_VALUE, so the capacity is 20971520, which fits in an int.
            bufferOut = new ByteArrayOutputStream((int)Math.min(length, MAX_BUFFERED_BODY_SIZE));
         } else if (chunked) {
            out = new ChunkedOutputStream(new BufferedProxyOutputStream(this.connection.getRemoteOutput()));
         } else {
            out = new BufferedProxyOutputStream(this.connection.getRemoteOutput());
         }

         long total = 0L;
         if (length > 0L) {
            int read;
            // Each read asks for at most the remaining length or the buffer size. Example: length
            // 50000 reads up to 28960 bytes, then up to 21040.
            while (total < length && (read = in.read(this.buffer, 0, (int)Math.min(length - total, BUFFER_SIZE))) != -1) {
               total += read;
               if (!internal) {
                  // The listener sees the running total after every chunk read.
                  this.proxyEvent.setRequestSize(total);
                  this.listener.onRequestData(this.proxyEvent, this.buffer, read);
               }

               if (bufferBody) {
                  bufferOut.write(this.buffer, 0, read);
                  continue;
               }

               out.write(this.buffer, 0, read);
            }
         } else if (!internal) {
            // An empty body still produces one zero-byte data callback.
            this.proxyEvent.setRequestSize(0L);
            this.listener.onRequestData(this.proxyEvent, this.buffer, 0);
         }

         if (bufferBody) {
            bufferOut.close();
            byte[] body = bufferOut.toByteArray();
            // The collected body is kept on the event for sendBufferedBody and for replays during
            // proxy authentication.
            this.proxyEvent.setReceivingBuffer(body);
            this.proxyEvent.setReceivingBufferLength(body.length);
         } else if (!internal) {
            // A streamed body clears the event's buffer.
            this.proxyEvent.setReceivingBuffer(null);
            this.proxyEvent.setReceivingBufferLength(0);
         }

         if (!internal) {
            this.proxyEvent.setRequestSize(total);
            this.proxyEvent.setRequestCompleteTime(new Date());
            this.listener.onRequestComplete(this.proxyEvent);
         }
      } else if (!internal) {
         this.proxyEvent.setRequestSize(0L);
         this.proxyEvent.setReceivingBuffer(null);
         this.proxyEvent.setReceivingBufferLength(0);
         this.proxyEvent.setRequestCompleteTime(new Date());
         this.listener.onRequestComplete(this.proxyEvent);
      }

      if (bufferBody) {
         // Sends the event's stored request header, which sendRequest passes in as fields.
         this.sendBufferedBody(this.proxyEvent.getRequestHeader(), internal);
         return;
      }

      // finishWrite on the remote output comes before closing the body stream, in the same order
      // as in sendBufferedBody.
      this.connection.getRemoteOutput().finishWrite();
      if (out != null) {
         out.close();
         return;
      }

      // With no body stream, the header written earlier still has to be flushed.
      this.connection.getRemoteOutput().flush();
   }

   /**
    * Throws when the connection is down and cannot be reset.
    */
   private void ensureConnected() throws ProxyException, IOException {
      if (!this.connection.isAlive() && !this.tryReconnect()) {
         throw new RemoteServerClosedConnectionException("Remote server closed the connection before receiving request header");
      }
   }

   /**
    * Sends a header followed by the event's buffered body. For non-chunked requests,
    * Content-Length is rewritten to the exact body size, so a header from a differently sized
    * original stays consistent.
    */
   private void sendBufferedBody(Fields fields, boolean internal) throws ProxyException, IOException {
      boolean chunked = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
      byte[] body = this.proxyEvent.getReceivingBuffer();
      // The stored array may be longer than its valid length. Example: a 4096-byte array with
      // valid length 1000 is copied into a 1000-byte array.
      if (body != null && body.length != this.proxyEvent.getReceivingBufferLength()) {
         byte[] trimmed = new byte[this.proxyEvent.getReceivingBufferLength()];
         System.arraycopy(body, 0, trimmed, 0, this.proxyEvent.getReceivingBufferLength());
         body = trimmed;
      }

      // With no buffered body, Content-Length is left untouched and the header is sent without a
      // body.
      if (!chunked && body != null) {
         fields.removeField("Content-Length");
         fields.addField("Content-Length", String.valueOf(body.length));
      }

      if (!internal) {
         this.proxyEvent.setRequestBeginTime(new Date());
      }

      boolean hasBody = body != null;
      this.sendRequestHeader(fields, internal, hasBody);
      OutputStream out = null;
      if (hasBody) {
         // The counter sits below the chunked and buffered wrappers, so it measures bytes that
         // have reached the remote output, including chunk framing.
         CountingOutputStream counter = new CountingOutputStream(this.connection.getRemoteOutput());
         if (chunked) {
            out = new ChunkedOutputStream(new BufferedProxyOutputStream(counter));
         } else {
            out = new BufferedProxyOutputStream(counter);
         }

         out.write(body, 0, body.length);
         if (!internal) {
            this.proxyEvent.setRequestSize((int)counter.getCount());
         }
      } else if (!internal) {
         this.proxyEvent.setRequestSize(0L);
      }

      if (!internal) {
         this.proxyEvent.setRequestCompleteTime(new Date());
      }

      this.connection.getRemoteOutput().finishWrite();
      if (out != null) {
         out.close();
      }

      this.connection.getRemoteOutput().flush();
   }

   /**
    * Writes the header to the remote side and records its size unless internal. A dead connection
    * is reset first, if possible.
    */
   private void sendRequestHeader(Fields fields, boolean internal, boolean hasBody) throws ProxyException, IOException {
      if (!this.connection.isAlive() && !this.tryReconnect()) {
         throw new RemoteServerClosedConnectionException("Remote server closed the connection before receiving request header");
      }

      // Retries only after a successful reset. reconnect clears the kept-alive flag, so a second
      // failure is rethrown and the loop cannot repeat indefinitely.
      while (true) {
         int headerSize;
         try {
            headerSize = this.connection.getRemoteOutput().writeHeader(fields, hasBody).getSize();
         } catch (IOException e) {
            // a reused connection may have been dropped by the server; retry on a fresh one
            if (this.proxyEvent.isKeptAlive() && this.tryReconnect()) {
               continue;
            }

            throw e;
         }

         if (!internal) {
            this.proxyEvent.setRequestHeaderSize(headerSize);
         }

         return;
      }
   }

   /**
    * Only ReconnectableConnection instances can be reset; for any other connection this returns
    * false.
    */
   private boolean tryReconnect() throws ProxyException, IOException {
      return this.connection instanceof ReconnectableConnection ? this.reconnect() : false;
   }

   /**
    * Resets the connection against the event and marks the event as not kept alive, which also
    * ends the retry loop in sendRequestHeader.
    */
   private boolean reconnect() throws ProxyException, IOException {
      if (this.connection instanceof ReconnectableConnection) {
         ((ReconnectableConnection)this.connection).resetEvent(this.proxyEvent);
         this.proxyEvent.setKeptAlive(false);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads the next response header from the remote side and stores the final one on the event,
    * even when internal. internal only skips size and timing updates.
    */
   public final HttpFields readResponseHeader(boolean internal) throws IOException {
      this.connection.getRemoteInput().prepareRead();

      HttpFields response;
      try {
         // An end of stream before any header is reported as the remote server closing the
         // connection.
         response = this.connection.getRemoteInput().readHeaders();
      } catch (EOFException e) {
         throw new RemoteServerClosedConnectionException("Remote server closed the connection before sending response header");
      }

      // pass interim 100 Continue responses on to the client
      while(response.getResponseStatus() == 100) {
         // Example: a 25-byte interim header followed by a 180-byte final header gives a raw size
         // of 205, and the interim status line is recorded in an added field.
         this.clientOutput.writeHeader(response, true);
         this.clientOutput.flush();
         String firstLine = response.getFirstLine();
         long rawSize = response.getRawSize();
         response = this.connection.getRemoteInput().readHeaders();
         response.setRawSize(response.getRawSize() + rawSize);
         response.addField("X-Charles-Received-Continue", String.valueOf(firstLine));
      }

      this.proxyEvent.setResponseHeader(response);
      if (!internal) {
         this.proxyEvent.setResponseHeaderSize((int)response.getRawSize());
         this.proxyEvent.setResponseBeginTime(response.getReceiveTime());
      }

      return response;
   }

   /**
    * Copies the response to the client, or discards it when internal; returns true if the connection should be closed.
    */
   public final boolean sendResponse(HttpFields request, HttpFields response, boolean forceClose, boolean internal) throws ProxyException, IOException {
      if (!internal) {
         this.listener.onResponseStart(this.proxyEvent);
      }

      long contentLength = response.getLongField("Content-Length");
      CountingInputStream counter;
      // The counter reads the raw remote input below any chunk, length or decoding wrapper, so
      // reported response sizes are wire bytes.
      InputStream in = counter = new CountingInputStream(this.connection.getRemoteInput());
      boolean close;
      // Direct connections read Connection. Via a proxy, Proxy-Connection wins when present,
      // otherwise Connection is used. Only the value Close counts.
      if (!this.viaProxy) {
         close = response.getField("Connection") != null && response.getField("Connection").equalsIgnoreCase("Close");
      } else {
         close = response.getField("Proxy-Connection") != null ? response.getField("Proxy-Connection").equalsIgnoreCase("Close") : response.getField("Connection") != null && response.getField("Connection").equalsIgnoreCase("Close");
      }

      // In proxy mode, a client below HTTP/1.1 always closes. Otherwise, if either side is below
      // 1.1, the connection stays open only with an explicit Keep-alive.
      if (!this.originMode && !(request.getHttpVersion() >= 1.1)) {
         close = true;
      } else if (!(request.getHttpVersion() >= 1.1) || !(response.getHttpVersion() >= 1.1)) {
         boolean keepAlive = !this.viaProxy ? response.getField("Connection") != null && response.getField("Connection").equalsIgnoreCase("Keep-alive") : response.getField("Proxy-Connection") != null && response.getField("Proxy-Connection").equalsIgnoreCase("Keep-alive");
         if (!keepAlive) {
            close = true;
         }
      }

      boolean chunkedOut = false;
      boolean chunkedIn = false;
      // Chunked output needs a client at HTTP/1.1 or above but below 2.0 on a non-HTTP/2 stream.
      // Example: version 1.0 or 2.0 gives false.
      boolean canChunk = request.getHttpVersion() >= 1.1 && request.getHttpVersion() < 2.0 && !(this.clientOutput instanceof Http2OutputStream);
      String transferEncoding;
      // A chunked response is decoded here and re-chunked on the way out, if the client allows it.
      if ((transferEncoding = response.getField("Transfer-Encoding")) != null && transferEncoding.equalsIgnoreCase("chunked")) {
         in = new ChunkedInputStream(in);
         chunkedOut = true;
         chunkedIn = true;
      }

      int status = response.getResponseStatus();
      String method = this.proxyEvent.getMethod();
      // No body for status 304, 204 or 205, any 1xx status (for example 101 / 100 = 1), or a HEAD
      // request.
      boolean noBody = !(status != 304 && status != 204 && status != 205 && status / 100 != 1 && !"HEAD".equalsIgnoreCase(method));
      if (noBody) {
         contentLength = 0L;
         canChunk = false;
         in = null;
      }

      if (chunkedIn) {
         // With chunked framing, the length is unknown and any Content-Length is ignored.
         contentLength = -1L;
      }

      // without a length or chunking the body ends when the connection closes
      if (contentLength == -1L && !chunkedIn && !close) {
         close = true;
      }

      // Reading stops at the declared length, instead of waiting on a kept-alive connection for
      // more data.
      if (contentLength != -1L && in != null) {
         in = new LengthLimitedInputStream(in, contentLength);
      }

      String contentEncoding;
      // Decoding is requested only in proxy mode, for an HTTP/1.0-or-lower client, on a
      // non-internal response that has an encoded body.
      if ((contentEncoding = response.getField("Content-Encoding")) != null && !this.originMode && request.getHttpVersion() <= 1.0 && !internal && !noBody) {
         this.proxyEvent.setWantResponseBodyDecoded();
      }

      boolean bufferBody = this.proxyEvent.isBufferResponseBody() && !internal;
      boolean bodyRewritten = false;
      if (bufferBody) {
         // An unknown length (-1) passes this check, so chunked or close-delimited bodies are
         // buffered without the cap.
         if (contentLength > MAX_BUFFERED_BODY_SIZE) {
            LOGGER.warning("Requested to buffer response body but it is too large (" + contentLength + ") for " + this.proxyEvent);
            bufferBody = false;
         } else {
            // A buffered body is marked as rewritten, so the framing headers are rebuilt below.
            bodyRewritten = true;
         }
      }

      // rawIn keeps the undecoded stream, so the remote input can be drained past what the decoder
      // consumed.
      InputStream rawIn = in;
      if (contentEncoding != null && this.proxyEvent.isWantResponseBodyDecoded() && in != null) {
         // Only gzip/x-gzip and compress/x-compress are decoded; any other encoding passes through
         // and keeps its Content-Encoding field.
         if (!contentEncoding.equalsIgnoreCase("gzip") && !contentEncoding.equalsIgnoreCase("x-gzip")) {
            if (contentEncoding.equalsIgnoreCase("compress") || contentEncoding.equalsIgnoreCase("x-compress")) {
               in = new CompressInputStream(in);
               bodyRewritten = true;
               this.proxyEvent.setResponseBodyDecoded(true);
            }
         } else {
            in = new GzipInputStream(in);
            bodyRewritten = true;
            this.proxyEvent.setResponseBodyDecoded(true);
         }
      }

      if (bufferBody) {
         if (in != null) {
            ByteArrayOutputStream bodyOut = new ByteArrayOutputStream(contentLength > 0L ? (int)contentLength : 1024);

            for(int read = in.read(this.buffer, 0, BUFFER_SIZE); read != -1; read = in.read(this.buffer, 0, BUFFER_SIZE)) {
               // Reported sizes are raw bytes from the counter, while the listener receives the
               // decoded data.
               this.proxyEvent.setResponseSize(counter.getCount());
               this.listener.onResponseData(this.proxyEvent, this.buffer, read);
               bodyOut.write(this.buffer, 0, read);
            }

            // consume whatever the decoder left unread
            while(rawIn.read(this.buffer, 0, BUFFER_SIZE) != -1) {
            }

            // The whole body is stored on the event, and the listener completes before anything is
            // sent to the client.
            byte[] body = bodyOut.toByteArray();
            this.proxyEvent.setReceivingBuffer(body);
            this.proxyEvent.setReceivingBufferLength(bodyOut.size());
         } else {
            this.proxyEvent.setReceivingBuffer(null);
            this.proxyEvent.setReceivingBufferLength(0);
         }

         this.proxyEvent.setResponseSize(counter.getCount());
         this.proxyEvent.setEndTime(new Date());
         this.listener.onResponseComplete(this.proxyEvent);
      }

      // Edits below apply to a copy of the event's header; the event is later given the header
      // actually written.
      HttpFields clientResponse = (HttpFields)this.proxyEvent.getResponseHeader().clone();
      if (chunkedIn) {
         clientResponse.removeField("Transfer-Encoding");
      }

      if (this.proxyEvent.isResponseBodyDecoded()) {
         clientResponse.removeField("Content-Encoding");
      }

      if (!this.originMode) {
         String[] challenges;
         // In proxy mode, a WWW-Authenticate challenge accepted by hasChallengeToConvert is turned
         // into Proxy-Authenticate with status 407, using the event's protocol version or HTTP/1.0
         // if it has none.
         if (clientResponse.getField("WWW-Authenticate") != null && (challenges = clientResponse.getFieldValues("WWW-Authenticate")) != null && ProxyAuthSupport.hasChallengeToConvert(challenges)) {
            for (String challenge : challenges) {
               clientResponse.addField("Proxy-Authenticate", challenge);
            }

            clientResponse.removeField("WWW-Authenticate");
            if (this.proxyEvent.getProtocolVersion() != null) {
               clientResponse.setResponseStatus(this.proxyEvent.getProtocolVersion(), 407, "Proxy Authentication Required");
            } else {
               clientResponse.setResponseStatus("HTTP/1.0", 407, "Proxy Authentication Required");
            }

            // Connection-bound challenge schemes keep the client connection open so the handshake
            // can continue.
            if (ProxyAuthSupport.requiresKeepAlive(challenges)) {
               close = false;
            }
         }

         String[] proxyChallenges;
         if (this.viaProxy && clientResponse.getField("Proxy-Authenticate") != null && (proxyChallenges = clientResponse.getFieldValues("Proxy-Authenticate")) != null && ProxyAuthSupport.requiresKeepAlive(proxyChallenges)) {
            close = false;
         }
      }

      // A rewritten body no longer matches its length. It is re-chunked for clients that allow
      // chunking; otherwise Content-Length is dropped and the body ends when the connection
      // closes.
      if (bodyRewritten) {
         if (canChunk) {
            chunkedOut = true;
         } else {
            if (contentLength != -1L) {
               clientResponse.removeField("Content-Length");
            }

            close = true;
         }
      }

      // Example: a chunked upstream response to an HTTP/1.0 client resets chunkedOut, removes
      // Content-Length and sets close.
      if (chunkedOut) {
         if (canChunk) {
            clientResponse.removeField("Content-Length");
            clientResponse.addField("Transfer-Encoding", "chunked");
         } else {
            chunkedOut = false;
            clientResponse.removeField("Content-Length");
            close = true;
         }
      }

      if (forceClose) {
         close = true;
      }

      // Both hop-by-hop fields are replaced by the one matching the mode, carrying the final
      // decision.
      clientResponse.removeField("Connection");
      clientResponse.removeField("Proxy-Connection");
      if (close) {
         if (this.originMode) {
            clientResponse.addField("Connection", "Close");
         } else {
            clientResponse.addField("Proxy-Connection", "Close");
         }
      } else if (this.originMode) {
         clientResponse.addField("Connection", "Keep-alive");
      } else {
         clientResponse.addField("Proxy-Connection", "Keep-alive");
      }

      ProxyOutputStream out = this.clientOutput;
      // internal responses are read but not passed to the client
      if (internal) {
         // An internal response is still read in full, which keeps the remote connection
         // positioned after it.
         out = new ProxyOutputStream(new ByteSinkOutputStream());
      }

      OutputStream bodyOut = new BufferedProxyOutputStream(out);
      if (chunkedOut) {
         bodyOut = new ChunkedOutputStream(bodyOut);
      }

      boolean clientClosed = false;
      // The remote connection's onDisconnect is called whenever the body is buffered, rewritten or
      // internal.
      if (bufferBody || bodyRewritten || internal) {
         this.connection.onDisconnect();
      }

      if (!bufferBody) {
         // The header announces a body unless the status or method rules one out; the event then
         // records the header exactly as written.
         HeaderWriteResult result = out.writeHeader(clientResponse, !noBody);
         this.proxyEvent.setResponseHeader(result.getHeaders());
         out.flush();
         if (!noBody) {
            if (!internal) {
               // A zero-byte callback marks the start of the body.
               this.listener.onResponseData(this.proxyEvent, this.buffer, 0);
            }

            for(int read = in.read(this.buffer, 0, BUFFER_SIZE); read != -1; read = in.read(this.buffer, 0, BUFFER_SIZE)) {
               if (!internal) {
                  this.proxyEvent.setResponseSize(counter.getCount());
                  this.listener.onResponseData(this.proxyEvent, this.buffer, read);
               }

               try {
                  bodyOut.write(this.buffer, 0, read);
                  // Flushes on a short read, or when no more input is ready, so the client gets
                  // data promptly; full buffers with more data pending stay buffered.
                  if (read != BUFFER_SIZE || in.available() == 0) {
                     bodyOut.flush();
                  }
               } catch (IOException e) {
                  // A write failure before any byte arrived from upstream is rethrown; a later one
                  // marks the client as gone and stops copying.
                  if (counter.getCount() == 0L) {
                     throw e;
                  }

                  clientClosed = true;
                  break;
               }
            }

            if (!clientClosed) {
               // Drains the undecoded stream to the end of this response, so the remote connection
               // can carry the next one.
               for(int read = rawIn.read(this.buffer, 0, BUFFER_SIZE); read != -1; read = rawIn.read(this.buffer, 0, BUFFER_SIZE)) {
               }
            }

            if (!internal) {
               this.proxyEvent.setReceivingBuffer(null);
               this.proxyEvent.setReceivingBufferLength(0);
               this.proxyEvent.setResponseSize(counter.getCount());
            }
         } else if (!internal) {
            this.proxyEvent.setReceivingBuffer(null);
            this.proxyEvent.setReceivingBufferLength(0);
            this.proxyEvent.setResponseSize(0L);
         }

         if (!internal) {
            this.proxyEvent.setEndTime(new Date());
            this.listener.onResponseComplete(this.proxyEvent);
         }
      } else {
         // The header announces a body only when the buffered length is positive.
         HeaderWriteResult result = out.writeHeader(clientResponse, this.proxyEvent.getReceivingBufferLength() > 0);
         this.proxyEvent.setResponseHeader(result.getHeaders());
         out.flush();

         try {
            bodyOut.write(this.proxyEvent.getReceivingBuffer(), 0, this.proxyEvent.getReceivingBufferLength());
         } catch (IOException e) {
            if (counter.getCount() == 0L) {
               throw e;
            }

            clientClosed = true;
         }
      }

      // finishWrite comes before the body stream is closed, which may write the final chunk.
      out.finishWrite();

      try {
         bodyOut.close();
      } catch (IOException e) {
         // A failure while closing the client stream forces the connection to close.
         close = true;
      }

      if (clientClosed) {
         close = true;
         // Early client disconnects are reported as an exception on the event and always close the
         // connection.
         this.proxyEvent.setException(new ProxyException("Client closed connection before receiving entire response"));
         this.listener.onException(this.proxyEvent);
      }

      if (!internal) {
         // onComplete is skipped for internal responses, so negotiation steps are never reported
         // as finished exchanges.
         this.listener.onComplete(this.proxyEvent);
      }

      return close;
   }
}
