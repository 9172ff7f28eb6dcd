/*
 * Carries one descriptor string to lookupMessageTypes; applyPendingLookup queues it with
 * SwingUtilities.invokeLater, so the lookup and its widget updates run on the event thread.
 */
package com.xk72.charles.gui.transaction.viewers;

final class LookupTask implements Runnable {

    private String descriptor;
    private ProtobufOptionsPanel panel;

    LookupTask(ProtobufOptionsPanel panel, String descriptor) {

        this.panel = panel;
        this.descriptor = descriptor;

    }

    public final void run() {

        panel.lookupMessageTypes(descriptor);

    }

}
