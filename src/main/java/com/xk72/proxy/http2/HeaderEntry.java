/*
 * Holds one HTTP/2 header as raw name and value bytes plus an HPACK sensitivity flag. It also
 * provides US-ASCII byte forms of the pseudo-header names and of "cookie", which the encoder uses
 * when it builds header blocks.
 */
package com.xk72.proxy.http2;

import java.nio.charset.Charset;

public final class HeaderEntry {
	
	public static final Charset ASCII = Charset.forName("US-ASCII");
	
	public static final byte[] METHOD = ":method".getBytes(ASCII);
	public static final byte[] SCHEME = ":scheme".getBytes(ASCII);
	public static final byte[] AUTHORITY = ":authority".getBytes(ASCII);
	public static final byte[] PATH = ":path".getBytes(ASCII);
	public static final byte[] STATUS = ":status".getBytes(ASCII);
	
	public static final byte[] COOKIE = "cookie".getBytes(ASCII);
	
	public byte[] name;
	public byte[] value;
	public boolean sensitive;
	
	public HeaderEntry(byte[] name, byte[] value, boolean sensitive) {
		this.name = name;
		this.value = value;
		this.sensitive = sensitive;
	}
	
}
