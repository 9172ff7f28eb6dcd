/*
 * Turns proxy lifecycle callbacks into Transaction objects held in the subclass's session. Each
 * Transaction is stored as an attribute on its ProxyEvent, so every later callback for that event
 * fetches it through getTransaction and forwards to TransactionEvents; callbacks that arrive
 * before a transaction exists are ignored. recordTransaction creates transactions when the URL
 * arrives, for test events, on exceptions, and 2.5 seconds after a CONNECT through
 * DeferredTransactionTask; getTransaction also creates one for a tunnel that outlived its session.
 * cancelTransaction puts a marker in the attribute, so the event is never recorded again, and
 * removes any transaction that was already added.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.util.TaskScheduler;

import java.util.TimerTask;

/**
 * Typically, there is one TransactionRecorder per Session.
 *
 */
public abstract class TransactionRecorder implements ProxyListener {

    /**
     * Key under which the Transaction, or the cancel marker, is stored on each ProxyEvent; every
     * method here reads or writes it.
     */
    private static final String TRANSACTION_ATTRIBUTE = "com.xk72.charles.model.Transaction";

    /**
     * Sentinel stored in place of a Transaction after cancellation. It is compared by identity, so
     * it can never be mistaken for a real Transaction.
     */
    private static final Object CANCELLED_MARKER = new Object();

    /**
     * Returns the event's Transaction, or null if none has been recorded yet or the event was
     * cancelled. For a tunnel whose transaction belongs to another session or to no session, it
     * starts a fresh Transaction in this session, stores it on the event and adds a note that
     * earlier body content was not captured.
     */
    private Transaction getTransaction(ProxyEvent proxyEvent) {
        Object transactionAttribute = proxyEvent.getAttribute(TRANSACTION_ATTRIBUTE);
        if (transactionAttribute == CANCELLED_MARKER) {
            return null;
        }

        // Within this class the attribute holds only null, the marker or a Transaction, so after
        // the marker check this cast holds.
        Transaction transaction = (Transaction) transactionAttribute;
        if (transaction != null && proxyEvent.isTunnel()) {
            // if the transaction is attached to a different session, then this is a pre-existing tunnel
            Session thisSession = getSession();
            Session transactionSession = findSession(transaction);
            // A long-lived tunnel reaches this point when its transaction was created under a
            // session other than the one this recorder now serves.
            if (thisSession != transactionSession) {
                // create a new transaction in the session

                transaction = new Transaction(proxyEvent.getInterruptableChannel());
                // Later callbacks on this event read the new transaction from the attribute
                // instead of the stale one.
                proxyEvent.setAttribute(TRANSACTION_ATTRIBUTE, transaction);

                String note;
                // A null session means the old transaction's parent chain no longer reaches any
                // Session, which is the cleared-session case; otherwise the transaction sits in
                // another session.
                if (transactionSession == null) {
                    note = "Transaction began prior to session being cleared, body content transmitted before the session clear has not been captured";
                } else {
                    note = "Transaction began in another session, body content transmitted prior to this session starting has not been captured";
                }
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", note);

                // The started event fires before the transaction is added to the model, the same
                // order recordTransaction uses.
                TransactionEvents.started(transaction, proxyEvent);
                thisSession.addToModel(transaction);
            }
        }
        return transaction;
    }

    /**
     * Walks parent links upward from the transaction and returns the first Session ancestor. It
     * returns null if the chain ends without one, including at once for a transaction with no
     * parent.
     */
    private static Session findSession(Transaction transaction) {
        ModelNode root = transaction.getParent();
        while (root != null) {
            if (root instanceof Session) {
                return (Session) root;
            }
            root = root.getParent();
        }
        return null;
    }

    /**
     * Delay after which a CONNECT that no other callback has recorded is added to the session
     * anyway, so that it shows up.
     */
    private static final long CONNECT_TIMEOUT_MS = 2500L;

    /**
     * Session that new transactions join and that the referer bookkeeping uses; it is fetched on
     * each callback, not cached here.
     */
    protected abstract Session getSession();

    /**
     * Creates and registers a Transaction only if the event has no attribute yet. An existing
     * Transaction or the cancel marker makes this a no-op, so calls from URL receipt, the CONNECT
     * timer and exceptions together create at most one. Locking on the event makes the check and
     * set atomic against cancelTransaction and the timer thread.
     */
    final void recordTransaction(ProxyEvent proxyEvent) {
        synchronized (proxyEvent) {
            if (proxyEvent.getAttribute(TRANSACTION_ATTRIBUTE) == null) {
                Transaction transaction = new Transaction(proxyEvent.getInterruptableChannel());
                proxyEvent.setAttribute(TRANSACTION_ATTRIBUTE, transaction);
                TransactionEvents.started(transaction, proxyEvent);
                getSession().addToModel(transaction);
            }
        }

    }

    @Override
    public void transactionConnect(ProxyEvent proxyEvent) {
        // nothing to do here
    }

