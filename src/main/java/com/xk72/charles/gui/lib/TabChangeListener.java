package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Copies the selected tab into the pane's selected index; tabs mirror the frames list in order.
 */
final class TabChangeListener implements ChangeListener
{
	private final TabbedDesktopPane pane;

	TabChangeListener(TabbedDesktopPane pane)
	{
		this.pane = pane;
	}

	public final void stateChanged(ChangeEvent e)
	{
		int index = pane.tabs.getSelectedIndex();
		// -1 means no tab is selected and is not passed on. Otherwise tab indexes equal frame
		// indexes.
		if (index >= 0)
			pane.setSelectedIndex(index);
	}
}
