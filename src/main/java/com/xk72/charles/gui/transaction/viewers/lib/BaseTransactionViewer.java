/*
 * Each viewer owns a single panel that stays in its tab while its contents are replaced on each
 * show and emptied by clear. Subclasses supply accepts and createView; the helpers below read one
 * direction of the transaction by testing only the REQUEST bit of the mask. So a mask of 3 reads
 * the request, and a mask of 2 or 0 reads the response.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A viewer for the request or response body of a transaction. The view panel asks accepts, then
 * shows getComponent in a tab titled getTitle and fills it through show (createView then showView).
 */
public abstract class BaseTransactionViewer {

    private static final Logger log = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.lib.BaseTransactionViewer");

    /** Direction masks. */
    public static final int REQUEST = 1;
    /**
     * A separate bit from REQUEST, so that masks can be combined.
     */
    public static final int RESPONSE = 2;

    /**
     * Created once. getComponent always returns this same panel, so the caller adds it to a tab
     * one time and later calls only swap its children.
     */
    private final JPanel panel = new JPanel(new BorderLayout());

    public abstract String getTitle();

    public abstract boolean accepts(Transaction transaction, int directionMask);

    /**
     * A null result leaves the panel empty after show.
     */
    public abstract TimeComparison createView(Transaction transaction, int directionMask);

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Final, so every subclass follows the same steps: build the view, then place it. Subclasses
     * change the placing by overriding showView.
     */
    public final void show(Transaction transaction, int directionMask) {
        showView(transaction, createView(transaction, directionMask));
    }

    /**
     * Puts the main component in a scroll pane, the secondary as its row header and the error above.
     */
    protected void showView(Transaction transaction, TimeComparison view) {
        // Removes the previous transaction's view first; otherwise the new components would be
        // added next to it.
        panel.removeAll();
        if (view != null) {
            JScrollPane scroll = new JScrollPane(view.getComponent());
            // As the row header, the secondary component scrolls vertically together with the main
            // one.
            if (view.getSecondaryComponent() != null)
                scroll.setRowHeaderView(view.getSecondaryComponent());
            panel.add(scroll, BorderLayout.CENTER);
            if (view.getErrorComponent() != null)
                panel.add(view.getErrorComponent(), BorderLayout.NORTH);
        }
        // Swing does not lay out or repaint a live container on its own after its children change.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * The panel becomes empty but stays usable, and the next show fills it again.
     */
    public void clear() {
        panel.removeAll();
        panel.revalidate();
        panel.repaint();
    }

    protected TimeComparison createErrorView(String message) {
        JTextArea area = new JTextArea(message);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return new TimeComparison(area);
    }

    /**
     * The cause is logged at FINE only; the user sees the class name and message, for example
     * "Failed to show body: java.io.IOException: null" when the exception has no message.
     */
    protected TimeComparison createExceptionView(Transaction transaction, Throwable e) {
        log.log(Level.FINE, "Viewer " + getTitle() + " failed", e);
        return createErrorView("Failed to show body: " + e.getClass().getName() + ": " + e.getMessage());
    }

    /**
     * A new stream over that direction's decoded body on every call.
     */
    protected InputStream getBodyStream(Transaction transaction, int directionMask) {
        // The request body is wrapped from a byte array, while the response comes from the
        // transaction's own stream. A missing body becomes an empty stream, so callers never
        // receive null.
        try {
            if ((directionMask & REQUEST) != 0) {
                byte[] body = transaction.getDecodedRequestBody();
                return new ByteArrayInputStream(body == null ? new byte[0] : body);
            }
            InputStream in = transaction.getDecodedResponseBodyStream();
            return in == null ? new ByteArrayInputStream(new byte[0]) : in;
        } catch (IOException e) {
            // Wrapped as unchecked so that createView implementations can call this without
            // declaring IOException.
            throw new UncheckedIOException(e);
        }
    }

    protected boolean hasBody(Transaction transaction, int directionMask) {
        // Uses the same REQUEST-bit test as getBodyStream, so both methods always agree on the
        // direction.
        return (directionMask & REQUEST) != 0 ? transaction.hasRequestBody() : transaction.hasResponseBody();
    }

    protected Fields getHeaders(Transaction transaction, int directionMask) {
        // Returns null when the headers are absent or hold no fields.
        return ViewerHeaderUtils.getHeaders(transaction, directionMask);
    }

}
