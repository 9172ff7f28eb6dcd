/*
 * Joins a SessionTableModel, its row sorter and a MemoryJTable to a TransactionViewPanel.
 * Selecting a row passes its transaction to the panel, each edit of the filter field rebuilds the
 * sorter's row filter, and Enter in the find field searches the visible rows. Table rows are view
 * indices, so every lookup converts to a model index before asking the model for a transaction. A
 * static property support forwards each panel's Request/Response tab change to the listeners of
 * all open frames. Closing detaches this frame from that support and from the session.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.DesktopFrame;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.transaction.TransactionViewPanel;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionTransactionRecorder;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultRowSorter;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The window of one session: its transactions in a table with a filter and a find field above,
 * and below, the selected transaction in the transaction view panel.
 */
public class SessionFrame extends DesktopFrame {

  /**
   * Carries the Request/Response tab last chosen in any session frame to all of them.
   */
  private static final PropertyChangeSupport viewIndex = new PropertyChangeSupport(SessionFrame.class);

  private final Session session;
  private final SessionTransactionRecorder recorder;
  private final SessionTableModel model;
  /**
   * Built by the model, so its entries carry whole transactions; applyFilter depends on that.
   */
  private final DefaultRowSorter<SessionTableModel, Integer> sorter;
  private final MemoryJTable table;
  final TransactionViewPanel transactionViewPanel = new TransactionViewPanel();
  private final JPanel viewHolder = new JPanel(new BorderLayout());
  private final JLabel noSelectionPanel = new JLabel("No transaction selected", SwingConstants.CENTER);
  /**
   * Null until the constructor's showView(null), then whichever of the two panels viewHolder
   * holds; showView compares against it to skip needless swaps.
   */
  private Component currentViewPanel;
  private final JTextField filterField = new JTextField(16);
  private final JTextField findField = new JTextField(16);
  /**
   * Held in a field so setClosed can remove the same instance from the static viewIndex, which
   * otherwise keeps holding it.
   */
  private final PropertyChangeListener viewIndexListener = new TransactionViewPanelListener(this);

