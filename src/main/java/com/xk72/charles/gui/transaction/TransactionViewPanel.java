package com.xk72.charles.gui.transaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.find.ModelNodeHit.Part;
import com.xk72.charles.gui.lib.TableSorter;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.lib.HeaderUtils;
import com.xk72.charles.lib.NameValueParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

/**
 * Shows one transaction: a Request and a Response tab, each with the headers, the body as text,
 * URL-encoded parameters as a table, and the viewers' tabs. Fires "selectedIndex" when the user
 * picks the Request or Response tab. While shown, it shows its transaction again when the viewer
 * mappings change.
 */
public class TransactionViewPanel extends JPanel
{
	public static final String SELECTED_INDEX_PROPERTY = "selectedIndex";
	private static final String FORM_TYPE = "application/x-www-form-urlencoded";

	private final JTabbedPane tabs = new JTabbedPane();
	private final JTabbedPane requestTabs = new JTabbedPane();
	private final JTabbedPane responseTabs = new JTabbedPane();
	private final Map<Part, JTextArea> textAreas = new EnumMap<Part, JTextArea>(Part.class);
	private final TransactionViewer requestViewers = new TransactionViewer(true), responseViewers = new TransactionViewer(false);
	private Transaction transaction;
	private int selectedIndex;
	/**
	 * Shows the current transaction again with the new mappings. If it is null, both sides just
	 * stay empty.
	 */
	private final PropertyChangeListener mappingsListener = e -> setTransaction(transaction);

	public TransactionViewPanel()
	{
		super(new BorderLayout());
		tabs.addTab("Request", requestTabs);
		tabs.addTab("Response", responseTabs);
		tabs.addChangeListener(e -> {
			// A ChangeEvent carries no old value, so the previous index is kept here to fire it.
			int old = selectedIndex;
			selectedIndex = tabs.getSelectedIndex();
			firePropertyChange(SELECTED_INDEX_PROPERTY, old, selectedIndex);
		});
		add(tabs, BorderLayout.CENTER);
	}

	public void addNotify()
	{
		super.addNotify();
		// The listener is registered only while the panel is displayable, and removeNotify drops
		// it, so a panel off screen is not held by the configuration.
		TransactionViewerContentTypeManager.getConfiguration().addPropertyChangeListener(mappingsListener);
	}

	public void removeNotify()
	{
		TransactionViewerContentTypeManager.getConfiguration().removePropertyChangeListener(mappingsListener);
		super.removeNotify();
	}

	public Transaction getTransaction()
	{
		return transaction;
	}

	public void setSelectedIndex(int index)
	{
		// Indexes outside the tabs, such as anything but 0 or 1, are ignored.
		if (index >= 0 && index < tabs.getTabCount())
			tabs.setSelectedIndex(index);
	}

	/**
	 * Rebuilds both sides for the transaction (null empties them), keeping the sub-tab the user had
	 * chosen on each side when the new one has it too.
	 */
	public void setTransaction(Transaction t)
	{
		transaction = t;
		// The chosen titles are read before removeAll, which drops the selection.
		String requestTab = selectedTitle(requestTabs), responseTab = selectedTitle(responseTabs);
		requestTabs.removeAll();
		responseTabs.removeAll();
		// Cleared so that showHit never finds a text area of the previous transaction.
		textAreas.clear();
		if (t != null)
		{
			fillSide(requestTabs, t, true);
			fillSide(responseTabs, t, false);
			selectTitle(requestTabs, requestTab);
			selectTitle(responseTabs, responseTab);
		}
		revalidate();
		repaint();
	}

	private void fillSide(JTabbedPane side, Transaction t, boolean request)
	{
		side.addTab("Headers", textTab(request ? Part.REQUEST_HEADER : Part.RESPONSE_HEADER, t));
		if (request && t.getQuery() != null)
			side.addTab("Query", nameValueTab(t.getQuery()));
		// The Body tab appears only when that side has a body. The Form tab then parses the
		// request body text as name/value pairs.
		if (request ? t.hasRequestBody() : t.hasResponseBody())
		{
			side.addTab("Body", textTab(request ? Part.REQUEST_BODY : Part.RESPONSE_BODY, t));
			if (request && FORM_TYPE.equals(HeaderUtils.getContentType(t.getRequestHeader(), true, t.getPath())))
				side.addTab("Form", nameValueTab(getText(t, Part.REQUEST_BODY)));
		}
		// Viewer tabs always come after the built-in tabs.
		addViewerTabs(side, t, request);
	}

