/*
 * Opens the tab popup for the frame under the mouse.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the Close / Close Others / Close All popup for the tab under the mouse.
 */
final class TabMouseListener extends MouseAdapter
{
	private final TabbedDesktopPane pane;

	TabMouseListener(TabbedDesktopPane pane)
	{
		this.pane = pane;
	}

	/**
	 * Platforms raise the popup trigger on press or on release, so both events go through the same
	 * check.
	 */
	public final void mousePressed(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	public final void mouseReleased(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	private void maybeShowPopup(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		int index = pane.tabs.indexAtLocation(e.getX(), e.getY());
		// Tab indices are used as indices into the frames list, so a tab with no matching frame
		// gets no popup.
		if (index < 0 || index >= pane.getFrames().size())
			return;
		TabbedDesktopPane.TabPopupMenu menu = new TabbedDesktopPane.TabPopupMenu(pane, pane.getFrames().get(index));
		menu.show(pane.tabs, e.getX(), e.getY());
		// Consumed, so other listeners on the tabs don't also act on the trigger.
		e.consume();
	}
}
