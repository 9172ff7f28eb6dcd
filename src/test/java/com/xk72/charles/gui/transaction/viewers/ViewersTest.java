/*
 * Drives the real TransactionViewPanel with recorded exchanges and checks which body viewer tabs
 * each side gets and what they display, by walking the Swing component tree rather than calling
 * the viewers directly. A descriptor for two messages is built once in setUp and written to a temp
 * file; its path goes into the desc parameter of the Content-Type, and every test shares it. show
 * sets a transaction on the event thread and picks out the request and response tab panes. tab
 * finds one viewer by its title, and rows and errorText read a tree table's cells and any error
 * text out of that viewer.
 */
package com.xk72.charles.gui.transaction.viewers;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Timestamp;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.TransactionViewPanel;
import com.xk72.charles.gui.transaction.diff.CompareTransactionsAction;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.TestExchanges;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The body viewers as the transaction view panel shows them. */
class ViewersTest {

    /**
     * JUnit creates this directory once for the class because the field is static; it holds the
     * descriptor file, and the configuration file path points into it.
     */
    @TempDir
    static Path dir;
    /**
     * The Item message type, resolved against the real Timestamp descriptor; Tag is reached
     * through its tags field.
     */
    static Descriptor item;
    /**
     * Path of the written descriptor set, which withDesc quotes into the desc parameter.
     */
    static String desc;

    @BeforeAll
    static void setUp() throws Exception {
        // Set before any panel is built, so the configuration the tests change lives in a file
        // under dir.
        System.setProperty(Configuration.FILE_PROPERTY, dir.resolve("config.xml").toString());
        // as protoc writes it without --include_imports: the imported well-known type is not in the set
        FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("test.proto").setPackage("test").addDependency("google/protobuf/timestamp.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("Tag").addField(field("label", 1, Type.TYPE_STRING)))
                .addMessageType(DescriptorProto.newBuilder().setName("Item").addField(field("name", 1, Type.TYPE_STRING))
                        .addField(field("count", 2, Type.TYPE_INT32))
                        .addField(field("tags", 3, Type.TYPE_MESSAGE).setTypeName(".test.Tag").setLabel(Label.LABEL_REPEATED))
                        .addField(field("when", 4, Type.TYPE_MESSAGE).setTypeName(".google.protobuf.Timestamp")))
                .build();
        // Building the in-memory descriptor needs Timestamp's file passed as a dependency, because
        // test.proto declares that import.
        item = FileDescriptor.buildFrom(file, new FileDescriptor[] {Timestamp.getDescriptor().getFile()}).findMessageTypeByName("Item");
        Path p = dir.resolve("test.desc");
        // Only test.proto goes into the set, so a reader of this file must find timestamp.proto
        // elsewhere; the tests that expect empty error text depend on that.
        Files.write(p, FileDescriptorSet.newBuilder().addFile(file).build().toByteArray());
        desc = p.toString();
    }

    /**
     * Every field starts out optional; tags overrides the label to repeated afterwards on the same
     * builder.
     */
    static FieldDescriptorProto.Builder field(String name, int number, Type type) {
        return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type).setLabel(Label.LABEL_OPTIONAL);
    }

    /**
     * Builds an Item with the given name and count and one tag labelled red, leaving when unset,
     * so item("apple", 3) shows as name apple, count 3 and tags[0] with label red, with no row for
     * when.
     */
    static DynamicMessage item(String name, int count) {
        DynamicMessage tag = DynamicMessage.newBuilder(item.findFieldByName("tags").getMessageType())
                .setField(item.findFieldByName("tags").getMessageType().findFieldByName("label"), "red").build();
        return DynamicMessage.newBuilder(item).setField(item.findFieldByName("name"), name)
                .setField(item.findFieldByName("count"), count).addRepeatedField(item.findFieldByName("tags"), tag).build();
    }

    static String pb(String params) {
        // The protobuf content type with raw parameters appended; pb("") gives the bare type with
        // no desc.
        return "application/x-protobuf" + params;
    }

    static String withDesc(String type) {
        // For example, withDesc("test.Item") yields application/x-protobuf; desc="<path of
        // test.desc>"; messageType=test.Item.
        return pb("; desc=\"" + desc + "\"; messageType=" + type);
    }

