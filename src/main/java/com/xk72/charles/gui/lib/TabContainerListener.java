/*
 * Gives each tab the title of the DesktopFrame it holds, as soon as the frame is added to the
 * tabbed pane.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JTabbedPane;

/**
 * Titles each tab from its frame as the frame is added.
 */
final class TabContainerListener extends ContainerAdapter
{
	private final JTabbedPane tabs;

	TabContainerListener(JTabbedPane tabs)
	{
		this.tabs = tabs;
	}

	public final void componentAdded(ContainerEvent e)
	{
		if (e.getChild() instanceof DesktopFrame)
		{
			// indexOfComponent returns -1 when the child is not one of the tabs, and that case is
			// skipped.
			int index = tabs.indexOfComponent(e.getChild());
			if (index >= 0)
				tabs.setTitleAt(index, ((DesktopFrame) e.getChild()).getTitle());
		}
	}
}
