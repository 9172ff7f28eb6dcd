/*
 * Keeps a tree of nodes with parent links, a locked child list and two listener lists, and passes
 * events up the tree. addChild and removeChild change the list under its lock, then fire a child
 * event to this node's child listeners and a descendant event to this node and each ancestor.
 * changed reports a node's own change the same way, but starting one level up. Time and size
 * totals recurse over child snapshots, and Transaction overrides them with its own values.
 */
package com.xk72.charles.model;

import com.xk72.lib.EventDispatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node in the session tree. Child events go to the listeners of the node whose children changed;
 * descendant events go to that node and every ancestor above it.
 */
public abstract class ModelNode {

    private static final EventDispatcher CHILD_ADDED = new ModelChildAddedDispatcher();
    private static final EventDispatcher CHILD_REMOVED = new ModelChildRemovedDispatcher();
    private static final EventDispatcher CHANGED = new ModelChangedDispatcher();
    private static final EventDispatcher DESCENDANT_ADDED = new ModelDescendantAddedDispatcher();
    private static final EventDispatcher DESCENDANT_REMOVED = new ModelDescendantRemovedDispatcher();
    private static final EventDispatcher DESCENDANT_CHANGED = new ModelDescendantChangedDispatcher();

    /** Orderings for views that sort nodes; the comparator classes are package-private. */
    @SuppressWarnings("unchecked")
    public static final Comparator<ModelNode> DURATION_ORDER = new DurationComparator(), TOTAL_SIZE_ORDER = new TotalSizeComparator();

    /**
     * Volatile because the ancestor walks read it without the lock under which addChild and
     * removeChild write it.
     */
    private volatile ModelNode parent;
    private final List<ModelNode> children = new ArrayList<ModelNode>();
    /**
     * Copy-on-write lists let dispatch iterate while listeners are added or removed, even from
     * inside a callback.
     */
    private final List<ModelChildListener> childListeners = new CopyOnWriteArrayList<ModelChildListener>();
    private final List<ModelDescendantListener> descendantListeners = new CopyOnWriteArrayList<ModelDescendantListener>();

    public ModelNode getParent() {
        return parent;
    }

    /** A snapshot of the children. */
    public List<ModelNode> getChildren() {
        // Callers, and the recursive totals, iterate the copy without holding the lock.
        synchronized (children) {
            return new ArrayList<ModelNode>(children);
        }
    }

    public int getChildCount() {
        synchronized (children) {
            return children.size();
        }
    }

    protected void addChild(ModelNode child) {
        synchronized (children) {
            // Adding the same child twice lists it twice, and the parent link follows the last
            // add.
            children.add(child);
            child.parent = this;
        }
        // Listeners run after the lock is released, so other threads are not kept off the child
        // list while they run.
        fire(CHILD_ADDED, DESCENDANT_ADDED, child);
    }

    protected void removeChild(ModelNode child) {
        synchronized (children) {
            // Removing a node that is not a child changes nothing and fires no event.
            if (!children.remove(child)) {
                return;
            }
            child.parent = null;
        }
        fire(CHILD_REMOVED, DESCENDANT_REMOVED, child);
    }

    /** Detaches this node from its parent. */
    public void remove() {
        // The parent is read once, so a detach by another thread between the check and the call
        // cannot turn it null.
        ModelNode p = parent;
        if (p != null) {
            p.removeChild(this);
        }
    }

    /** Tells this node's child listeners, and its ancestors' descendant listeners, that it changed. */
    public void changed() {
        ModelEvent event = new ModelEvent(this, this);
        // The node's own child listeners hear the change, but the descendant walk starts at the
        // parent, so this node's descendant listeners do not.
        dispatch(childListeners, CHANGED, event);
        for (ModelNode n = parent; n != null; n = n.parent) {
            dispatch(n.descendantListeners, DESCENDANT_CHANGED, event);
        }
    }

    private void fire(EventDispatcher childDispatcher, EventDispatcher descendantDispatcher, ModelNode child) {
        ModelEvent event = new ModelEvent(this, child);
        dispatch(childListeners, childDispatcher, event);
        // Here the walk starts at this node, so its own descendant listeners also hear about
        // changes to its direct children.
        for (ModelNode n = this; n != null; n = n.parent) {
            dispatch(n.descendantListeners, descendantDispatcher, event);
        }
    }

    private static void dispatch(List<? extends EventListener> listeners, EventDispatcher dispatcher, ModelEvent event) {
        for (EventListener l : listeners) {
            dispatcher.dispatch(l, event);
        }
    }

    public void addModelChildListener(ModelChildListener l) {
        childListeners.add(l);
    }

    public void addModelDescendantListener(ModelDescendantListener l) {
        descendantListeners.add(l);
    }

    public void removeModelDescendantListener(ModelDescendantListener l) {
        descendantListeners.remove(l);
    }

    /** Earliest start time below this node, or null. */
    public Date getEarliestStartTime() {
        Date result = null;
        for (ModelNode n : getChildren()) {
            Date d = n.getEarliestStartTime();
            // Children without a time are skipped; if none has one, the result stays null.
            if (d != null && (result == null || d.before(result))) {
                result = d;
            }
        }
        return result;
    }

    /** Latest time recorded below this node, or null. */
    public Date getLatestTime() {
        Date result = null;
        for (ModelNode n : getChildren()) {
            Date d = n.getLatestTime();
            if (d != null && (result == null || d.after(result))) {
                result = d;
            }
        }
        return result;
    }

    /** Milliseconds from the earliest start to the latest time, or -1 if either is unknown. */
    public long getDuration() {
        Date start = getEarliestStartTime();
        Date end = getLatestTime();
        // E.g. an earliest time of 1000 ms and a latest of 3500 ms give 2500.
        return start != null && end != null ? end.getTime() - start.getTime() : -1;
    }

    public long getTotalRequestSize() {
        long total = 0;
        for (ModelNode n : getChildren()) {
            // A recursive sum; a node without children totals 0.
            total += n.getTotalRequestSize();
        }
        return total;
    }

    public long getTotalResponseSize() {
        long total = 0;
        for (ModelNode n : getChildren()) {
            total += n.getTotalResponseSize();
        }
        return total;
    }

    public long getTotalSize() {
        return getTotalRequestSize() + getTotalResponseSize();
    }

}
