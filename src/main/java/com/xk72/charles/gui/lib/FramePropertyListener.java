package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Follows a frame's title into its tab, and removes a frame from the pane once it is closed.
 */
final class FramePropertyListener implements PropertyChangeListener
{
	private final TabbedDesktopPane pane;

	FramePropertyListener(TabbedDesktopPane pane)
	{
		this.pane = pane;
	}

	public final void propertyChange(PropertyChangeEvent e)
	{
		DesktopFrame frame = (DesktopFrame) e.getSource();
		// Only a close to true for a frame still listed is handled, so a frame already removed is
		// skipped.
		if ("title".equals(e.getPropertyName()))
		{
			// A frame whose component is not a tab gives -1 and keeps its tab title untouched.
			int index = pane.tabs.indexOfComponent(frame.getComponent());
			if (index >= 0)
				pane.tabs.setTitleAt(index, frame.getTitle());
		}
		else if ("closed".equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue()) && pane.getFrames().contains(frame))
			pane.removeFrame(frame);
	}
}
