package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Compares the two selected transactions: the first gets the second as its diff partner and is
 * shown again, so the diff viewers appear.
 */
public class CompareTransactionsAction extends AbstractAction {
	private final Supplier<SessionFrame> frame;

	public CompareTransactionsAction(Supplier<SessionFrame> frame) {
		super("Compare");
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SessionFrame f = frame.get();
		List<Transaction> selected = f == null ? null : f.getSelectedTransactions();
		// Anything other than exactly two rows, or no frame at all, only shows the message.
		if (selected == null || selected.size() != 2) {
			JOptionPane.showMessageDialog(f, "Select two transactions to compare.");
			return;
		}
		// The topmost selected row gets the lower row as its partner.
		selected.get(0).setProperty(TransactionViewer.DIFF_PROPERTY, selected.get(1));
		// This always rebuilds the tabs, even for the transaction already shown, so the viewers
		// can see the new partner.
		f.getTransactionViewPanel().setTransaction(selected.get(0));
	}
}
