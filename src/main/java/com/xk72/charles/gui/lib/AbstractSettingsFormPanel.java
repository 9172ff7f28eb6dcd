package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsException;

import net.miginfocom.swing.MigLayout;

/**
 * A form that edits one value of type T. Subclasses add their fields to this panel (one per
 * row), load them in setValue and write them back in save; change listeners hear of each save.
 */
public abstract class AbstractSettingsFormPanel<T> extends JPanel
{
	/**
	 * Shared with the whole program, so saved values go into the one Configuration.
	 */
	protected final CharlesContext ctx = CharlesContext.getInstance();
	private final String title;
	private final Component parent;
	/**
	 * Put into an HTML label as it is, so markup in it is interpreted.
	 */
	private String help;
	private final EventListenerList saveListeners = new EventListenerList();

	public AbstractSettingsFormPanel(String title, Component parent)
	{
		// One column that fills the width. Each added component gets its own row.
		super(new MigLayout("wrap 1, fillx", "[grow,fill]"));
		this.title = title;
		this.parent = parent;
	}

	public String getTitle()
	{
		return title;
	}

	public void setHelp(String help)
	{
		this.help = help;
	}

	/**
	 * Checks the fields before save; throw to refuse with a message.
	 */
	public boolean preSave() throws SettingsException
	{
		return true;
	}

	public abstract boolean save();

	public abstract void setValue(T value);

	public abstract T getValue();

	public void addChangeListener(ChangeListener l)
	{
		saveListeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		saveListeners.remove(ChangeListener.class, l);
	}

	/**
	 * Runs preSave and save, then tells the change listeners. A SettingsException is shown to the
	 * user and nothing is saved.
	 */
	public boolean apply()
	{
		try
		{
			// save runs only if preSave passed. Listeners hear only when save returns true.
			if (!preSave() || !save())
				return false;
		}
		catch (SettingsException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : saveListeners.getListeners(ChangeListener.class))
			l.stateChanged(event);
		return true;
	}

	/**
	 * Shows this form in a modal dialog over the parent; returns true if it was saved.
	 */
	public boolean showDialog()
	{
		// With no parent the dialog has no owner. The default modality blocks the whole
		// application.
		final JDialog dialog = new JDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title, JDialog.DEFAULT_MODALITY_TYPE);
		// A one-element array, so the anonymous action can set the result.
		final boolean[] saved = new boolean[1];
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e)
			{
				// The assignment is intended. The dialog closes only when apply succeeds, and
				// otherwise stays open for correction.
				if (saved[0] = apply())
					dialog.dispose();
			}
		});
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		}));
		buttons.add(ok);
		JPanel content = new JPanel(new BorderLayout());
		content.add(this, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		if (help != null)
			south.add(new JLabel("<html><body style='width:360px'><small>" + help + "</small></body></html>"), BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		content.add(south, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Enter triggers OK.
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// The dialog is modal, so this blocks until OK or Cancel disposes it.
		dialog.setVisible(true);
		return saved[0];
	}
}
