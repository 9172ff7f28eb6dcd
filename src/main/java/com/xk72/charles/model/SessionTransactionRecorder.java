/*
 * Concrete recorder that adds every transaction it records to the single session fixed at
 * construction.
 */
package com.xk72.charles.model;

public final class SessionTransactionRecorder extends TransactionRecorder {

    private final Session session;

    public SessionTransactionRecorder(Session session) {
        this.session = session;
    }

    @Override
    protected final Session getSession() {
        return session;
    }

}
