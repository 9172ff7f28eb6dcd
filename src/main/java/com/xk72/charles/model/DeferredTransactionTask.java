/*
 * Timer task that hands one proxy event to its recorder's recordTransaction when it fires;
 * TransactionRecorder schedules it so that a CONNECT is recorded after a delay.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ProxyEvent;

import java.util.TimerTask;

final class DeferredTransactionTask extends TimerTask {
    private ProxyEvent proxyEvent;
    private TransactionRecorder recorder;

    DeferredTransactionTask(TransactionRecorder recorder, ProxyEvent proxyEvent) {
        this.recorder = recorder;
        this.proxyEvent = proxyEvent;
    }

    @Override
    public final void run() {
        // This does nothing if a transaction or the cancel marker is already attached to the event
        // by the time the timer fires.
        recorder.recordTransaction(proxyEvent);
    }
}
