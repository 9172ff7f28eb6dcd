/*
 * An action that clears every sort key of the sorter held by the HeaderPopupListener that created
 * it.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClearSortAction extends AbstractAction
{
	private final HeaderPopupListener owner;

	ClearSortAction(HeaderPopupListener owner, String name)
	{
		super(name);
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent e)
	{
		owner.sorter.setSortKeys(null);
	}
}
