/*
 * Tests that the proxy relays HTTP/2 inside intercepted TLS, between a JDK HttpClient and a Jetty
 * origin on loopback. start() builds one origin with two TLS connectors. One picks h2 or http/1.1
 * by ALPN; the other speaks only HTTP/1.1. It then builds a ProxyServer that intercepts TLS for
 * localhost and a client trust context from the proxy's root certificate. The proxy's listener
 * fills the shared static collections, and each test compares what the client received with what
 * completed() finds there. The last test drives the stream classes directly on in-memory streams
 * and decodes the frames they write.
 */
package com.xk72.proxy.http2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.ProxyListenerMulticaster;
import com.xk72.proxy.ProxyServer;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.MetaData;
import org.eclipse.jetty.http2.api.Stream;
import org.eclipse.jetty.http2.api.server.ServerSessionListener;
import org.eclipse.jetty.http2.frames.DataFrame;
import org.eclipse.jetty.http2.frames.HeadersFrame;
import org.eclipse.jetty.http2.frames.PushPromiseFrame;
import org.eclipse.jetty.http2.server.RawHTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HTTP/2 through SSL proxying: a JDK HttpClient through the proxy's own acceptor to a Jetty origin,
 * on loopback.
 */
class Http2ProxyTest {
	/**
	 * Larger than the 16,384-byte default HTTP/2 frame size, so it has to cross several DATA
	 * frames; start() fills it with a position-dependent pattern so a dropped or reordered chunk
	 * changes the bytes.
	 */
	private static final byte[] BIG = new byte[200_000];
	private static Server origin;
	/**
	 * h2Port is the ALPN connector and h1Port the HTTP/1.1-only one; all three ports are ephemeral
	 * and read back after the servers start.
	 */
	private static int h2Port, h1Port, proxyPort;
	private static ProxyServer proxy;
	private static SSLContext trustRoot;
	/** complete exchanges, and the names of listener calls per URL */
	private static final List<ProxyEvent> done = new CopyOnWriteArrayList<>();
	/**
	 * Concurrent collections, because the listener writes them while test threads read them.
	 */
	private static final Map<String, List<String>> calls = new ConcurrentHashMap<>();
	/** the origin's HTTP/2 session by request path */
	private static final Map<String, Object> sessions = new ConcurrentHashMap<>();
	/**
	 * When set, the listener tags each CONNECT it sees with this reason, so only tunnels opened
	 * while it is non-null have push disabled; volatile because the test thread writes it and the
	 * listener reads it.
	 */
	private static volatile String pushReason;

