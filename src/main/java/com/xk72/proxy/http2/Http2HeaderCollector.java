/*
 * Collects the headers that the HPACK decoder reports through addHeader and turns them into an
 * Http2Fields, in arrival order, when toFields is called. The list is cleared afterwards, even on
 * failure, so the next header block starts empty.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.HeaderListener;

import java.util.ArrayList;
import java.util.List;

final class Http2HeaderCollector implements HeaderListener {
	
	private final List<HeaderEntry> headers = new ArrayList<HeaderEntry>();
	
	@Override
	public void addHeader(byte[] name, byte[] value, boolean sensitive) {
		headers.add(new HeaderEntry(name, value, sensitive));
	}
	
	public final Http2Fields toFields() {
		try {
			Http2Fields fields = new Http2Fields();
			for (HeaderEntry entry : headers)
				fields.addField(asString(entry.name), asString(entry.value), entry.sensitive);
			return fields;
		}
		finally {
			headers.clear();
		}
	}
	
	private static String asString(byte[] value) {
		if (value == null)
			return null;
		// This constructor uses the given high byte (0) for every char, so each byte maps to the
		// char with the same value (0–255).
		return new String(value, 0);
	}
	
}
