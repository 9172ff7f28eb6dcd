/*
 * Hosts a list of desktop frames in one panel, switching between three layouts by frame count:
 * nothing when empty, the lone frame filling the panel, or a tabbed pane holding every frame.
 * addFrame and removeFrame keep the frame list, the tabs and one shared property listener in step,
 * then call updateLayout, which rebuilds the panel only when the layout mode changes. Selection is
 * kept as an index into the frame list. Registered change and container listeners are told of
 * selection changes and of frames added or removed. TabPopupMenu offers Close, Close Others and
 * Close All for a frame.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * This is intended to offer the same functionality of a standard
 * JDesktopPane (the use of internal frames) but allow a tabbed view
 * to switch between the frame components rather than actually resize
 * and move them internally.
 */
public final class TabbedDesktopPane
{
	private static final Logger log = Logger.getLogger("com.xk72.charles.gui.lib.TabbedDesktopPane");
	/**
	 * Layout modes, chosen by updateLayout from the frame count: zero, exactly one, or two and
	 * more.
	 */
	private final static int MODE_EMPTY = 0;
	private final static int MODE_SINGLE = 1;
	private final static int MODE_TABBED = 2;

	private final JPanel panel;

	private int mode = MODE_EMPTY;

	private final List<DesktopFrame> frames = new ArrayList<DesktopFrame>();

	/**
	 * Index into frames of the selected frame, -1 when empty; updateLayout sets it to 0 whenever
	 * it switches to a non-empty mode.
	 */
	private int selectedIndex;
	private transient ChangeEvent changeEvent;

	final JTabbedPane tabs;

	/**
	 * Menu for one frame whose actions all go through the pane's removal methods, so the layout,
	 * tabs and listeners stay in step.
	 */
	static class TabPopupMenu extends JPopupMenu
	{
		public TabPopupMenu(final TabbedDesktopPane pane, final DesktopFrame frame)
		{
			super();
			this.add(new AbstractAction("Close") {
				public void actionPerformed(ActionEvent e)
				{
					pane.removeFrame(frame);
				}
			});
			this.add(new AbstractAction("Close Others") {
				public void actionPerformed(ActionEvent e)
				{
					pane.closeOthers(frame);
				}
			});
			this.add(new AbstractAction("Close All")
			{
				public void actionPerformed(ActionEvent e)
				{
					pane.closeAll();
				}
			});
		}
	}

	private final class MyJTabbedPane extends JTabbedPane
	{
		private MyJTabbedPane(int tabPlacement)
		{
			super(tabPlacement);
		}
	}

	public TabbedDesktopPane(int options)
	{
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		ComponentUtils.configure(panel);

		tabs = new MyJTabbedPane(SwingConstants.TOP);

		tabs.putClientProperty("JPopupMenu.noMargin", Boolean.TRUE);
		tabs.addMouseListener(new TabMouseListener(this));

		ComponentUtils.configure(tabs);
		ComponentUtils.configureTabs(tabs);

		// The tabs accept no data transfer of any kind; only the drop target listener added below
		// reacts to drags over them.
		tabs.setTransferHandler(new TransferHandler() {
			// Refuses every import, so nothing can be dropped onto the tabs
			@Override
			public boolean canImport(JComponent c, DataFlavor[] f)
			{
				return false;
			}

			@Override
			public boolean canImport(TransferHandler.TransferSupport support)
			{
				return false;
			}

			@Override
			public boolean importData(JComponent comp, Transferable t)
			{
				return false;
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support)
			{
				return false;
			}
		});

		// Adding a listener to the drop target can throw TooManyListenersException; the pane then
		// works without it and only a warning is logged.
		try
		{
			tabs.getDropTarget().addDropTargetListener(new TabDropTargetListener(this));
		}
		catch (TooManyListenersException e)
		{
			log.warning("Failed to install drop target listener.");
		}

		tabs.addContainerListener(new TabContainerListener(tabs));

		tabs.addChangeListener(new TabChangeListener(this));

		updateLayout();
	}
	
	public final JComponent getComponent()
	{
		return panel;
	}

	private void updateLayout()
	{
		int size = frames.size();
		// E.g. removing the second of two frames takes the count from 2 to 1, so MODE_TABBED
		// becomes MODE_SINGLE and the panel is rebuilt.
		int newMode = size == 0 ? MODE_EMPTY : size == 1 ? MODE_SINGLE : MODE_TABBED;
		if (mode != newMode)
		{
			// Both containers are emptied so the new layout starts from scratch and the tabs are
			// refilled from the frame list in order.
			panel.removeAll();
			tabs.removeAll();
			mode = newMode;
			switch (mode)
			{
			case MODE_EMPTY:
				// setSelectedIndex still fires a state change for -1, so listeners learn that
				// nothing is selected.
				setSelectedIndex(-1);
				break;
			case MODE_SINGLE:
				panel.add(frames.get(0), BorderLayout.CENTER);
				setSelectedIndex(0);
				break;
			case MODE_TABBED:
				for (DesktopFrame frame : frames)
					tabs.add(frame);
				setSelectedIndex(0);
				panel.add(tabs, BorderLayout.CENTER);
				break;
			}
			panel.validate();
			panel.repaint();
		}
	}

