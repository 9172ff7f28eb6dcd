package com.xk72.charles.gui.lib;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

/**
 * While something is dragged over the tabs, the tab under the cursor is selected, so a drag can
 * reach a frame that is not showing.
 */
final class TabDropTargetListener extends DropTargetAdapter
{
	private final TabbedDesktopPane pane;

	TabDropTargetListener(TabbedDesktopPane pane)
	{
		this.pane = pane;
	}

	public final void dragOver(DropTargetDragEvent e)
	{
		int index = pane.tabs.indexAtLocation(e.getLocation().x, e.getLocation().y);
		// Selects only when a different tab is under the cursor, so repeated dragOver calls do
		// nothing.
		if (index >= 0 && index != pane.tabs.getSelectedIndex())
			pane.tabs.setSelectedIndex(index);
	}

	/**
	 * Nothing is dropped on the tabs themselves.
	 */
	public final void drop(DropTargetDropEvent e)
	{
	}
}
