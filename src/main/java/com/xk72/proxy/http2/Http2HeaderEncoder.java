/*
 * Serializes a Fields set into an HPACK header block using one encoder, whose dynamic table
 * carries over between calls. HTTP/1 fields that are not already Http2Fields first have their
 * start line turned into pseudo-headers, because HTTP/2 requires pseudo-headers before regular
 * ones. Then every remaining field follows with a lowercased name. Host and Cookie are left out of
 * that pass when they were already sent as :authority or as split cookie headers, and
 * connection-specific headers are always left out.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Encoder;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RequestLine;
import com.xk72.proxy.http.StatusLine;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

public final class Http2HeaderEncoder {
	
	private static int DEFAULT_TABLE_SIZE = 4096;
	private final Encoder encoder = new Encoder(DEFAULT_TABLE_SIZE);

	public final void setMaxHeaderTableSize(int size) {
		try {
			// Anything the encoder writes to the scratch stream is discarded, and its IOException
			// is ignored; only the encoder's table limit is kept.
			encoder.setMaxHeaderTableSize(new ByteArrayOutputStream(), size);
		} catch (IOException e) {
		}
	}
	
	@SneakyThrows
	public final byte[] encode(Fields fields) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		
		boolean authorityUpgraded = false;
		boolean cookieUpgraded = false;
		
		// Including the request line
		if (!(fields instanceof Http2Fields) && fields instanceof HttpFields) {
			try {
				String line = ((HttpFields)fields).getFirstLine();
				
				if (line != null) {
					// A start line beginning with "HTTP" is treated as a response status line and
					// yields only :status.
					if (line.startsWith("HTTP")) {
						StatusLine statusLine = new StatusLine(line);
						int status = statusLine.getStatusCode();
						if (status < 0)
							throw new IllegalStateException();
						encoder.encodeHeader(buf, HeaderEntry.STATUS, String.valueOf(status).getBytes(HeaderEntry.ASCII), false);
					}
					else {
						RequestLine requestLine = new RequestLine(line);
						String method = requestLine.getMethod();
						encoder.encodeHeader(buf, HeaderEntry.METHOD, method.getBytes(HeaderEntry.ASCII), false);
						
						String target = requestLine.getTarget();
						// An asterisk-form target, as used by OPTIONS, gets scheme https and path
						// "*" and no :authority.
						if (target.equals("*")) {
							encoder.encodeHeader(buf, HeaderEntry.SCHEME, "https".getBytes(HeaderEntry.ASCII), false);
							encoder.encodeHeader(buf, HeaderEntry.PATH, "*".getBytes(HeaderEntry.ASCII), false);
						}
						else if (target.startsWith("/")) {
							encoder.encodeHeader(buf, HeaderEntry.SCHEME, "https".getBytes(HeaderEntry.ASCII), false);
							String host = fields.getField("Host");
							if (host != null) {
								authorityUpgraded = true;
								encoder.encodeHeader(buf, HeaderEntry.AUTHORITY, host.getBytes(HeaderEntry.ASCII), false);
							}
							encoder.encodeHeader(buf, HeaderEntry.PATH, target.getBytes(HeaderEntry.ASCII), false);
						}
						else {
							URL url = new URL(target);
							encoder.encodeHeader(buf, HeaderEntry.SCHEME, url.getProtocol().getBytes(HeaderEntry.ASCII), false);
							encoder.encodeHeader(buf, HeaderEntry.AUTHORITY, url.getAuthority().getBytes(HeaderEntry.ASCII), false);
							encoder.encodeHeader(buf, HeaderEntry.PATH, url.getFile().getBytes(HeaderEntry.ASCII), false);
						}
						
						String cookies = fields.getCookies();
						if (cookies != null) {
							cookieUpgraded = true;
							// HTTP/2 allows the cookie to be split, so "a=1; b=2" becomes two
							// cookie entries, "a=1" and "b=2", which HPACK can index separately.
							for (String cookie : cookies.split(";"))
								encoder.encodeHeader(buf, HeaderEntry.COOKIE, cookie.trim().getBytes(HeaderEntry.ASCII), false);
						}
					}
				}
			}
			catch (ProxyException e) {
				throw new IOException(e);
			}
		}
		
		for (int x=0, count=fields.getFieldCount(); x<count; x++) {
			String originalName = fields.getFieldName(x);
			// HTTP/2 requires lowercase field names, and the skip checks below compare against
			// this lowercased form.
			String name = originalName.toLowerCase();
			String value = fields.getFieldValue(x);
			
			// Already sent as :authority
			if (authorityUpgraded && "host".equals(name))
				continue;
			
			// Already sent as separate cookie headers
			if (cookieUpgraded && "Cookie".equalsIgnoreCase(name))
				continue;
			
			if (isConnectionSpecific(name))
				continue;
			
			// Only Http2Fields carry a sensitivity flag; fields converted from HTTP/1 are always
			// encoded as indexable.
			boolean sensitive = (fields instanceof Http2Fields) && ((Http2Fields)fields).isSensitive(name, value);
			encoder.encodeHeader(buf, name.getBytes(HeaderEntry.ASCII), value.getBytes(HeaderEntry.ASCII), sensitive);
		}
		
		return buf.toByteArray();
	}
	
	// Connection-specific headers, which are not carried over HTTP/2
	private static boolean isConnectionSpecific(String name) {
		return name.equals("connection") || name.equals("keep-alive") || name.equals("proxy-connection") || name.equals("transfer-encoding") || name.equals("upgrade");
	}
	
}
