/*
 * Tests three table helpers: MemoryJTable's header popup for showing, sorting and resetting
 * columns, TableSorter's ordering of size-like text with a footer row held last, and URL-encoded
 * name/value parsing. For MemoryJTable it also checks the column state shared between tables with
 * the same key. onEdt runs each Swing test body on the event dispatch thread and rethrows its
 * failure on the test thread. headerPopup opens a header's popup with a synthetic right-click and
 * finds it by walking every window's component tree.
 */
package com.xk72.charles.gui.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

import com.xk72.charles.lib.NameValueParser;

class TablesTest
{
	/**
	 * Like Runnable, but it may throw checked exceptions, so test bodies need no try blocks.
	 */
	interface Body
	{
		void run() throws Exception;
	}

	/**
	 * invokeAndWait blocks until the body ends, and the one-element arrays carry what it threw
	 * back out, because a lambda can only write through effectively final locals. Errors are kept
	 * apart so JUnit assertion failures, which are Errors, reach the runner unchanged.
	 */
	static void onEdt(Body body) throws Exception
	{
		Exception[] failure = new Exception[1];
		Error[] error = new Error[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				body.run();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
			catch (Error e)
			{
				error[0] = e;
			}
		});
		// The body stops at its first throw, so at most one of the two holds a value.
		if (failure[0] != null)
			throw failure[0];
		if (error[0] != null)
			throw error[0];
	}

	/** Right-clicks the header and returns the popup menu it shows. */
	static JPopupMenu headerPopup(JTableHeader header)
	{
		// Popups left visible by earlier calls are hidden first, or the search below could return
		// a stale menu.
		for (Window w : Window.getWindows())
			for (JPopupMenu old : popups(w, new ArrayList<>()))
				old.setVisible(false);
		// A button-3 press marked as a popup trigger at (5,5), which is inside the first column's
		// header cell.
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
		for (Window w : Window.getWindows())
			for (JPopupMenu p : popups(w, new ArrayList<>()))
				if (p.isVisible())
					return p;
		throw new AssertionError("no popup");
	}

	/**
	 * Walks the tree depth first, appending to found and returning it; it does not look inside a
	 * JPopupMenu.
	 */
	static List<JPopupMenu> popups(Container c, List<JPopupMenu> found)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JPopupMenu)
				found.add((JPopupMenu) child);
			else if (child instanceof Container)
				popups((Container) child, found);
		}
		return found;
	}

	/**
	 * Returns null when no item has that text, which the tests use to check that an item is left
	 * out.
	 */
	static JMenuItem item(JPopupMenu menu, String text)
	{
		for (Component c : menu.getComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		return null;
	}

	@Test
	void memoryTableKeepsColumnsSortAndWidths() throws Exception
	{
		onEdt(() -> {
			DefaultTableModel model = new DefaultTableModel(new Object[][] { { "b", "1", "x" }, { "a", "2", "y" } }, new Object[] { "A", "B", "C" });
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
			MemoryJTable table = new MemoryJTable("test", model, sorter);
			JFrame frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.setSize(400, 200);
			frame.setVisible(true);
			try
			{
				JPopupMenu menu = headerPopup(table.getTableHeader());
				// While unsorted and with every column showing, the menu offers neither Clear Sort
				// nor Reset Columns.
				assertNull(item(menu, "Clear Sort"));
				assertNull(item(menu, "Reset Columns"));
				// Each column has a check item that is ticked while the column shows; clicking B
				// hides it, leaving 2 of 3 columns.
				JCheckBoxMenuItem b = (JCheckBoxMenuItem) item(menu, "B");
				assertTrue(b.isSelected());
				b.doClick();
				assertEquals(2, table.getColumnCount());

				// Sorting ascending on column A puts the "a" row first; Clear Sort then empties
				// the keys, and model order returns with "b" first.
				sorter.toggleSortOrder(0);
				menu = headerPopup(table.getTableHeader());
				assertFalse(((JCheckBoxMenuItem) item(menu, "B")).isSelected());
				assertTrue(((JCheckBoxMenuItem) item(menu, "C")).isSelected());
				assertEquals("a", table.getValueAt(0, 0));
				item(menu, "Clear Sort").doClick();
				assertTrue(sorter.getSortKeys().isEmpty());
				assertEquals("b", table.getValueAt(0, 0));

				// a width dragged while the header is pressed is kept for the next table with the key
				table.resizingColumns = true;
				table.getColumnModel().getColumn(1).setWidth(123);
				table.resizingColumns = false;
				table.getColumnModel().getColumn(0).setWidth(99);
				// A new table under the same key starts with B hidden and the dragged width 123 on
				// view column 1, which is C. The 99 set outside a drag is not kept, so column 0
				// has the default 75.
				MemoryJTable second = new MemoryJTable("test", model, null);
				assertEquals(2, second.getColumnCount());
				assertEquals(123, second.getColumnModel().getColumn(1).getPreferredWidth());
				assertEquals(75, second.getColumnModel().getColumn(0).getPreferredWidth());
				// each table's popup ticks its own columns
				frame.add(new JScrollPane(second), BorderLayout.SOUTH);
				frame.validate();
				// Clicking B in the second table's popup shows B there only; the first table's B
				// stays unticked.
				item(headerPopup(second.getTableHeader()), "B").doClick();
				assertFalse(((JCheckBoxMenuItem) item(headerPopup(table.getTableHeader()), "B")).isSelected());

				// Reset Columns brings back all three columns at the default width of 75 and then
				// drops out of this table's menu, while the second table's menu still offers it.
				item(headerPopup(table.getTableHeader()), "Reset Columns").doClick();
				assertEquals(3, table.getColumnCount());
				assertEquals(75, table.getColumnModel().getColumn(2).getPreferredWidth());
				assertNull(item(headerPopup(table.getTableHeader()), "Reset Columns"));
				assertNotNull(item(headerPopup(second.getTableHeader()), "Reset Columns"));
			}
			finally
			{
				// Disposed in finally so that a failed assertion does not leave the frame open.
				frame.dispose();
			}
		});
	}

	/**
	 * One footer row and String cells, so the sorter compares text and must keep the last row in
	 * place.
	 */
	static class FooterModel extends DefaultTableModel implements FooterTableModel
	{
		FooterModel(Object[][] rows)
		{
			super(rows, new Object[] { "Size" });
		}

		public int getFooterRows()
		{
			return 1;
		}

		public Class<?> getColumnClass(int c)
		{
			return String.class;
		}
	}

	@Test
	void tableSorterComparesNumericPrefixesAndKeepsFooter() throws Exception
	{
		onEdt(() -> {
			TableSorter sorter = new TableSorter(new FooterModel(new Object[][] { { "10 KB" }, { "abc" }, { "9 KB" }, { "100 B" }, { "Total" } }));
			JTable table = new JTable(sorter);
			table.setSize(200, 100);
			table.getTableHeader().setSize(200, 20);
			sorter.addMouseListenerToHeaderInTable(table);
			JTableHeader h = table.getTableHeader();
			// A plain click on the single column's header sorts ascending by leading number, so 9
			// KB, 10 KB, 100 B in that order with units ignored. Text with no number, abc,
			// follows, and the footer Total stays last.
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			assertEquals(List.of("9 KB", "10 KB", "100 B", "abc", "Total"), column(table));
			// Shift-click reverses the order, still with the footer last.
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, InputEvent.SHIFT_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			assertEquals(List.of("abc", "100 B", "10 KB", "9 KB", "Total"), column(table));
		});
	}

	/**
	 * Reads column 0 in view order, so the sorter's order shows.
	 */
	static List<Object> column(JTable t)
	{
		List<Object> l = new ArrayList<>();
		for (int r = 0; r < t.getRowCount(); r++)
			l.add(t.getValueAt(r, 0));
		return l;
	}

	@Test
	void urlEncodedRowsAreDecoded()
	{
		// Two pairs; %20 in b's value decodes to a space.
		URLEncodedParserTableModel m = new URLEncodedParserTableModel(new NameValueParser("a=1&b=x%20y"));
		assertEquals(2, m.getRowCount());
		assertEquals("Name", m.getColumnName(0));
		assertEquals("b", m.getValueAt(1, 0));
		assertEquals("x y", m.getValueAt(1, 1));

		// Traced: + and %26 give "a b&c"; the empty element between && is skipped; the escape %zz
		// is kept as written; flag with no = gets an empty value; k=v=w splits at the first =;
		// %C3%A9 decodes as UTF-8 to é. That makes five entries in all.
		NameValueParser p = new NameValueParser("q=a+b%26c&&bad=%zz&flag&k=v=w&%C3%A9=");
		assertEquals(5, p.size());
		assertEquals("a b&c", p.get(0).getValue());
		assertEquals("%zz", p.get(1).getValue());
		assertEquals("flag", p.get(2).getName());
		assertEquals("", p.get(2).getValue());
		assertEquals("v=w", p.get(3).getValue());
		assertEquals("\u00e9", p.get(4).getName());
	}
}
