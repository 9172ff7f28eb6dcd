/*
 * Drives the whole application end to end: an in-process HTTP server is the origin, the proxy
 * listens on a free port, and an HttpClient sends requests through it. The tests then check the
 * session windows' rows, sorting, filtering, find, notes and session switching, touching Swing
 * only through edt on the event thread. All tests share one started Main and one origin, so each
 * test clears the session or opens a new one before counting rows.
 */
package com.xk72.charles;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Transaction;

class MainTest
{
	static HttpServer origin;
	static Main main;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception
	{
		// Points the configuration at a temporary directory unless a path is already set.
		if (System.getProperty("xk72.config") == null)
		{
			File dir = Files.createTempDirectory("gui").toFile();
			System.setProperty("xk72.config", new File(dir, "config.xml").getPath());
		}
		int port;
		// Takes a free port from the OS and releases it so the proxy can bind it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		CharlesContext.getInstance().getConfiguration().getProxyConfiguration().setPort(port);
		// A 3 by 2 pixel PNG, later shown in the table as "3x2".
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// .png paths get the image; other paths get text such as "hello needle /a/page", which
			// find matches later. Paths containing missing answer 404.
			byte[] body = path.endsWith(".png") ? png.toByteArray() : ("hello needle " + path).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/plain");
			x.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		origin.start();
		main = new Main();
		// main.start runs on its own thread so the loop below can send while the proxy is still
		// starting.
		Thread starting = new Thread(() -> {
			try
			{
				main.start();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		starting.start();
		client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", port))).connectTimeout(Duration.ofSeconds(5)).build();
		// a request sent as soon as the port accepts is recorded by the first session
		for (boolean sent = false; !sent;)
		{
			try
			{
				sent = get("/early") == 200;
			}
			catch (ConnectException e)
			{
				// The proxy is not listening yet, so the request is retried every 5 ms.
				Thread.sleep(5);
			}
		}
		starting.join();
		awaitRows(edt(main::getRecordingSessionFrame), 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		main.stop();
		origin.stop(0);
	}

	static int get(String path) throws Exception
	{
		// The URI targets the origin itself, and the client's ProxySelector routes the request
		// through the proxy.
		URI uri = URI.create("http://127.0.0.1:" + origin.getAddress().getPort() + path);
		return client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	static <T> T edt(Callable<T> c) throws Exception
	{
		// One-element arrays carry the result and the exception out of the lambda; invokeAndWait
		// blocks until the event thread has run it.
		Object[] r = new Object[1];
		Exception[] e = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				r[0] = c.call();
			}
			catch (Exception x)
			{
				e[0] = x;
			}
		});
		if (e[0] != null)
			throw e[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** Waits until the frame's table shows that many complete rows. */
	static void awaitRows(SessionFrame f, int rows) throws Exception
	{
		awaitRows(f, rows, 4);
	}

	/** Waits until the frame's table has that many rows, the last with a value in the column. */
	static void awaitRows(SessionFrame f, int rows, int column) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// Requires the exact row count and a non-null cell in the last row, polled every 20 ms for
		// up to 10 seconds.
		while (!edt(() -> f.getTable().getRowCount() == rows && f.getTable().getModel().getValueAt(rows - 1, column) != null))
		{
			assertTrue(System.currentTimeMillis() < end, "rows did not appear");
			Thread.sleep(20);
		}
	}

	@Test
	void startRecordsRequestAsRow() throws Exception
	{
		SessionFrame f = edt(main::getRecordingSessionFrame);
		// Clearing makes the image request row 0.
		edt(() -> { main.clearSession(); return null; });
		assertEquals(200, get("/img.png"));
		awaitRows(f, 1);
		JTable table = f.getTable();
		assertEquals("GET", edt(() -> table.getValueAt(0, 0)));
		assertEquals("127.0.0.1", edt(() -> table.getValueAt(0, 1)));
		assertEquals("/img.png", edt(() -> table.getValueAt(0, 2)));
		assertEquals(200L, edt(() -> table.getValueAt(0, 3)));
		assertTrue(edt(() -> (Long) table.getValueAt(0, 4)) >= 0);
		assertTrue(edt(() -> (Long) table.getValueAt(0, 5)) > 60);
		// The size of the origin's 3 by 2 PNG.
		assertEquals("3x2", edt(() -> table.getValueAt(0, 6)));
		assertTrue(edt(() -> main.getFrame().isShowing()));
	}

	@Test
	void sessionWindowSortsFiltersShowsAndFinds() throws Exception
	{
		SessionFrame f = edt(main::newSession);
		assertEquals(404, get("/missing"));
		assertEquals(200, get("/img.png"));
		assertEquals(200, get("/a/page?x=1"));
		awaitRows(f, 3);
		JTable table = f.getTable();
		edt(() -> {
			// Ascending by column 5 puts /img.png, the largest body, last at row 2.
			table.getRowSorter().toggleSortOrder(5);
			assertTrue((Long) table.getValueAt(0, 5) <= (Long) table.getValueAt(1, 5));
			assertEquals("/img.png", table.getValueAt(2, 2));
			// Sorting by column 3 instead puts the 404 after the two 200s.
			table.getRowSorter().toggleSortOrder(3);
			assertEquals("/missing", table.getValueAt(2, 2));

			f.getFilterField().setText("^404$");
			assertEquals(1, table.getRowCount());
			// This makes "^404$[", an invalid pattern; the count stays 1, so the last valid filter
			// still applies.
			f.getFilterField().getDocument().insertString(5, "[", null);
			assertEquals(1, table.getRowCount());
			// Matches the image's 3x2 cell and the /a/page path.
			f.getFilterField().setText("3x2|page");
			assertEquals(2, table.getRowCount());
			f.getFilterField().setText("");
			assertEquals(3, table.getRowCount());

			table.setRowSelectionInterval(0, 0);
			assertSame(f.getSelectedTransaction(), f.getTransactionViewPanel().getTransaction());
			assertTrue(f.getTransactionViewPanel().isShowing());
			return null;
		});
		// Upper-case NEEDLE still matches the body "hello needle /a/page"; the found transaction's
		// path excludes the query.
		ModelNodeHit hit = edt(() -> f.find("NEEDLE /a"));
		assertEquals(ModelNodeHit.Part.RESPONSE_BODY, hit.getPart());
		assertEquals("/a/page", ((Transaction) hit.getNode()).getPath());
		edt(() -> {
			assertSame(hit.getNode(), f.getSelectedTransaction());
			assertSame(hit.getNode(), f.getTransactionViewPanel().getTransaction());
			JTabbedPane tabs = (JTabbedPane) f.getTransactionViewPanel().getComponent(0);
			assertEquals(1, tabs.getSelectedIndex());
			// the other session's view follows the chosen Response tab
			SessionFrame other = (SessionFrame) main.getDesktop().getFrames().get(0);
			assertEquals(1, ((JTabbedPane) other.getTransactionViewPanel().getComponent(0)).getSelectedIndex());
			return null;
		});
		assertNull(edt(() -> f.find("no such text")));
	}
	/** Opens a CONNECT tunnel through the proxy to the origin. */
	static Socket tunnel() throws Exception
	{
		Socket s = new Socket("127.0.0.1", main.getPort());
		s.setSoTimeout(10000);
		String target = "127.0.0.1:" + origin.getAddress().getPort();
		s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		// Reads a fixed number of reply bytes and only checks that they contain a 200 status.
		byte[] head = new byte[39];
		new DataInputStream(s.getInputStream()).readFully(head);
		assertTrue(new String(head, StandardCharsets.US_ASCII).contains(" 200 "));
		return s;
	}

	/** Waits for a transaction in the frame's table whose notes contain the text. */
	static void awaitNote(SessionFrame f, String text) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!edt(() -> {
			for (int r = 0; r < f.getTable().getRowCount(); r++)
			{
				// Each row is selected in turn because notes are read through the selected
				// transaction.
				f.getTable().setRowSelectionInterval(r, r);
				for (String note : f.getSelectedTransaction().getNotes())
					if (note.contains(text))
						return true;
			}
			return false;
		}))
		{
			assertTrue(System.currentTimeMillis() < end, "no note " + text);
			Thread.sleep(20);
		}
	}

	@Test
	void newSessionTakesRecordingAndTabsClose() throws Exception
	{
		SessionFrame first = edt(main::newSession);
		Socket t1 = tunnel();
		// Only column 0 is awaited, since the open tunnel's row is not complete yet.
		awaitRows(first, 1, 0);
		SessionFrame second = edt(main::newSession);
		assertTrue(edt(() -> main.getDesktop().getComponent().getComponent(0) instanceof JTabbedPane));
		assertEquals(200, get("/second"));
		awaitRows(second, 1, 4);
		// Recording moved to the second session, so the first keeps only its tunnel row.
		assertEquals(1, (int) edt(() -> first.getTable().getRowCount()));
		t1.close();
		// A tunnel that began in the first session is recorded, when it closes, in the current
		// session with a note saying so.
		awaitNote(second, "began in another session");

		Socket t2 = tunnel();
		awaitRows(second, 3, 0);
		edt(() -> { main.clearSession(); return null; });
		// Clearing empties the table at once, even with t2 still open.
		assertEquals(0, (int) edt(() -> second.getTable().getRowCount()));
		t2.close();
		awaitNote(second, "prior to session being cleared");

		edt(() -> {
			main.getDesktop().closeOthers(second);
			assertEquals(List.of(second), main.getDesktop().getFrames());
			assertTrue(first.isClosed());
			SessionFrame third = main.newSession();
			// Removing the new frame hands recording back to second.
			main.getDesktop().removeFrame(third);
			assertSame(second, main.getRecordingSessionFrame());
			return null;
		});
		assertEquals(200, get("/after"));
		// Expects the row from t2's close plus the /after request.
		awaitRows(second, 2, 4);
	}

}
