/*
 * Wraps a RowTable in a scroll pane, with Add, Edit and Remove buttons beside it. Add, Edit and a
 * double-click on a row all go through edit(), which loads a new or copied row into the settings
 * form and shows its dialog. setEditor must be called before any edit, since edit uses the editor
 * without a null check.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A table of rows with Add, Edit and Remove buttons; rows are added and edited through a settings
 * form shown as a dialog.
 */
public class TableEditorPanel<T> extends JPanel {

    private final RowTable table;
    private AbstractSettingsFormPanel<T> editor;
    private Component owner;

    public TableEditorPanel(RowTable table, TableCustomizer customizer) {
        super(new BorderLayout(6, 0));
        this.table = table;
        if (customizer != null) {
            customizer.customize(table);
        }
        add(new JScrollPane(table), BorderLayout.CENTER);

        final JPanel buttons = new JPanel(new MigLayout("ins 0, wrap 1", "[fill]"));
        final JButton add = new JButton("Add...");
        // Row -1 means "add a new row" in edit().
        add.addActionListener(e -> edit(-1));
        final JButton edit = new JButton("Edit...");
        // With no selection getSelectedRow is -1, so this opens an add dialog rather than doing
        // nothing.
        edit.addActionListener(e -> edit(table.getSelectedRow()));
        final JButton remove = new JButton("Remove");
        remove.addActionListener(e -> remove(table.getSelectedRow()));
        buttons.add(add);
        buttons.add(edit);
        buttons.add(remove);
        add(buttons, BorderLayout.EAST);

        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a double-click on an actual row edits. Clicks below the last row find no
                // row (-1) and are ignored.
                if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
                    edit(table.rowAtPoint(e.getPoint()));
                }
            }
        });
    }

    public void setEditor(AbstractSettingsFormPanel<T> editor) {
        this.editor = editor;
    }

    public void setOwner(Component owner) {
        this.owner = owner;
    }

    public RowTable getTable() {
        return table;
    }

    /**
     * Edits a copy of the row in the editor's dialog (row -1 adds a new one); OK puts the result
     * into the table.
     */
    public boolean edit(int row) {
        // Rows are view indices. Anything below -1 or past the last row returns false without
        // opening a dialog.
        if (row < -1 || row >= table.getRowCount()) {
            return false;
        }
        final RowTableModel<T> model = (RowTableModel<T>) table.getRowModel();
        // The view row is converted to a model row, so the right object is edited when the table
        // is sorted or filtered.
        final int modelRow = row < 0 ? -1 : table.convertRowIndexToModel(row);
        // A copy is edited, so a cancelled dialog leaves the stored row untouched. A new row
        // starts from newRow().
        editor.setValue(modelRow < 0 ? model.newRow() : model.copyRow(model.getRowAt(modelRow)));
        final ChangeListener listener = new SettingsRowListener(editor, modelRow, model);
        // The listener is tied to this one row and model. It is added only for the life of this
        // dialog.
        editor.addChangeListener(listener);
        try {
            return editor.showDialog();
        } finally {
            // Removed in finally, so a later edit of another row doesn't also deliver changes to
            // this one.
            editor.removeChangeListener(listener);
        }
    }

    public void remove(int row) {
        // Out-of-range rows, including -1 when nothing is selected, are ignored.
        if (row >= 0 && row < table.getRowCount()) {
            table.getRowModel().removeRow(table.convertRowIndexToModel(row));
        }
    }

}
