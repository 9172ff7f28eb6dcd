/*
 * Diffs the decoded protobuf messages of a transaction against the transaction stored in its
 * "Transaction.Diff" property. Both are decoded with decodeBody, rendered to text by
 * formatMessages, split into lines and compared line by line with java-diff-utils. One
 * DiffPresenter is reused across views and receives the deltas and both line arrays. The viewer's
 * component is a fixed panel whose centre showView replaces for each view, and clear empties both
 * the presenter and the panel.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.xk72.charles.gui.transaction.diff.DiffPresenter;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ProtobufDiffViewer extends ProtobufDiffViewerBase {
	private final JPanel panel;
	private final DiffPresenter diffModel = new DiffPresenter();
	
	{
		panel = new JPanel(new BorderLayout());
	}
	
	@Override
	public final boolean accepts(Transaction transaction, int directionMask) {
		Transaction diff;
		// The diff partner must pass the base check first, and then the transaction itself must
		// pass it.
		if ((diff = (Transaction)transaction.getProperty("Transaction.Diff")) != null && super.accepts(diff, directionMask)) {
			return super.accepts(transaction, directionMask);
		}
		
		return false;
	}
	
	@Override
	public final TimeComparison createView(Transaction transaction, int directionMask) {
		try {
			Transaction diff = (Transaction)transaction.getProperty("Transaction.Diff");			
			
			ProtobufDecodeResult body1 = decodeBody(transaction, directionMask);
			ProtobufDecodeResult body2 = decodeBody(diff, directionMask);
			
			if (body1 == null || body2 == null) 
				return null;
			
			String[] lines1 = formatMessages(body1.getMessages()).split("\n");
			String[] lines2 = formatMessages(body2.getMessages()).split("\n");

			// The deltas index into these two line lists, so the same arrays are handed to the
			// presenter.
			List<AbstractDelta<String>> deltas = DiffUtils.diff(Arrays.asList(lines1), Arrays.asList(lines2)).getDeltas();
			
			diffModel.setDiff(lines1, lines2, deltas);
			
			return new TimeComparison(diffModel.getComponent());
			
		} catch (Exception ex) {
			return createExceptionView(transaction, ex);
		}
	}

	@Override
	public final JComponent getComponent() {
		return panel;
	}

	@Override
	protected final void showView(Transaction transaction, TimeComparison view) {
		// Earlier content is removed first; a null view leaves the panel empty.
		panel.removeAll();
		if (view != null)
			panel.add(view.getComponent(), "Center");
	}

	@Override
	public final void clear() {
		super.clear();
		diffModel.clear();
		panel.removeAll();
	}
}
