package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.transaction.viewers.lib.BaseTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.DiffProtocolBuffersTreeBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufDiffViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufDiffViewerBase;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolBuffersTreeBodyViewer;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * The body viewers of one side (request or response) of the transaction view: each viewer that
 * accepts the transaction, or that a viewer mapping picks, gets a tab titled by the viewer.
 */
public class TransactionViewer {

    public static final String DIFF_PROPERTY = "Transaction.Diff";

    private final boolean request;
    /**
     * List order is tab order. The same instances serve every transaction, so each viewer keeps
     * its own panel between calls.
     */
    private final List<BaseTransactionViewer> viewers = Arrays.asList(new ProtobufDiffViewer(), new DiffProtocolBuffersTreeBodyViewer(),
            new ProtocolBuffersTreeBodyViewer(), new MultipartBodyViewer(), new TextBodyViewer());
    private final List<BaseTransactionViewer> shown = new ArrayList<BaseTransactionViewer>();

    public TransactionViewer(boolean request) {
        this.request = request;
    }

    /**
     * Clears the viewers shown before, then adds a built tab to side for each viewer of t.
     */
    public void addTabs(JTabbedPane side, Transaction t) {
        // The viewers are reused, so panels filled for the previous transaction are emptied before
        // any new tab is added.
        for (BaseTransactionViewer viewer : shown)
            viewer.clear();
        shown.clear();
        int mask = request ? BaseTransactionViewer.REQUEST : BaseTransactionViewer.RESPONSE;
        TransactionViewerContentTypeManager$ViewerContentTypeConfig config = TransactionViewerContentTypeManager.getContentTypeConfig(t, request);
        for (BaseTransactionViewer viewer : viewers) {
            boolean mapped = false;
            if (viewer instanceof ContentTypeAware) {
                ContentTypeAware aware = (ContentTypeAware) viewer;
                // A mapping picks a content-type-aware viewer only when its type matches. A diff
                // viewer also needs a diff partner under DIFF_PROPERTY.
                mapped = config != null && config.getType() == aware.getViewerContentType()
                        && (!(viewer instanceof ProtobufDiffViewerBase) || t.getProperty(DIFF_PROPERTY) != null);
                // Null is set when not mapped, so a config from an earlier transaction is not left
                // on the viewer.
                aware.setContentTypeConfig(mapped ? config : null);
            }
            // A mapped viewer gets a tab even if accepts would refuse it.
            if (mapped || viewer.accepts(t, mask)) {
                viewer.show(t, mask);
                side.addTab(viewer.getTitle(), viewer.getComponent());
                shown.add(viewer);
            }
        }
    }

}