  public SessionFrame(String title, Session session) {
    super(title);
    this.session = session;
    this.recorder = new SessionTransactionRecorder(session);
    this.model = new SessionTableModel(session);
    this.sorter = model.createSorter();
    this.table = new MemoryJTable("session", model, sorter);
    table.setPreferredScrollableViewportSize(new Dimension(600, 200));
    // Ignores events while the selection is still adjusting, as during a mouse drag, so the panel
    // is rebuilt once per settled selection rather than for each row passed over.
    table.getSelectionModel().addListSelectionListener(e -> {
      if(!e.getValueIsAdjusting()) {
        showView(getSelectedTransaction());
      }
    });
    // Re-fires the panel's tab change as "index" on the shared support; PropertyChangeSupport
    // drops the event when the old and new values are equal.
    transactionViewPanel.addPropertyChangeListener(TransactionViewPanel.SELECTED_INDEX_PROPERTY,
        e -> viewIndex.firePropertyChange("index", e.getOldValue(), e.getNewValue()));
    viewIndex.addPropertyChangeListener(viewIndexListener);

    filterField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { applyFilter(); }
      public void removeUpdate(DocumentEvent e) { applyFilter(); }
      public void changedUpdate(DocumentEvent e) { applyFilter(); }
    });
    // JTextField fires its action on Enter, so each Enter searches onward from the row the
    // previous hit selected.
    findField.addActionListener(e -> find(findField.getText()));

    JPanel fields = new JPanel();
    fields.add(new JLabel("Filter:"));
    fields.add(filterField);
    fields.add(new JLabel("Find:"));
    fields.add(findField);
    JPanel top = new JPanel(new BorderLayout());
    top.add(fields, BorderLayout.NORTH);
    top.add(new JScrollPane(table), BorderLayout.CENTER);
    viewHolder.setPreferredSize(new Dimension(600, 300));
    // Puts the no-selection label in place before the split is built; currentViewPanel is still
    // null, so the swap always happens here.
    showView(null);
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, viewHolder);
    split.setResizeWeight(0.5);
    setLayout(new BorderLayout());
    add(split, BorderLayout.CENTER);
  }

  public Session getSession() {
    return session;
  }

  public SessionTransactionRecorder getRecorder() {
    return recorder;
  }

  public MemoryJTable getTable() {
    return table;
  }

  public JTextField getFilterField() {
    return filterField;
  }

  public TransactionViewPanel getTransactionViewPanel() {
    return transactionViewPanel;
  }

  /** The panel showing now below the table: the transaction view, or the no-selection panel. */
  Component getCurrentViewPanel() {
    return currentViewPanel;
  }

  public Transaction getSelectedTransaction() {
    int row = table.getSelectedRow();
    // A row of -1 means nothing is selected. The view row is converted because sorting and
    // filtering make view order and model order differ.
    return row < 0 ? null : model.getTransaction(table.convertRowIndexToModel(row));
  }

  public List<Transaction> getSelectedTransactions() {
    List<Transaction> list = new ArrayList<>();
    for(int row : table.getSelectedRows()) {
      list.add(model.getTransaction(table.convertRowIndexToModel(row)));
    }
    return list;
  }

  @Override
  public Component getInitialFocusComponent() {
    return table;
  }

  private void showView(Transaction t) {
    Component view = t == null ? noSelectionPanel : transactionViewPanel;
    // Only a different transaction rebuilds the panel, so re-selecting the same row leaves the
    // panel as it is.
    if(t != null && t != transactionViewPanel.getTransaction()) {
      transactionViewPanel.setTransaction(t);
    }
    // The holder's children change while it may be showing, so it needs revalidate and repaint to
    // lay out and draw the new child.
    if(view != currentViewPanel) {
      viewHolder.removeAll();
      viewHolder.add(view, BorderLayout.CENTER);
      currentViewPanel = view;
      viewHolder.revalidate();
      viewHolder.repaint();
    }
  }

  /**
   * Shows the rows AuthorizationFilter accepts for the typed expression; an invalid expression
   * leaves the rows as they were.
   */
  void applyFilter() {
    String text = filterField.getText();
    // Empty text removes the filter so that all rows show.
    if(text.isEmpty()) {
      sorter.setRowFilter(null);
      return;
    }
    final AuthorizationFilter filter;
    try {
      filter = new AuthorizationFilter(text);
    } catch(PatternSyntaxException e) {
      // Keeps the previous filter while the typed text is not a valid pattern.
      return;
    }
    sorter.setRowFilter(new RowFilter<SessionTableModel, Integer>() {
      @Override
      public boolean include(Entry<? extends SessionTableModel, ? extends Integer> entry) {
        // The column index does not matter here: the sorter's wrapper returns the row's
        // transaction for every column.
        return filter.accept((Transaction) entry.getValue(0));
      }
    });
  }

  /**
   * Finds the text (ignoring case) in the transactions' headers and bodies, starting after the
   * selected row and going round; the first hit is selected and shown. Returns null if none.
   */
  public ModelNodeHit find(String text) {
    if(text.isEmpty() || table.getRowCount() == 0) {
      return null;
    }
    String needle = text.toLowerCase(Locale.ROOT);
    int count = table.getRowCount();
    // With no selection getSelectedRow is -1, so the search starts at row 0. Example: with 5 rows
    // and row 3 selected, rows are tried in the order 4, 0, 1, 2, 3, so the selected row comes
    // last.
    int start = table.getSelectedRow() + 1;
    for(int i = 0; i < count; i++) {
      int row = (start + i) % count;
      Transaction t = model.getTransaction(table.convertRowIndexToModel(row));
      // Within a row, parts are tried in Part declaration order and the first part containing the
      // needle wins; the offsets index the lower-cased text.
      for(ModelNodeHit.Part part : ModelNodeHit.Part.values()) {
        int at = TransactionViewPanel.getText(t, part).toLowerCase(Locale.ROOT).indexOf(needle);
        if(at >= 0) {
          ModelNodeHit hit = new ModelNodeHit(t, part, at, at + needle.length());
          table.setRowSelectionInterval(row, row);
          table.scrollRowToVisible(row);
          // Showing the hit is queued so that it runs after the current event's work, including
          // the selection change made just above.
          SwingUtilities.invokeLater(new ShowHitRunnable(this, hit));
          return hit;
        }
      }
    }
    return null;
  }

  /** Closing stops this frame following the session and the shared view tab. */
  @Override
  public void setClosed(boolean closed) throws PropertyVetoException {
    // The cleanup runs only once the superclass has accepted the close; a veto throws before it is
    // reached.
    super.setClosed(closed);
    if(closed) {
      model.dispose();
      viewIndex.removePropertyChangeListener(viewIndexListener);
    }
  }
}