	/**
	 * The one place where viewer tabs are added for a transaction, once per side
	 * (request is true for the Request side), after the built-in tabs: side.addTab(title, component).
	 */
	protected void addViewerTabs(JTabbedPane side, Transaction t, boolean request)
	{
		(request ? requestViewers : responseViewers).addTabs(side, t);
	}

	private Component textTab(Part part, Transaction t)
	{
		JTextArea area = new JTextArea(getText(t, part));
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		// Keeps the view at the top of the text instead of at its end.
		area.setCaretPosition(0);
		// Only the parts that got a tab are registered; showHit looks them up here.
		textAreas.put(part, area);
		return new JScrollPane(area);
	}

	private static Component nameValueTab(String text)
	{
		TableSorter sorter = new TableSorter(new URLEncodedParserTableModel(new NameValueParser(text)));
		JTable table = new JTable(sorter);
		sorter.addMouseListenerToHeaderInTable(table);
		return new JScrollPane(table);
	}

	/**
	 * The text shown for one part of a transaction, which a find searches: a header part is the
	 * first line and the fields, a body part the decoded body as text.
	 */
	public static String getText(Transaction t, Part part)
	{
		boolean request = part == Part.REQUEST_HEADER || part == Part.REQUEST_BODY;
		Fields fields = request ? t.getRequestHeader() : t.getResponseHeader();
		if (part == Part.REQUEST_HEADER || part == Part.RESPONSE_HEADER)
		{
			StringBuilder sb = new StringBuilder();
			// The request line is the method, file and protocol version separated by spaces. A
			// response line is written only once a status exists.
			if (request)
				sb.append(t.getMethod()).append(' ').append(t.getFile()).append(' ').append(t.getProtocolVersion()).append('\n');
			else if (t.getResponseStatus() > 0)
				sb.append(t.getProtocolVersion()).append(' ').append(t.getResponseStatus()).append('\n');
			// With no header fields, only the first line is returned.
			for (int i = 0; fields != null && i < fields.getFieldCount(); i++)
				sb.append(fields.getFieldName(i)).append(": ").append(fields.getFieldValue(i)).append('\n');
			return sb.toString();
		}
		try
		{
			return HeaderUtils.decodeText(fields, request ? t.getDecodedRequestBody() : t.getDecodedResponseBody());
		}
		catch (IOException e)
		{
			// A decode failure becomes text, so the find still has something to search and does
			// not throw.
			return "Body could not be decoded: " + e;
		}
	}

	/**
	 * Shows the hit's transaction, switches to the side and tab holding the match and selects it.
	 */
	public void showHit(ModelNodeHit hit)
	{
		// This must come before the text area lookup, because setTransaction replaces the text
		// areas.
		if (hit.getNode() != transaction)
			setTransaction((Transaction) hit.getNode());
		tabs.setSelectedIndex(hit.isRequest() ? 0 : 1);
		JTextArea area = textAreas.get(hit.getPart());
		// No text area exists when the part has no tab, for example a body part of a transaction
		// without a body.
		if (area == null)
			return;
		JTabbedPane side = hit.isRequest() ? requestTabs : responseTabs;
		// The area's parent is the viewport, and the viewport's parent is the scroll pane added as
		// the tab.
		side.setSelectedComponent(area.getParent().getParent());
		area.requestFocusInWindow();
		// Keeps the selection visible even if the focus request does not succeed.
		area.getCaret().setSelectionVisible(true);
		area.select(hit.getStart(), hit.getEnd());
	}

	private static String selectedTitle(JTabbedPane side)
	{
		int i = side.getSelectedIndex();
		return i < 0 ? null : side.getTitleAt(i);
	}

	private static void selectTitle(JTabbedPane side, String title)
	{
		// No saved title, or a title the new tabs lack, leaves the pane's own default selection.
		int i = title == null ? -1 : side.indexOfTab(title);
		if (i >= 0)
			side.setSelectedIndex(i);
	}
}
