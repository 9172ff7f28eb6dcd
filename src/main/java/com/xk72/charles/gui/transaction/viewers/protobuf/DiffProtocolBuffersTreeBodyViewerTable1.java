package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;

/**
 * Diff tree table with three columns. The first two are sized before super.doLayout(), and column
 * 2 takes the remaining width.
 */
class DiffProtocolBuffersTreeBodyViewerTable1 extends DiffJTreeTable {
	final DiffProtocolBuffersTreeBodyViewer owner;
	
	DiffProtocolBuffersTreeBodyViewerTable1(DiffProtocolBuffersTreeBodyViewer owner, TreeTableModel model) {
		super(model);
		this.owner = owner;
	}

	@Override
	public void doLayout() {
		TableUtils.packColumn(this, 0, 5);
		TableUtils.packColumn(this, 1, 5);
		TableUtils.fillColumn(this, 2);
		super.doLayout();
	}
}
