/*
 * Accepts one direction of a transaction when that direction has a body and a textual MIME type.
 * It renders that body by decoding it with the direction's headers and passing the text to one
 * reused PlainTextViewer.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.transaction.viewers.lib.BaseTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.TimeComparison;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerHeaderUtils;
import com.xk72.charles.lib.HeaderUtils;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.JEditorPane;

/**
 * Shows a textual body as plain text, with line numbers when the user interface setting asks.
 */
public class TextBodyViewer extends BaseTransactionViewer {

    private final PlainTextViewer text = new PlainTextViewer();

    static final class PlainTextViewer extends AbstractTextViewer {

        @Override
        protected void configureEditor(JEditorPane editor) {
            editor.setContentType("text/plain");
        }

        @Override
        protected void configureHighlighting(JEditorPane editor) {
            // plain text has no highlighting
        }

    }

    @Override
    public String getTitle() {
        return "Text";
    }

    @Override
    public boolean accepts(Transaction transaction, int directionMask) {
        String type = ViewerHeaderUtils.getMimeType(transaction, directionMask);
        // The null check must come first, since the string tests below would fail on a transaction
        // with no MIME type.
        return type != null && hasBody(transaction, directionMask) && (type.startsWith("text/") || type.endsWith("+xml") || type.endsWith("+json")
                || type.equals("application/json") || type.equals("application/xml") || type.equals("application/javascript"));
    }

    @Override
    public TimeComparison createView(Transaction transaction, int directionMask) {
        // Try-with-resources closes the stream; the whole body is read into memory before it is
        // decoded.
        try (InputStream in = getBodyStream(transaction, directionMask)) {
            return text.showText(HeaderUtils.decodeText(getHeaders(transaction, directionMask), in.readAllBytes()));
        } catch (IOException | RuntimeException e) {
            return createExceptionView(transaction, e);
        }
    }

}
