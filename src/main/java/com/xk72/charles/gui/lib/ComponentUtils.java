package com.xk72.charles.gui.lib;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Common setup for the containers that hold desktop frames.
 */
public final class ComponentUtils
{
	/**
	 * Static methods only.
	 */
	private ComponentUtils()
	{
	}

	/**
	 * Removes any border, so frames nested in panels and tabs do not gain a double edge.
	 */
	public static void configure(Container container)
	{
		// Containers that are not JComponents are left as they are.
		if (container instanceof JComponent)
			((JComponent) container).setBorder(BorderFactory.createEmptyBorder());
	}

	/**
	 * Tabs scroll in one row rather than wrapping into many rows as frames are added.
	 */
	public static void configureTabs(JTabbedPane tabs)
	{
		tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	}
}