    @Override
    public void receivedRequestAddress(ProxyEvent proxyEvent) {
        // Test events from the SSL handler are recorded at once. Other non-CONNECT requests are
        // not recorded here; receivedRequestURL records them.
        if (proxyEvent.getAttribute("SSLHttpProxyHandler.TEST_EVENT") != null) {

            recordTransaction(proxyEvent);

        } else if ("CONNECT".equals(proxyEvent.getMethod())) {

            // if after 2.5s the CONNECT has not been recorded, we'll add it to the session so it can be seen

            TimerTask timerTask = new DeferredTransactionTask(this, proxyEvent);

            // After the delay the task calls recordTransaction, which does nothing if the URL
            // callback or a cancel has set the attribute by then.
            TaskScheduler.schedule(timerTask, CONNECT_TIMEOUT_MS);
        }
    }

    @Override
    public void receivedRequestURL(ProxyEvent proxyEvent) {
        // The usual point where a transaction is created for ordinary requests; every later
        // callback depends on it through getTransaction.
        recordTransaction(proxyEvent);
    }

    @Override
    public void receivedRequestHeader(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.requestHeaderReceived(transaction, proxyEvent);
            // After the request headers arrive, the transaction is offered to the session's
            // referer tracking.
            getSession().addAsReferer(transaction);
        }
    }

    @Override
    public void resolvingRemote(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.resolvingRemote(transaction, proxyEvent);
        }
    }

    @Override
    public void connectingToRemote(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.connectingToRemote(transaction, proxyEvent);
        }
    }

    @Override
    public void connectedToRemote(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.connectedToRemote(transaction, proxyEvent);
        }
    }

    @Override
    public void receivingRequestBody(ProxyEvent proxyEvent, byte[] bytes, int length) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.requestBodyReceived(transaction, proxyEvent, bytes, length);
        }
    }

    @Override
    public void receivedRequest(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.requestReceived(transaction, proxyEvent);

            // Once the whole request is in, the session looks for a referer transaction and, if it
            // finds one, links this transaction to it.
            Transaction referer = getSession().findReferer(transaction);
            if (referer != null) {
                getSession().addToReferer(transaction, referer);
            }
        }
    }

    @Override
    public void receivedResponseHeader(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            // Referer bookkeeping is released before the response events fire. transactionComplete
            // calls this again, so a transaction that ends without a response header still reaches
            // it.
            getSession().maybeRemoveFromReferer(transaction);

            TransactionEvents.responseHeaderReceived(transaction, proxyEvent);
        }
    }

    @Override
    public void receivingResponseBody(ProxyEvent proxyEvent, byte[] bytes, int length) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.responseBodyReceived(transaction, proxyEvent, bytes, length);
        }
    }

    @Override
    public void receivedResponse(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {
            TransactionEvents.responseReceived(transaction, proxyEvent);
        }
    }

    @Override
    public void webSocketEstablished(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {
            TransactionEvents.webSocketEstablished(transaction, proxyEvent);
        }
    }

    @Override
    public void receivingRequestWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {
            TransactionEvents.requestWebSocketMessageReceived(transaction, webSocketMessage);
        }
    }

    @Override
    public void receivingResponseWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {
            TransactionEvents.responseWebSocketMessageReceived(transaction, webSocketMessage);
        }
    }

    @Override
    public void requestWebSocketMessageParsingAborted(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {
            TransactionEvents.requestWebSocketParsingAborted(transaction, proxyEvent);
        }
    }

    @Override
    public void responseWebSocketMessageParsingAborted(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {
            TransactionEvents.responseWebSocketParsingAborted(transaction, proxyEvent);
        }
    }

    @Override
    public void transactionComplete(ProxyEvent proxyEvent) {
        Transaction transaction = getTransaction(proxyEvent);
        if (transaction != null) {

            TransactionEvents.transactionCompleted(transaction, proxyEvent);

            getSession().maybeRemoveFromReferer(transaction);
        }
    }

    @Override
    public void transactionException(ProxyEvent proxyEvent) {

        // A failed or blocked exchange may never have reached receivedRequestURL, so it is
        // recorded first and then completed. The recording is a no-op if the event is already
        // recorded or cancelled.
        recordTransaction(proxyEvent);

        transactionComplete(proxyEvent);
    }

    @Override
    public void transactionBlocked(ProxyEvent proxyEvent) {
        // Blocked transactions take the same record-then-complete path as exceptions.
        transactionException(proxyEvent);
    }

    @Override
    public void cancelTransaction(ProxyEvent proxyEvent) {
        // Locks the event as recordTransaction does, so a pending CONNECT timer cannot record the
        // event between this check and the marker being set.
        synchronized (proxyEvent) {
            Object attr = proxyEvent.getAttribute(TRANSACTION_ATTRIBUTE);
            // An event with no transaction yet gets the marker; recordTransaction treats the
            // marker as already present, and getTransaction maps it to null.
            if (attr == null) {
                // not recorded yet; mark as cancelled so it never will be
                proxyEvent.setAttribute(TRANSACTION_ATTRIBUTE, CANCELLED_MARKER);
            } else if (attr != CANCELLED_MARKER) {
                Transaction transaction = (Transaction) attr;
                // The marker is set before removal so that later callbacks ignore the event; a
                // second cancel finds the marker and does nothing.
                proxyEvent.setAttribute(TRANSACTION_ATTRIBUTE, CANCELLED_MARKER);
                transaction.remove();
            }
        }
    }

}
