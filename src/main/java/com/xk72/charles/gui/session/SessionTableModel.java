/*
 * Keeps a list of a session's transactions for a table, filled and pruned from the session's
 * descendant events. Each event handler routes its work through later, so the list is only changed
 * on the event thread and the matching table events fire from there. Cell values are formatted per
 * column, while the sorter from createSorter hands out the transactions themselves and compares
 * them with per-column comparators. dispose detaches the session listener; SessionFrame calls it
 * when closing.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.lib.ColumnInfoTableModel;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * One row per transaction of a session, in the order they arrived. Model events come on proxy
 * threads and are applied on the event thread.
 */
final class SessionTableModel extends AbstractTableModel implements ColumnInfoTableModel, ModelDescendantListener {

  /**
   * Indexed in parallel with FULL_NAMES and with the column numbers in getValueAt and
   * createSorter, so all of them must change together.
   */
  private static final String[] NAMES = { "Method", "Host", "Path", "Status", "Duration", "Size", "Summary" };
  private static final String[] FULL_NAMES = { "Method", "Host", "Path", "Status", "Duration (ms)", "Size (bytes)", "Summary" };

  private final Session session;
  private final List<Transaction> rows = new ArrayList<>();

  SessionTableModel(Session session) {
    this.session = session;
    session.addModelDescendantListener(this);
  }

  void dispose() {
    session.removeModelDescendantListener(this);
  }

  Transaction getTransaction(int row) {
    return rows.get(row);
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public int getColumnCount() {
    return NAMES.length;
  }

  @Override
  public String getColumnName(int column) {
    return NAMES[column];
  }

  @Override
  public String getColumnFullName(int column) {
    return FULL_NAMES[column];
  }

  @Override
  public int[] getInitialPositions() {
    return new int[] { 0, 1, 2, 3, 4, 5, 6 };
  }

  @Override
  public Class<?> getColumnClass(int column) {
    // Returning Long lets JTable pick its number renderer for the status, duration and size
    // columns.
    return column == 3 || column == 4 || column == 5 ? Long.class : String.class;
  }

  @Override
  public Object getValueAt(int row, int column) {
    Transaction t = rows.get(row);
    switch(column) {
      case 0: return t.getMethod();
      case 1: return t.getHost();
      case 2: return t.getPath();
      // A status of 0 or less and a negative duration become null, which shows as an empty cell.
      case 3: return t.getResponseStatus() > 0 ? Long.valueOf(t.getResponseStatus()) : null;
      case 4: return t.getDuration() >= 0 ? Long.valueOf(t.getDuration()) : null;
      case 5: return Long.valueOf(t.getTotalSize());
      default:
        Object summary = TransactionSummary.getSummary(t);
        return summary == null ? null : summary.toString();
    }
  }

  /**
   * A row sorter whose values are the transactions themselves, so each column is ordered by a
   * comparator over nodes, and a row filter can be a ModelNodeFilter.
   */
  DefaultRowSorter<SessionTableModel, Integer> createSorter() {
    DefaultRowSorter<SessionTableModel, Integer> sorter = new DefaultRowSorter<SessionTableModel, Integer>() {
      {
        setModelWrapper(new ModelWrapper<SessionTableModel, Integer>() {
          public SessionTableModel getModel() { return SessionTableModel.this; }
          public int getColumnCount() { return NAMES.length; }
          public int getRowCount() { return rows.size(); }
          // Every column's value is the whole transaction, so the comparators below and
          // SessionFrame's row filter work on Transaction objects; the identifier is the model
          // row.
          public Object getValueAt(int row, int column) { return rows.get(row); }
          public Integer getIdentifier(int row) { return row; }
        });
      }
    };
    Comparator<String> text = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
    sorter.setComparator(0, Comparator.comparing(Transaction::getMethod, text));
    sorter.setComparator(1, Comparator.comparing(Transaction::getHost, text));
    sorter.setComparator(2, Comparator.comparing(Transaction::getPath, text));
    // Sorts on the raw int, so rows with an empty status cell still order among themselves by
    // their value of 0 or less.
    sorter.setComparator(3, Comparator.comparingInt(Transaction::getResponseStatus));
    sorter.setComparator(4, ModelNode.DURATION_ORDER);
    sorter.setComparator(5, ModelNode.TOTAL_SIZE_ORDER);
    sorter.setComparator(6, Comparator.comparing((Transaction t) -> {
      Object s = TransactionSummary.getSummary(t);
      return s == null ? null : s.toString();
    }, text));
    return sorter;
  }

  private void later(Runnable r) {
    // Runs inline on the event thread to keep the work in order; other threads queue it with
    // invokeLater.
    if(SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  @Override
  public void modelDescendantAdded(ModelEvent event) {
    final ModelNode node = event.getNode();
    later(() -> addAll(node));
  }

  private void addAll(ModelNode node) {
    // The contains check stops a transaction from being added twice when events overlap, and
    // inSession drops a node that left the session before this queued runnable ran. Children are
    // walked whatever the node is, so adding a subtree adds every transaction inside it.
    if(node instanceof Transaction && !rows.contains(node) && inSession(node)) {
      rows.add((Transaction) node);
      fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }
    for(ModelNode child : node.getChildren()) {
      addAll(child);
    }
  }

  @Override
  public void modelDescendantRemoved(ModelEvent event) {
    later(() -> {
      // The event's node is not used; all rows are rescanned. Going backwards keeps indices valid:
      // with rows A, B, C and both A and C gone, C is deleted as (2,2) and then A as (0,0).
      for(int i = rows.size() - 1; i >= 0; i--) {
        if(!inSession(rows.get(i))) {
          rows.remove(i);
          fireTableRowsDeleted(i, i);
        }
      }
    });
  }

  @Override
  public void modelDescendantChanged(ModelEvent event) {
    final ModelNode node = event.getNode();
    later(() -> {
      // A change to a node that is not a row, such as a parent, fires nothing.
      int i = rows.indexOf(node);
      if(i >= 0) {
        fireTableRowsUpdated(i, i);
      }
    });
  }

  private boolean inSession(ModelNode node) {
    // Climbs the parents to the root; a node counts as in the session only if the session object
    // itself is the node or one of its ancestors.
    for(ModelNode n = node; n != null; n = n.getParent()) {
      if(n == session) {
        return true;
      }
    }
    return false;
  }
}
