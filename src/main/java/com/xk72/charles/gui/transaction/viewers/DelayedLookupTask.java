/*
 * Background task that sleeps about one second and then asks the panel to run the pending
 * descriptor lookup; an interrupt cuts the wait short, but the lookup still happens.
 */
package com.xk72.charles.gui.transaction.viewers;

final class DelayedLookupTask implements Runnable {

    private ProtobufOptionsPanel panel;

    DelayedLookupTask(ProtobufOptionsPanel panel) {

        this.panel = panel;

    }

    public final void run() {

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // ignored
        }
        panel.applyPendingLookup();

    }

}
