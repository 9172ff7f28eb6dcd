package com.xk72.charles;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.xk72.charles.gui.lib.TabbedDesktopPane;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;
import com.xk72.proxy.ProxyListenerMulticaster;
import com.xk72.proxy.ProxyServer;

/**
 * Starts the program: loads the settings, starts the proxy on the configured port and opens the
 * window with one session. The newest session records what passes through the proxy.
 */
public final class Main
{
	/**
	 * Created with Main, so the settings are loaded before the proxy is built.
	 */
	private final CharlesContext ctx = CharlesContext.getInstance();
	/**
	 * Main adds at most one listener to it: the recorder of the recording session.
	 */
	private final ProxyListenerMulticaster multicaster = new ProxyListenerMulticaster();
	private ProxyServer server;
	private JFrame frame;
	private TabbedDesktopPane desktop;
	private SessionFrame recording;
	/**
	 * Only ever increases, so a closed session's name is not reused.
	 */
	private int sessionCount;

	public static void main(String[] args) throws Exception
	{
		Main main = new Main();
		main.start();
		// Set after start returns. Code that calls start directly keeps DISPOSE_ON_CLOSE, which
		// stops the proxy without exiting.
		main.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}

	/**
	 * Opens the window on the event thread, so the first session records from the proxy's first
	 * connection on, then starts the proxy.
	 */
	public void start() throws IOException, InterruptedException, InvocationTargetException
	{
		// Built first, because the window's windowClosed listener stops this server.
		server = new ProxyServer(ctx.getConfiguration().getProxyConfiguration(), multicaster);
		// invokeAndWait throws an Error on the event thread, so start and stop must be called from
		// another thread.
		SwingUtilities.invokeAndWait(this::openWindow);
		try
		{
			server.start();
		}
		catch (IOException e)
		{
			// Disposing the window fires windowClosed, which stops the server, before the error is
			// rethrown.
			stop();
			throw e;
		}
		// Runs after server.start, so getPort is read from a started server.
		SwingUtilities.invokeAndWait(() -> frame.setTitle("Web Debugging Proxy - port " + getPort()));
	}

	/** Closes the window and stops the proxy. */
	public void stop() throws InterruptedException, InvocationTargetException
	{
		// The proxy stops through the windowClosed listener that dispose triggers.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	private void openWindow()
	{
		desktop = new TabbedDesktopPane(0);
		// Only SessionFrames may be added to the desktop, because every removed child is cast to
		// one.
		desktop.addContainerListener(new ContainerAdapter() {
			public void componentRemoved(ContainerEvent e)
			{
				frameRemoved((SessionFrame) e.getChild());
			}
		});
		frame = new JFrame();
		// DISPOSE_ON_CLOSE makes closing end in windowClosed, which stops the proxy.
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e)
			{
				server.stop();
			}
		});
		frame.add(buildToolBar(), BorderLayout.NORTH);
		frame.add(desktop.getComponent(), BorderLayout.CENTER);
		// The first session and its recorder exist before the frame is shown.
		newSession();
		frame.setSize(1100, 760);
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
	}

	private JToolBar buildToolBar()
	{
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(new AbstractAction("New Session") {
			public void actionPerformed(ActionEvent e)
			{
				newSession();
			}
		});
		bar.add(new AbstractAction("Clear Session") {
			public void actionPerformed(ActionEvent e)
			{
				clearSession();
			}
		});
		// Runs after frame is assigned, because these actions are built with frame.
		addToolActions(bar);
		return bar;
	}

	/**
	 * The place for the tools' and viewers' toolbar actions: one bar.add(...) line each.
	 */
	private void addToolActions(JToolBar bar)
	{
		bar.add(new com.xk72.charles.gui.transaction.diff.CompareTransactionsAction(this::getCurrentSessionFrame));
		bar.add(com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.createSettingsAction(frame));
		// The supplier gives null when no session is selected.
		bar.add(com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.createMappingAction(frame, () -> getCurrentSessionFrame() == null ? null : getCurrentSessionFrame().getSelectedTransaction()));
	}

	/**
	 * Opens a new session frame; recording moves from the previous session to it.
	 */
	public SessionFrame newSession()
	{
		// The pre-increment makes the first name "Session 1".
		SessionFrame f = new SessionFrame("Session " + ++sessionCount, new Session());
		desktop.addFrame(f);
		desktop.selectFrame(f);
		record(f);
		return f;
	}

	public void clearSession()
	{
		SessionFrame f = getCurrentSessionFrame();
		// With no selected frame this does nothing.
		if (f != null)
			f.getSession().clear();
	}

	private void record(SessionFrame f)
	{
		// The previous recorder is removed first, so only one session records at a time.
		if (recording != null)
			multicaster.removeListener(recording.getRecorder());
		recording = f;
		// When no frame is left, f is null and nothing records.
		if (f != null)
			multicaster.addListener(f.getRecorder());
	}

	/**
	 * A frame closed from its tab is told so; if it was recording, the selected frame records.
	 */
	private void frameRemoved(SessionFrame f)
	{
		try
		{
			// Marks the frame closed so it cleans up as DesktopFrame describes.
			f.setClosed(true);
		}
		catch (PropertyVetoException e)
		{
			// closing a session frame is never vetoed
		}
		// After the last tab closes, the selected component is null and recording stops.
		if (f == recording)
			record((SessionFrame) desktop.getSelectedComponent());
	}

	public JFrame getFrame()
	{
		return frame;
	}

	public TabbedDesktopPane getDesktop()
	{
		return desktop;
	}

	public SessionFrame getCurrentSessionFrame()
	{
		// Null when no frame is selected.
		return (SessionFrame) desktop.getSelectedComponent();
	}

	public SessionFrame getRecordingSessionFrame()
	{
		return recording;
	}

	public ProxyListenerMulticaster getMulticaster()
	{
		return multicaster;
	}

	public int getPort()
	{
		// server is set in start, so this must not be called before start.
		return server.getPort();
	}
}