    static Transaction response(String type, byte[] body) throws Exception {
        // A GET answered 200 whose response has the given content type and body; the request has
        // no content type or body.
        return TestExchanges.record("GET", "http://127.0.0.1/item", null, null, 200, type, body);
    }

    /** The request and response sides of a panel showing t. */
    static JTabbedPane[] show(TransactionViewPanel panel, Transaction t) throws Exception {
        // setTransaction changes Swing components, so it runs on the event thread, and
        // invokeAndWait ensures the tabs exist before they are searched.
        SwingUtilities.invokeAndWait(() -> panel.setTransaction(t));
        List<JTabbedPane> tabs = all(panel, JTabbedPane.class);
        // Relies on depth-first order: the first tabbed pane found is skipped, and the next two
        // are returned, request side at [0] and response side at [1].
        return new JTabbedPane[] {tabs.get(1), tabs.get(2)};
    }

    static JTabbedPane[] show(Transaction t) throws Exception {
        return show(new TransactionViewPanel(), t);
    }

    /**
     * Depth-first pre-order search: c itself comes before its children, and children follow
     * getComponents order, so indexes into the result are stable for a given layout.
     */
    static <T> List<T> all(Component c, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(c))
            out.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                out.addAll(all(child, type));
        return out;
    }

    static Component tab(JTabbedPane side, String title) {
        int i = side.indexOfTab(title);
        // indexOfTab returns -1 for a missing title; the failure message lists the titles that do
        // exist.
        assertTrue(i >= 0, "no tab " + title + " in " + titles(side));
        return side.getComponentAt(i);
    }

    static List<String> titles(JTabbedPane side) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < side.getTabCount(); i++)
            out.add(side.getTitleAt(i));
        return out;
    }

    /** All rows of the tree table in a tab, each opened by a double-click on it, as "name|type|value" (or "name|value"). */
    static List<String> rows(Component tab) throws Exception {
        JTreeTable table = all(tab, JTreeTable.class).get(0);
        List<String> out = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // The bound is re-read on each pass, so rows revealed by opening row r come later in
            // the same loop and are opened in turn, reaching every nesting level.
            for (int r = 0; r < table.getTree().getRowCount(); r++) {
                Rectangle cell = table.getCellRect(r, 0, true);
                // A press with click count 2, one pixel inside the node's left edge (the cell
                // origin plus the tree's row offset) and centred vertically, acts as the
                // double-click on the node.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                        cell.x + table.getTree().getRowBounds(r).x + 1, cell.y + cell.height / 2, 2, false, MouseEvent.BUTTON1));
            }
            // Cells are read only after every row is opened, so nested rows sit under their
            // parents; columns are joined with | and no leading separator.
            for (int r = 0; r < table.getRowCount(); r++) {
                StringBuilder sb = new StringBuilder();
                for (int c = 0; c < table.getColumnCount(); c++)
                    sb.append(c == 0 ? "" : "|").append(table.getValueAt(r, c));
                out.add(sb.toString());
            }
        });
        return out;
    }

    static String errorText(Component tab) {
        // Joins the text of every text area in component order; a tab with no text area gives "",
        // which the tests take as no error.
        return all(tab, JTextArea.class).stream().map(JTextComponent::getText).reduce("", String::concat);
    }

    /**
     * The response side decodes with the descriptor, so rows carry field names and types, with the
     * nested Tag opened under tags[0], and no error text appears.
     */
    @Test
    void protobufBodyShowsAsAFieldTree() throws Exception {
        JTabbedPane response = show(response(withDesc("test.Item"), item("apple", 3).toByteArray()))[1];
        Component tab = tab(response, "Protocol Buffers");
        assertEquals(List.of("name|string|apple", "count|int32|3", "tags[0]|test.Tag|", "label|string|red"), rows(tab));
        assertEquals("", errorText(tab));
    }

    @Test
    void compareActionShowsLineAndTreeDiffs() throws Exception {
        Transaction a = response(withDesc("test.Item"), item("apple", 3).toByteArray());
        Transaction b = response(withDesc("test.Item"), item("apple", 4).toByteArray());
        Session session = new Session();
        SessionFrame[] frame = new SessionFrame[1];
        // The frame must be built on the event thread; the one-element array lets the lambda pass
        // it back out.
        SwingUtilities.invokeAndWait(() -> frame[0] = new SessionFrame("s", session));
        session.addToModel(a);
        session.addToModel(b);
        // Selecting both rows gives the compare action its two transactions.
        SwingUtilities.invokeAndWait(() -> frame[0].getTable().selectAll());
        SwingUtilities.invokeAndWait(() -> new CompareTransactionsAction(() -> frame[0]).actionPerformed(null));
        // The comparison result is kept on the transaction under this property name.
        assertNotNull(a.getProperty("Transaction.Diff"));
        // Index 2 in depth-first order is the response side, as in show.
        JTabbedPane response = all(frame[0].getTransactionViewPanel(), JTabbedPane.class).get(2);

        JTable lines = all(tab(response, "Protocol Buffers Diff"), JTable.class).get(0);
        List<String> changed = new ArrayList<>();
        for (int r = 0; r < lines.getRowCount(); r++)
            if (!String.valueOf(lines.getValueAt(r, 1)).equals(String.valueOf(lines.getValueAt(r, 3))))
                changed.add(lines.getValueAt(r, 1) + " -> " + lines.getValueAt(r, 3));
        assertEquals(List.of("count: 3 -> count: 4"), changed);

        List<DiffJTreeTable> trees = all(tab(response, "Protocol Buffers Tree Diff"), DiffJTreeTable.class);
        // Two tree tables, and each must tint only count.
        assertEquals(2, trees.size());
        for (DiffJTreeTable tree : trees) {
            List<String> tinted = new ArrayList<>();
            // Only the rows the table currently shows are checked.
            for (int r = 0; r < tree.getRowCount(); r++)
                if (tree.isChanged(r))
                    tinted.add(String.valueOf(tree.getValueAt(r, 0)));
            assertEquals(List.of("count"), tinted);
        }
    }

    @Test
    void multipartBodyShowsItsParts() throws Exception {
        // Two parts separated by --XyZ with CRLF line ends, the last closed by --XyZ--; the photo
        // part's body 12345 is five bytes, which gives Size 5 bytes.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n12345\r\n--XyZ--\r\n";
        // ISO-8859-1 maps each character to one byte, so the boundary and sizes come out exact;
        // the response has no type or body.
        Transaction t = TestExchanges.record("POST", "http://127.0.0.1/up", "multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.ISO_8859_1), 200, null, null);
        // Rows have two columns: a text part shows its value, and a file part shows its filename
        // and opens to its size and content type.
        assertEquals(List.of("title|Hello", "photo|a.png", "Size|5 bytes", "Content-Type|image/png"), rows(tab(show(t)[0], "Multipart")));
    }

    @Test
    void textBodyShowsWithLineNumbersAsConfigured() throws Exception {
        Transaction t = response("text/plain; charset=utf-8", "one\ntwo\nthree".getBytes(StandardCharsets.UTF_8));
        TransactionViewPanel panel = new TransactionViewPanel();
        Component tab = tab(show(panel, t)[1], "Text");
        assertEquals("one\ntwo\nthree", all(tab, JEditorPane.class).get(0).getText());
        // With line numbers on, the scroll pane's row header holds the margin.
        assertTrue(all(tab, JScrollPane.class).get(0).getRowHeader().getView() instanceof LineNumberMargin);

        // The configuration is shared through the CharlesContext singleton, so the change must be
        // undone in finally, or later tests would see it.
        CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setShowLineNumbers(false);
        try {
            // Showing the same transaction again on the same panel rebuilds the Text tab under the
            // new setting.
            tab = tab(show(panel, t)[1], "Text");
            assertNull(all(tab, JScrollPane.class).get(0).getRowHeader());
        } finally {
            CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setShowLineNumbers(true);
        }
    }

    @Test
    void eachSideGetsTheViewersThatAcceptItAndBadBodiesShowErrors() throws Exception {
        String multipart = "--b\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\nx\r\n--b--\r\n";
        // The request is multipart and the response is protobuf, so each side should get only the
        // viewer that matches its own content type.
        Transaction t = TestExchanges.record("POST", "http://127.0.0.1/x", "multipart/form-data; boundary=b", multipart.getBytes(StandardCharsets.ISO_8859_1),
                200, withDesc("test.Item"), item("pear", 1).toByteArray());
        TransactionViewPanel panel = new TransactionViewPanel();
        JTabbedPane[] sides = show(panel, t);
        assertTrue(titles(sides[0]).contains("Multipart") && !titles(sides[0]).contains("Protocol Buffers"), titles(sides[0]).toString());
        assertTrue(titles(sides[1]).contains("Protocol Buffers") && !titles(sides[1]).contains("Multipart"), titles(sides[1]).toString());
        // The diff tabs appear only after a compare, and this panel has not seen one.
        assertFalse(titles(sides[1]).contains("Protocol Buffers Diff"));
        // Kept so the test can check that showing the next transaction empties it.
        Component shownBefore = tab(sides[1], "Protocol Buffers");

        // a truncated multipart body: its error view, and the protobuf viewer shown before is cleared
        Transaction bad = TestExchanges.record("POST", "http://127.0.0.1/x", "multipart/form-data; boundary=b", "--b\r\nbroken".getBytes(StandardCharsets.ISO_8859_1), 200, null, null);
        // The same panel is reused; bad has no response type or body.
        sides = show(panel, bad);
        assertEquals("Failed to decode Multipart body", errorText(tab(sides[0], "Multipart")));
        // The protobuf viewer shown earlier is left with no children rather than still showing the
        // pear message.
        assertEquals(0, ((Container) shownBefore).getComponentCount());
    }

    @Test
    void protobufDecodingFaults() throws Exception {
        // no desc: the heuristic decode, by field number, plus the error
        Component tab = tab(show(response(pb(""), item("apple", 3).toByteArray()))[1], "Protocol Buffers");
        // Without desc the viewer still decodes the body and reports the problem as text.
        assertEquals("No 'desc' parameter specified in Content-Type header", errorText(tab));
        // Field numbers and wire types stand in for names: the string arrives as bytes, count as a
        // varint, and field 3 is parsed as a nested message holding field 1.
        assertEquals(List.of("1|bytes|apple", "2|varint|3", "3|message|", "1|bytes|red"), rows(tab));

        // a message type the descriptor lacks
        tab = tab(show(response(withDesc("test.Nope"), item("apple", 3).toByteArray()))[1], "Protocol Buffers");
        // The descriptor loads but has no type named test.Nope.
        assertEquals("Message type specified in Content-Type header (test.Nope) was not found in specified descriptor file.", errorText(tab));

        // a descriptor that cannot be read
        tab = tab(show(response(pb("; desc=\"" + dir.resolve("missing.desc") + "\"; messageType=test.Item"), item("apple", 3).toByteArray()))[1], "Protocol Buffers");
        // Only the prefix is fixed, since the rest of the message names the missing file.
        assertTrue(errorText(tab).startsWith("IOException retrieving Protocol Buffers descriptor file: java.io.FileNotFoundException"), errorText(tab));

        // delimited, and desc as a URL: one node per message
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeDelimitedTo writes each message's length as a varint before it, so the two messages
        // sit back to back in one body.
        item("apple", 3).writeDelimitedTo(out);
        item("pear", 5).writeDelimitedTo(out);
        // toUri gives a file: URI, so desc is given as a URL here instead of a plain path;
        // delimited=true asks for the body to be split into messages.
        String url = pb("; desc=\"" + dir.resolve("test.desc").toUri() + "\"; messageType=test.Item; delimited=true");
        tab = tab(show(response(url, out.toByteArray()))[1], "Protocol Buffers");
        List<String> rows = rows(tab);
        // Each message becomes a [n] node typed test.Item; only the first two rows are fixed in
        // position, and the rest are checked as a set.
        assertEquals(List.of("[0]|test.Item|", "name|string|apple"), rows.subList(0, 2));
        assertTrue(rows.containsAll(List.of("[1]|test.Item|", "name|string|pear", "count|int32|5")), rows.toString());
        assertEquals("", errorText(tab));
    }
}
