/*
 * A menu action that tells the header popup's table to forget its saved column layout and go back
 * to the model's first one.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ResetColumnsAction extends AbstractAction
{
	private final HeaderPopupListener owner;

	ResetColumnsAction(HeaderPopupListener owner, String name)
	{
		super(name);
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent e)
	{
		owner.table.resetColumns();
	}
}
