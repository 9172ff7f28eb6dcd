/*
 * Runs each time the selector's type combo changes.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Shows the protobuf options only while Protocol Buffers is the chosen type.
 */
final class TypeSelectionListener implements ItemListener {

    private final ContentTypeSelector selector;

    TypeSelectionListener(ContentTypeSelector selector) {
        this.selector = selector;
    }

    public final void itemStateChanged(ItemEvent e) {
        // The options are shown only for the PROTOBUF constant; every other type, and no
        // selection, hides them.
        selector.protobufPanel.setOptionsVisible(selector.typeCombo.getSelectedItem() == TransactionViewer$ViewerContentType.PROTOBUF);
        final Window window = SwingUtilities.getWindowAncestor(selector.typeCombo);
        // Only a dialog is repacked, so it grows or shrinks to fit the options panel as it appears
        // or disappears.
        if (window instanceof JDialog) {
            window.pack();
        }
    }

}
