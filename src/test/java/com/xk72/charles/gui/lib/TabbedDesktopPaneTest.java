/*
 * Checks that TabbedDesktopPane shows a lone frame directly and switches to its tab strip once a
 * second frame arrives. It also checks that tab titles follow frame titles, and that the tab
 * popup's Close, Close Others and Close All items remove frames while the selection stays on a
 * frame that is still open. All Swing work runs on the event dispatch thread through
 * TablesTest.onEdt.
 */
package com.xk72.charles.gui.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class TabbedDesktopPaneTest
{
	static class Frame extends DesktopFrame
	{
		Frame(String title)
		{
			super(title);
		}
	}

	/**
	 * Builds a new popup for the given frame on each call and clicks every item whose text equals
	 * the action; an action that no item carries does nothing.
	 */
	static void click(TabbedDesktopPane pane, DesktopFrame frame, String action)
	{
		for (Component c : new TabbedDesktopPane.TabPopupMenu(pane, frame).getComponents())
			if (action.equals(((JMenuItem) c).getText()))
				((JMenuItem) c).doClick();
	}

	@Test
	void tabPopupClosesFrames() throws Exception
	{
		TablesTest.onEdt(() -> {
			TabbedDesktopPane pane = new TabbedDesktopPane(0);
			Frame a = new Frame("A"), b = new Frame("B"), c = new Frame("C"), d = new Frame("D");
			pane.addFrame(a);
			assertSame(a, pane.getComponent().getComponent(0));
			pane.addFrame(b);
			pane.addFrame(c);
			pane.addFrame(d);
			// From the second frame on, the tab pane replaces the frame as the pane's only child.
			assertSame(pane.tabs, pane.getComponent().getComponent(0));
			assertEquals("C", pane.tabs.getTitleAt(2));
			c.setTitle("C2");
			assertEquals("C2", pane.tabs.getTitleAt(2));
			pane.tabs.setSelectedIndex(3);
			assertSame(d, pane.getSelectedComponent());

			click(pane, b, "Close");
			assertEquals(List.of(a, c, d), pane.getFrames());
			assertEquals(3, pane.tabs.getTabCount());
			// Closing b, which is not selected, leaves the selected tab on d.
			assertSame(d, pane.getSelectedComponent());
			// Closing a frame itself, rather than through the popup, also drops it from the pane.
			c.setClosed(true);
			assertEquals(List.of(a, d), pane.getFrames());

			click(pane, d, "Close Others");
			assertEquals(List.of(d), pane.getFrames());
			// Back down to one frame, the tab strip gives way to d shown directly.
			assertSame(d, pane.getComponent().getComponent(0));
			assertSame(d, pane.getSelectedComponent());

			pane.addFrame(a);
			click(pane, a, "Close All");
			assertTrue(pane.getFrames().isEmpty());
			assertEquals(0, pane.getComponent().getComponentCount());
			assertNull(pane.getSelectedComponent());
		});
	}
}
