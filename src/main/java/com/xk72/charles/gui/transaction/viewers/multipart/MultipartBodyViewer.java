/*
 * Shows a multipart transaction body as a two-column tree table of its parts. accepts requires
 * multipart headers and a present body for the chosen direction. createView parses the body stream
 * together with the Content-Type header into a MultipartBody, wraps it in MultipartTreeModel and
 * builds the JTreeTable, keeping it in the treeTable field. If parsing throws an IOException, an
 * error view is returned instead of a table.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.BaseTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerHeaderUtils;
import com.xk72.charles.lib.HeaderUtils;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;

public class MultipartBodyViewer extends BaseTransactionViewer {
	protected JTreeTable treeTable;
	
	@Override
	public final String getTitle() {
		return "Multipart";
	}
	
	@Override
	public TimeComparison createView(final Transaction transaction, final int directionMask) {
		final Fields headers = ViewerHeaderUtils.getHeaders(transaction, directionMask);
		final InputStream bodyStream = getBodyStream(transaction, directionMask);
		MultipartBody body = null;
		String contentType = HeaderUtils.getContentType(headers);
		MultipartTreeModel model;
		try {
			// Any IOException from parsing the stream or building the model ends here, so no table
			// is built and treeTable keeps whatever it held before.
			body = new MultipartBody(bodyStream, contentType);
			model = new MultipartTreeModel(body);
		} catch (IOException ioe) {
			return createErrorView("Failed to decode Multipart body");
		}
			
		treeTable = new JTreeTable(model) {
			@Override
			public void doLayout() {
				// Runs on every layout pass, before the default layout: Name is packed to its
				// content with 5 of padding and Value takes the remaining width.
				TableUtils.packColumn(this, 0, 5);
				TableUtils.fillColumn(this, 1);
				
				super.doLayout();
			}
		};
		// The MultipartBody root is hidden so each part is a top-level row; handles are shown only
		// if at least one part has detail children.
		treeTable.getTree().setRootVisible(false);
		treeTable.getTree().setShowsRootHandles(model.hasExpandableChildren());
		treeTable.addMouseListener(new TableMouseListener(1, 0));
		treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
		
		TableUtils.configureTreeTable(treeTable);
			
		return new TimeComparison(treeTable);
	}

	@Override
	public final boolean accepts(Transaction transaction, int directionMask) {
		Fields headers;
		// A null header set for this direction, or a multipart header without a body, both reject.
		if ((headers = ViewerHeaderUtils.getHeaders(transaction, directionMask)) != null) {
			if (MultipartBody.isMultipart(headers) && hasBody(transaction, directionMask))
				return true;
		}
		return false;
	}

}
