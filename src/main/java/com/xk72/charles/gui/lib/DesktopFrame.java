package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyVetoException;

import javax.swing.JPanel;

/**
 * A frame shown by TabbedDesktopPane, either alone or as one tab. The frame is its own component.
 * It fires "title" and "closed" property changes.
 */
public abstract class DesktopFrame extends JPanel
{
	private String title;
	/**
	 * True until setClosed(false), so a frame never opened reads as closed.
	 */
	private boolean closed = true;

	protected DesktopFrame(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		String old = this.title;
		this.title = title;
		// No event fires when the old and new titles are equal and non-null.
		firePropertyChange("title", old, title);
	}

	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * Subclasses veto by throwing before calling super, and clean up when closed becomes true.
	 */
	public void setClosed(boolean closed) throws PropertyVetoException
	{
		boolean old = this.closed;
		this.closed = closed;
		// No event fires when the state does not change.
		firePropertyChange("closed", old, closed);
	}

	/**
	 * Final, so the component placed in the desktop is always the frame itself.
	 */
	public final Component getComponent()
	{
		return this;
	}

	/** The component given focus when the frame is selected, or null. */
	public Component getInitialFocusComponent()
	{
		return null;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + title + "]";
	}
}