	public final Component getSelectedComponent()
	{
		// Returns null when nothing is selected or the stored index has run past the end of the
		// list.
		if (selectedIndex < 0 || selectedIndex >= frames.size())
			return null;
		else
			return frames.get(selectedIndex);
	}

	/**
	 * Returns the live list, not a copy; changes made through it skip the listener and layout
	 * bookkeeping of addFrame and removeFrame.
	 */
	public final List<DesktopFrame> getFrames()
	{
		return frames;
	}

	private EventListenerList listenerList = new EventListenerList();

	public final void addContainerListener(ContainerListener listener)
	{
		listenerList.add(ContainerListener.class, listener);
	}

	@SuppressWarnings("unused")
	private void removeContainerListener(ContainerListener listener)
	{
		listenerList.remove(ContainerListener.class, listener);
	}

	public final void addFrame(DesktopFrame frame)
	{
		try
		{
			// If reopening the frame is vetoed, the frame is not added, and no listener or event
			// sees it.
			frame.setClosed(false);
		}
		catch (PropertyVetoException e)
		{
			return;
		}
		frames.add(frame);
		frame.addPropertyChangeListener(frameListener);
		// When already tabbed, updateLayout will not rebuild the tabs because the mode stays the
		// same, so the new frame is added here. On the switch from one frame to two, updateLayout
		// adds every frame itself.
		if (mode == MODE_TABBED)
			tabs.add(frame.getComponent());
		updateLayout();
		fireComponentAdded(frame.getComponent());
	}

	public final void removeFrame(DesktopFrame frame)
	{
		// Removing a frame that is not in the list only logs it with a stack trace and fires no
		// events.
		if (frames.remove(frame))
		{
			if (mode == MODE_TABBED)
				tabs.remove(frame.getComponent());
			frame.removePropertyChangeListener(frameListener);
			updateLayout();		
			fireComponentRemoved(frame.getComponent());
			// Fires even when the mode stayed the same and updateLayout therefore fired nothing.
			fireStateChanged();
		}
		else
			log.log(Level.SEVERE, "Tried to remove already removed frame: " + frame, new Exception("Stack Trace"));
	}

	public final void closeOthers(DesktopFrame frame)
	{
		// Walks backwards because removeFrame shrinks the list; walking forwards would skip the
		// frame after each one removed.
		for (int i = frames.size() - 1; i >= 0; i--)
		{
			DesktopFrame f = frames.get(i);
			if (f != frame)
				removeFrame(f);
		}
	}

	public final void closeAll()
	{
		// Backwards for the same reason as closeOthers; the last removal takes the pane to empty
		// mode.
		for (int i = frames.size() - 1; i >= 0; i--)
			removeFrame(frames.get(i));
	}

	public final void revalidatePanel()
	{
		panel.validate();
	}

	public final void selectFrame(DesktopFrame frame)
	{
		// Only the tabbed layout has anything to switch between, so with one or no frame this does
		// nothing.
		if (mode == MODE_TABBED)
		{
			tabs.setSelectedComponent(frame.getComponent());
			fireStateChanged();
		}
	}

	/**
	 * Stores the index without a range check and moves focus to the frame's initial focus
	 * component when the index names a frame. It always notifies change listeners.
	 */
	void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
		if (this.selectedIndex >= 0 && this.selectedIndex < frames.size())
		{
			final Component component = frames.get(this.selectedIndex).getInitialFocusComponent();
			if (component != null)
				component.requestFocusInWindow();
		}
		fireStateChanged();
	}
	
	/**
	 * One shared listener instance is attached to every frame, so removeFrame can detach it by
	 * identity.
	 */
	private final PropertyChangeListener frameListener = new FramePropertyListener(this);

	public final void addChangeListener(ChangeListener listener)
	{
		listenerList.add(ChangeListener.class, listener);
	}

	@SuppressWarnings("unused")
	private void removeChangeListener(ChangeListener listener)
	{
		listenerList.remove(ChangeListener.class, listener);
	}

	/**
	 * EventListenerList keeps class and listener pairs in one flat array, so stepping by two from
	 * the end visits the newest listeners first. The ChangeEvent is made once, lazily, and reused,
	 * always with this pane as source.
	 */
	private void fireStateChanged()
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ChangeListener.class)
			{
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	private void fireComponentAdded(Component child)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ContainerListener.class)
			{
				// The event names the outer panel as its container, whichever layout actually
				// holds the frame.
				ContainerEvent event = new ContainerEvent(this.panel, ContainerEvent.COMPONENT_ADDED, child);
				((ContainerListener) listeners[i + 1]).componentAdded(event);
			}
		}
	}

	private void fireComponentRemoved(Component child)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ContainerListener.class)
			{
				ContainerEvent event = new ContainerEvent(this.panel, ContainerEvent.COMPONENT_REMOVED, child);
				((ContainerListener) listeners[i + 1]).componentRemoved(event);
			}
		}
	}
}
