package com.xk72.charles.model;

import com.xk72.charles.lib.HeaderUtils;
import com.xk72.charles.lib.ProtocolPorts;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The root of a recording: Host nodes, each holding that host's transactions in arrival order.
 * It also tracks which transactions may be pages, so later requests naming one as their Referer
 * are grouped under it.
 */
public class Session extends ModelNode {

    private final Map<String, Host> hosts = new HashMap<String, Host>();

    /** Normalized URL to the latest transaction for it that may still be a page. */
    private final Map<String, Transaction> referers = new HashMap<String, Transaction>();

    /** Adds the transaction under its host's node, creating the node if needed. */
    public void addToModel(Transaction transaction) {
        String protocol = transaction.getProtocol();
        String hostName = transaction.getHost();
        int port = transaction.getPort();
        // -1 means the URL gave no port. An unknown scheme keeps -1, and its key then ends in
        // ":-1".
        if (port < 0) {
            try {
                port = ProtocolPorts.getPort(protocol);
            } catch (UnsupportedProtocolException e) {
                // keep -1
            }
        }
        // Lookup, creation and adding the transaction happen under one lock. This stops two
        // threads from making two Hosts for one key, and stops removeIfEmpty from dropping the
        // host between lookup and add.
        synchronized (hosts) {
            String key = protocol + "://" + hostName + ":" + port;
            Host host = hosts.get(key);
            if (host == null) {
                host = new Host(protocol, hostName, port);
                hosts.put(key, host);
                addChild(host);
            }
            host.addChild(transaction);
        }
    }

    /** Drops a host whose last transaction has gone. */
    void removeIfEmpty(Host host) {
        synchronized (hosts) {
            // The count is checked under the lock. The removal returns false if the host was
            // already dropped, for example by clear, and then nothing is detached.
            if (host.getChildCount() == 0 && hosts.values().remove(host)) {
                removeChild(host);
            }
        }
    }

    /** Detaches every host, and so every transaction, from this session. */
    public void clear() {
        // Referers are cleared under their own lock, which is released before the hosts lock is
        // taken.
        synchronized (referers) {
            referers.clear();
        }
        synchronized (hosts) {
            // The map is emptied first. Transactions stay children of their detached Host nodes.
            hosts.clear();
            // Iterates a snapshot, so removing children during the loop does not disturb it.
            for (ModelNode child : getChildren()) {
                removeChild(child);
            }
        }
    }

    /** Registers the transaction under its URL as a page that later requests may name as Referer. */
    public void addAsReferer(Transaction transaction) {
        synchronized (referers) {
            // A later transaction for the same URL replaces the earlier one.
            referers.put(Util.urlOf(transaction), transaction);
        }
    }

    /** The registered transaction named by this one's Referer header, or null. */
    public Transaction findReferer(Transaction transaction) {
        Fields headers = transaction.getRequestHeader();
        String referer = headers != null ? headers.getField("Referer") : null;
        if (referer == null) {
            return null;
        }
        Transaction found;
        try {
            synchronized (referers) {
                // A Referer that fails to normalize yields no referer.
                found = referers.get(Util.normalize(referer));
            }
        } catch (MalformedURLException e) {
            return null;
        }
        // A transaction is never grouped under itself.
        return found != transaction ? found : null;
    }

    /** Groups the transaction under its referer. */
    public void addToReferer(Transaction transaction, Transaction referer) {
        // Only records the grouping on the referer; the transaction stays under its host.
        referer.addContained(transaction);
    }

    /**
     * Stops tracking the transaction as a possible referer once it is known not to be a page: its
     * response is not HTML, or it finished without a response.
     */
    public void maybeRemoveFromReferer(Transaction transaction) {
        Fields response = transaction.getResponseHeader();
        boolean remove;
        if (response != null) {
            // Without a Content-Type, the type is guessed from the path extension.
            String type = HeaderUtils.getContentType(response, false, transaction.getPath());
            // Parameters are dropped first, so "text/html; charset=utf-8" still counts as HTML.
            remove = !"text/html".equals(type) && !"application/xhtml+xml".equals(type);
        } else {
            ProxyEventStatus status = transaction.getStatus();
            // With no response header, the transaction is removed only once a status is set; one
            // still in progress is kept.
            remove = status != null;
        }
        if (remove) {
            synchronized (referers) {
                // Removes the entry that maps to this transaction. Matching uses the identity
                // equality of Transaction.
                referers.values().remove(transaction);
            }
        }
    }

    @Override
    public String toString() {
        return "Session";
    }

}