	@BeforeAll
	static void start() throws Exception {
		File dir = Files.createTempDirectory("xk72h2").toFile();
		// Set before any ProxyConfiguration is built, pointing xk72.config at a file in a fresh
		// temporary directory.
		System.setProperty("xk72.config", new File(dir, "config.xml").getPath());
		for (int i = 0; i < BIG.length; i++)
			BIG[i] = (byte) (i * 31 + i / 977);
		origin = new Server();
		HttpConfiguration hc = new HttpConfiguration();
		ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory("h2", "http/1.1");
		// A client that sends no ALPN offer is served HTTP/1.1 by the Handler below.
		alpn.setDefaultProtocol("http/1.1");
		// TLS hands off to ALPN; h2 goes to H2Origin through the raw HTTP/2 factory, and http/1.1
		// goes to the Handler.
		ServerConnector withAlpn = new ServerConnector(origin, new SslConnectionFactory(tls(), alpn.getProtocol()), alpn, new RawHTTP2ServerConnectionFactory(hc, new H2Origin()), new HttpConnectionFactory(hc));
		// Offers no ALPN, so even an HTTP/2 client ends up speaking HTTP/1.1 here.
		ServerConnector noAlpn = new ServerConnector(origin, new SslConnectionFactory(tls(), "http/1.1"), new HttpConnectionFactory(hc));
		for (ServerConnector c : List.of(withAlpn, noAlpn)) {
			c.setHost("localhost");
			origin.addConnector(c);
		}
		origin.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) {
				// HTTP/1.1 answers are "h1 " plus the path, e.g. "h1 /one", which the fallback
				// test checks.
				response.write(true, ByteBuffer.wrap(("h1 " + request.getHttpURI().getPath()).getBytes()), callback);
				return true;
			}
		});
		origin.start();
		h2Port = withAlpn.getLocalPort();
		h1Port = noAlpn.getLocalPort();

		ProxyConfiguration config = new ProxyConfiguration();
		// Port 0 asks for an ephemeral port; proxy.getPort() reports the real one after start().
		config.setPort(0);
		config.setSslProxyingEnabled(true);
		config.getSslLocations().add(new Location("localhost"));
		ProxyListenerMulticaster listeners = new ProxyListenerMulticaster();
		// A dynamic proxy implements every listener method with one lambda; it casts the first
		// argument to ProxyEvent and returns null.
		listeners.addListener((ProxyListener) java.lang.reflect.Proxy.newProxyInstance(Http2ProxyTest.class.getClassLoader(), new Class<?>[] { ProxyListener.class }, (p, m, a) -> {
			ProxyEvent e = (ProxyEvent) a[0];
			// Marking happens at the CONNECT, before any HTTP/2 is spoken inside the tunnel.
			if (m.getName().equals("receivedRequestHeader") && "CONNECT".equals(e.getMethod()) && pushReason != null)
				Http2ProxyHandler.markPushPromiseDisabled(e, List.of(new Location("localhost")), pushReason);
			calls.computeIfAbsent(e.getURL(), k -> new CopyOnWriteArrayList<>()).add(m.getName());
			if (m.getName().equals("transactionComplete"))
				done.add(e);
			return null;
		}));
		proxy = new ProxyServer(config, listeners);
		proxy.start();
		proxyPort = proxy.getPort();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The client trusts only this root, so the test's TLS handshakes go through certificates
		// the proxy presents.
		ks.setCertificateEntry("root", SSLContextFactory.getRootCertificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		trustRoot = SSLContext.getInstance("TLS");
		trustRoot.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * Builds a new factory for each connector, with a server context for "localhost" from the
	 * proxy's own certificate code.
	 */
	private static SslContextFactory.Server tls() {
		SslContextFactory.Server f = new SslContextFactory.Server();
		f.setSslContext(SSLContextFactory.createDefaultServerContext("localhost"));
		return f;
	}

	@AfterAll
	static void stop() throws Exception {
		proxy.stop();
		origin.stop();
	}

	/** The HTTP/2 origin: /echo answers the request body's size and CRC, /push pushes /pushed.css first, anything else gets BIG. */
	private static final class H2Origin implements ServerSessionListener {
		@Override
		public Stream.Listener onNewStream(Stream stream, HeadersFrame frame) {
			// Records each path's session so a test can check that two requests shared one origin
			// connection.
			String path = ((MetaData.Request) frame.getMetaData()).getHttpURI().getPath();
			sessions.put(path, stream.getSession());
			if (path.equals("/push")) {
				HttpURI pushed = HttpURI.build(((MetaData.Request) frame.getMetaData()).getHttpURI()).path("/pushed.css");
				try {
					// Pushes /pushed.css and answers it; handle() then answers the page whether or
					// not the push succeeded.
					stream.push(new PushPromiseFrame(stream.getId(), new MetaData.Request("GET", pushed, HttpVersion.HTTP_2, HttpFields.EMPTY)), new Stream.Listener() {
					}).thenCompose(p -> respond(p, "pushed".getBytes())).handle((p, x) -> respond(stream, "page".getBytes()));
				} catch (IllegalStateException pushDisabled) {
					// When push is refused with IllegalStateException, the page is still served,
					// without the push.
					respond(stream, "page".getBytes());
				}
				return null;
			}
			if (!path.equals("/echo")) {
				respond(stream, BIG);
				return null;
			}
			// The request body is pulled: each onDataAvailable call reads at most one chunk and
			// asks for more until END_STREAM.
			stream.demand();
			return new Stream.Listener() {
				final CRC32 crc = new CRC32();
				long size;

				@Override
				public void onDataAvailable(Stream s) {
					Stream.Data data = s.readData();
					if (data != null) {
						size += data.frame().remaining();
						crc.update(data.frame().getByteBuffer());
						data.release();
						if (data.frame().isEndStream()) {
							// For the 100,000-byte upload the reply reads "100000 " followed by
							// the CRC32 value.
							respond(s, (size + " " + crc.getValue()).getBytes());
							return;
						}
					}
					s.demand();
				}
			};
		}

		private static CompletableFuture<Stream> respond(Stream s, byte[] body) {
			MetaData.Response head = new MetaData.Response(200, null, HttpVersion.HTTP_2, HttpFields.build().put("content-type", "application/octet-stream"));
			// HEADERS goes out without END_STREAM, then the whole body as one DATA frame that ends
			// the stream.
			return s.headers(new HeadersFrame(s.getId(), head, null, false)).thenCompose(x -> x.data(new DataFrame(x.getId(), ByteBuffer.wrap(body), true)));
		}
	}

	/**
	 * With no alpn arguments the context's default offer is used; "http/1.1" limits the offer.
	 * Requests go to the proxy, so HTTPS URLs are tunnelled with CONNECT.
	 */
	private static HttpClient client(HttpClient.Version version, String... alpn) {
		SSLParameters p = trustRoot.getDefaultSSLParameters();
		if (alpn.length > 0)
			p.setApplicationProtocols(alpn);
		return HttpClient.newBuilder().version(version).sslContext(trustRoot).sslParameters(p).proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).build();
	}

	private static ProxyEvent completed(String url) throws InterruptedException {
		// The proxy may finish recording after the client has its response, so this polls up to
		// 100 times at 50 ms (about 5 seconds).
		for (int i = 0; i < 100; i++) {
			for (ProxyEvent e : done)
				if (e.getURL().equals(url))
					return e;
			Thread.sleep(50);
		}
		throw new AssertionError("no complete exchange for " + url + " in " + done);
	}

	@Test
	void h2ClientAndOriginTwoStreamsOnOneConnection() throws Exception {
		HttpClient client = client(HttpClient.Version.HTTP_2);
		byte[] body = new byte[100_000];
		// Starting at offset 7 keeps the upload from being a plain prefix of BIG.
		System.arraycopy(BIG, 7, body, 0, body.length);
		CRC32 crc = new CRC32();
		crc.update(body);
		String base = "https://localhost:" + h2Port;
		HttpResponse<String> echo = client.send(HttpRequest.newBuilder(URI.create(base + "/echo")).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
		HttpResponse<byte[]> big = client.send(HttpRequest.newBuilder(URI.create(base + "/big")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(HttpClient.Version.HTTP_2, echo.version());
		assertEquals(HttpClient.Version.HTTP_2, big.version());
		assertEquals(body.length + " " + crc.getValue(), echo.body());
		assertArrayEquals(BIG, big.body());

		// Comparing the proxy's records with the client's results shows that both streams passed
		// through the proxy intact.
		ProxyEvent e1 = completed(base + "/echo"), e2 = completed(base + "/big");
		assertEquals("HTTP/2.0", e1.getProtocolVersion());
		assertEquals(body.length, e1.getRequestSize());
		assertEquals(BIG.length, e2.getResponseSize());
		assertTrue(e1.getRequestHeader() instanceof Http2Fields && e2.getResponseHeader() instanceof Http2Fields);
		// Both exchanges were sent with one HttpClient; equal channels show the proxy carried them
		// on a single client connection.
		assertEquals(e1.getInterruptableChannel(), e2.getInterruptableChannel(), "one client connection");
		assertEquals(sessions.get("/echo"), sessions.get("/big"), "one origin connection");
		List<String> seen = calls.get(base + "/big");
		for (String call : List.of("receivedRequestHeader", "receivedResponseHeader", "receivingResponseBody", "receivedResponse", "transactionComplete"))
			assertTrue(seen.contains(call), call + " in " + seen);
	}

	@Test
	void http11WhenClientOrOriginDoesNotOfferH2() throws Exception {
		// A client offering only http/1.1 to the ALPN port is answered by the HTTP/1.1 handler.
		HttpResponse<String> r = client(HttpClient.Version.HTTP_1_1, "http/1.1").send(HttpRequest.newBuilder(URI.create("https://localhost:" + h2Port + "/one")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(HttpClient.Version.HTTP_1_1, r.version());
		assertEquals("h1 /one", r.body());
		// An HTTP/2 client against the no-ALPN port still gets HTTP/1.1 through the proxy.
		r = client(HttpClient.Version.HTTP_2).send(HttpRequest.newBuilder(URI.create("https://localhost:" + h1Port + "/two")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(HttpClient.Version.HTTP_1_1, r.version());
		assertEquals("h1 /two", r.body());
	}

	@Test
	void serverPushRelayedUnlessDisabled() throws Exception {
		String url = "https://localhost:" + h2Port + "/push";
		ConcurrentHashMap<HttpRequest, CompletableFuture<HttpResponse<String>>> pushes = new ConcurrentHashMap<>();
		// PushPromiseHandler.of gathers each accepted push into the map, keyed by its request.
		HttpResponse<String> page = client(HttpClient.Version.HTTP_2).sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString(),
				HttpResponse.PushPromiseHandler.of(r -> HttpResponse.BodyHandlers.ofString(), pushes)).get(10, TimeUnit.SECONDS);
		assertEquals("page", page.body());
		assertEquals(1, pushes.size());
		Map.Entry<HttpRequest, CompletableFuture<HttpResponse<String>>> push = pushes.entrySet().iterator().next();
		assertEquals("/pushed.css", push.getKey().uri().getPath());
		assertEquals("pushed", push.getValue().get(10, TimeUnit.SECONDS).body());
		assertNull(completed(url).getConnectionAttribute("Push Promise Disabled"));
		// url + "ed.css" is the pushed URL, ".../pushed.css".
		completed(url + "ed.css");

		// Cleared so completed() can only find the second run's exchanges.
		done.clear();
		pushes.clear();
		pushReason = "test says no";
		try {
			// A new client opens a new tunnel, so its CONNECT passes the listener while pushReason
			// is set.
			page = client(HttpClient.Version.HTTP_2).sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString(),
					HttpResponse.PushPromiseHandler.of(r -> HttpResponse.BodyHandlers.ofString(), pushes)).get(10, TimeUnit.SECONDS);
		} finally {
			// Reset in finally so later tests get unmarked tunnels even if this request fails.
			pushReason = null;
		}
		assertEquals("page", page.body());
		assertTrue(pushes.isEmpty(), "no push reached the client");
		assertEquals("test says no", completed(url).getConnectionAttribute("Push Promise Disabled"));
	}

	/** The rules the relay rests on: HTTP/1 heads become pseudo-headers split over CONTINUATIONs, and a source's reset is relayed with its code. */
	@Test
	void headerBlocksAndResetsOnTheWire() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		ProxyInputStream none = new ProxyInputStream(InputStream.nullInputStream());
		Http2ProxyHandler.Http2EndPoint client = new Http2ProxyHandler.Http2EndPoint(Http2ProxyHandler.Http2EndPoint.EndPointType.CLIENT, "x.test", none, new ProxyOutputStream(OutputStream.nullOutputStream()));
		// Only the server endpoint's output is captured; whatever the client side writes is
		// discarded.
		Http2ProxyHandler.Http2EndPoint server = new Http2ProxyHandler.Http2EndPoint(Http2ProxyHandler.Http2EndPoint.EndPointType.SERVER, "x.test", none, new ProxyOutputStream(wire));
		Http2InputStream source = new Http2InputStream(1, client);
		source.addFields(new Http2Fields(), true);
		source.readHeaders();
		com.xk72.proxy.http.HttpFields head = new com.xk72.proxy.http.HttpFields();
		head.setFirstLine("GET /a?b HTTP/1.1");
		head.addField("Host", "x.test");
		head.addField("Connection", "keep-alive");
		// A value this long forces the encoded header block across several frames.
		head.addField("X-Big", "v".repeat(40000));
		new Http2OutputStream(new FlowController(), 1, source, server).writeHeader(head, false);

		ProxyInputStream in = new ProxyInputStream(new ByteArrayInputStream(wire.toByteArray()));
		Http2HeaderDecoder decoder = new Http2HeaderDecoder();
		List<Frame.Type> types = new ArrayList<>();
		Http2Fields fields = null;
		while (fields == null) {
			// Each frame starts with the 9-byte HTTP/2 frame header; decode returns null until the
			// whole header block has arrived.
			Frame frame = Frame.read(in, new byte[9]);
			types.add(frame.getType());
			fields = decoder.decode(frame);
		}
		assertEquals(List.of(Frame.Type.HEADERS, Frame.Type.CONTINUATION, Frame.Type.CONTINUATION), types);
		assertTrue(decoder.isEndStream(), "no body: END_STREAM on the headers");
		// The Host header turns the request line into an absolute https URL.
		assertEquals("GET https://x.test/a?b HTTP/2.0", fields.getDisplayString());
		// Connection is a connection-specific header that HTTP/2 forbids, so it must be dropped.
		assertNull(fields.getField("connection"));
		assertEquals(40000, fields.getField("x-big").length());

		wire.reset();
		Http2InputStream cancelled = new Http2InputStream(3, client);
		cancelled.addFields(new Http2Fields(), false);
		cancelled.readHeaders();
		// Stream 3 this time, with no flow controller.
		Http2OutputStream out = new Http2OutputStream(null, 3, cancelled, server);
		fields.removeField("x-big");
		out.writeHeader(fields, true);
		// 8 is the HTTP/2 CANCEL error code; once the source is reset, reading from it fails.
		cancelled.reset(8);
		assertThrows(IOException.class, cancelled::read);
		// Closing after the source's reset sends RST_STREAM with the source's code instead of
		// ending the stream normally.
		out.close();
		in = new ProxyInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(Frame.Type.HEADERS, Frame.read(in, new byte[9]).getType());
		Frame rst = Frame.read(in, new byte[9]);
		assertEquals(Frame.Type.RST_STREAM, rst.getType());
		assertEquals(3, rst.getStreamId());
		// The error code is the first four payload bytes, right after the 9-byte frame header.
		assertEquals(8, Frame.readInt(rst.getBytes(), 9));
	}
}
