/*
 * Sends every kind of document change on the descriptor field (insert, remove, attribute change)
 * to ProtobufOptionsPanel.scheduleLookup. The panel, not this listener, decides whether a new
 * delayed task is needed or the pending one absorbs the edit.
 */
package com.xk72.charles.gui.transaction.viewers;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DescriptorChangeListener implements DocumentListener {

    private ProtobufOptionsPanel protobufPanel;

    DescriptorChangeListener(ProtobufOptionsPanel protobufPanel) {

        this.protobufPanel = protobufPanel;

    }

    public final void insertUpdate(DocumentEvent documentEvent) {
        protobufPanel.scheduleLookup();
    }

    public final void removeUpdate(DocumentEvent documentEvent) {
        protobufPanel.scheduleLookup();
    }

    public final void changedUpdate(DocumentEvent documentEvent) {
        protobufPanel.scheduleLookup();
    }

}
