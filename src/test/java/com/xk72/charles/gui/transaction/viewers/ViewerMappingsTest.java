/*
 * Tests viewer mappings, which choose the JSON or Protocol Buffers viewer for the request or
 * response side by location, whatever the Content-Type. The full application is started once, with
 * its configuration file in a temporary folder, to drive the settings dialog, the mapping form and
 * the session table through Swing. Other tests check SettingsPanel export and import, the delayed
 * descriptor lookup in the Protocol Buffers options panel, and the order in which
 * getContentTypeConfig picks a mapping. Before each test the shared configuration is switched off
 * and emptied, and the names of its property changes are recorded in events. Dialogs are found by
 * polling the window list from the test thread.
 */
package com.xk72.charles.gui.transaction.viewers;

import static com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType.JSON;
import static com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType.PROTOBUF;
import static com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.DescriptorProtos.*;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.Main;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.RowTable;
import com.xk72.charles.gui.lib.TableEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionEvents;
import com.xk72.net.Location;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.*;
import java.nio.file.*;
import java.util.*;

import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ViewerMappingsTest {

    /**
     * Static and so shared by every test: it holds config.xml, the exports and the descriptor
     * file.
     */
    @TempDir
    static Path dir;

    /**
     * Started on first use by frame and stopped once after all tests.
     */
    static Main main;

    /**
     * The live mapping configuration, fetched and emptied again before each test.
     */
    private TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration cfg;
    /**
     * Names of property changes fired on cfg; JUnit makes a new instance for each test, so the
     * list starts empty.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeAll
    static void useTempConfig() {
        // Set before anything loads the configuration, so the application and Configuration.load
        // read and write the file in the temporary folder.
        System.setProperty(Configuration.FILE_PROPERTY, dir.resolve("config.xml").toString());
    }

    @AfterAll
    static void stop() throws Exception {
        if (main != null) {
            main.stop();
        }
    }

    static JFrame frame() throws Exception {
        // The application starts only once, with proxy port 0, and later tests reuse its frame.
        if (main == null) {
            CharlesContext.getInstance().getConfiguration().getProxyConfiguration().setPort(0);
            main = new Main();
            main.start();
        }
        return main.getFrame();
    }

    @BeforeEach
    void reset() {
        // The tool is turned off and the mappings are replaced with an empty mutable list, so
        // tests can add to getMappings directly.
        cfg = getConfiguration();
        cfg.setToolEnabled(false);
        cfg.setMappings(new ArrayList<>());
        cfg.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
    }

    /**
     * Collects c and all of its descendants that are instances of type, depth first.
     */
    static <T> List<T> all(Component c, Class<T> type) {
        final List<T> out = new ArrayList<>();
        if (type.isInstance(c)) {
            out.add(type.cast(c));
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            out.addAll(all(child, type));
        }
        return out;
    }

    /**
     * Returns the first button with exactly this text; throws NoSuchElementException if there is
     * none.
     */
    static AbstractButton button(Component c, String text) {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Runs r on the event dispatch thread and waits, so every event queued before it has run as
     * well.
     */
    static void now(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Polls the open windows up to 200 times, 50 ms apart, which is about ten seconds, for a
     * showing dialog with this exact title.
     */
    static JDialog await(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Posts the click so the test thread is not held while it runs, waits up to 5 seconds for the
     * dialog to close, then flushes the event queue so what the button did is visible.
     */
    static void press(JDialog d, String text) throws Exception {
        SwingUtilities.invokeLater(() -> button(d, text).doClick());
        for (int i = 0; i < 200 && d.isShowing(); i++) {
            Thread.sleep(25);
        }
        now(() -> { });
    }

    /**
     * Fills the Edit Viewer Mapping form for one side and presses OK; a null location or
     * descriptor leaves that field as it is.
     */
    static void fillForm(String location, boolean request, TransactionViewer$ViewerContentType type, String descriptor) throws Exception {
        final JDialog f = await("Edit Viewer Mapping");
        now(() -> {
            // Text field 0 is the location; the request descriptor is field 1 and the response
            // descriptor is field 2.
            final List<JTextField> fields = all(f, JTextField.class);
            if (location != null) {
                fields.get(0).setText(location);
            }
            // The type boxes are the combo boxes with exactly 10 items, request first and response
            // second, and skip picks the side.
            all(f, JComboBox.class).stream().filter(c -> c.getItemCount() == 10).skip(request ? 0 : 1).findFirst().orElseThrow().setSelectedItem(type);
            if (descriptor != null) {
                fields.get(request ? 1 : 2).setText(descriptor);
                // The Delimited List box for the chosen side is clicked, which toggles it.
                all(f, AbstractButton.class).stream().filter(b -> "Delimited List".equals(b.getText())).skip(request ? 0 : 1).findFirst().orElseThrow().doClick();
            }
        });
        press(f, "OK");
    }

    /**
     * A transaction holding only a started event with the given protocol, host, port and file; the
     * tests pass -1 where the URL has no port.
     */
    static Transaction transaction(String protocol, String host, int port, String file) {
        final ProxyEvent pe = new ProxyEvent(null, null);
        pe.setProtocol(protocol);
        pe.setHost(host);
        pe.setPort(port);
        pe.setFile(file);
        final Transaction t = new Transaction(null);
        TransactionEvents.started(t, pe);
        return t;
    }

    static TransactionViewerContentTypeManager$ViewerContentTypeConfig config(TransactionViewer$ViewerContentType type, String descriptor) {
        // A null type means no config for that side; a config with no descriptor is marked
        // delimited, and every config names test.Item as its message type.
        return type == null ? null : new TransactionViewerContentTypeManager$ViewerContentTypeConfig(type, descriptor, "test.Item", descriptor == null);
    }

    static TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping(String host, String path, TransactionViewer$ViewerContentType req, TransactionViewer$ViewerContentType resp) {
        // The location comes from host and path only, with null protocol and port, and neither
        // side has a descriptor.
        return new TransactionViewerContentTypeManager$ViewerContentTypeMapping(new Location(null, host, null, path), config(req, null), config(resp, null));
    }

    static RowTable table(Component c) {
        return all(c, RowTable.class).get(0);
    }

    @Test
    void settingsPanelEditsMappingsAndOkSavesThem() throws Exception {
        final JFrame frame = frame();
        SwingUtilities.invokeLater(() -> button(frame, "Viewer Mappings...").doClick());
        final JDialog d = await("Viewer Mappings");
        // The settings dialog's note says mappings apply whatever the Content-Type says.
        assertTrue(all(d, JLabel.class).stream().anyMatch(l -> l.getText().contains("whatever their Content-Type says")));
        final RowTable table = table(d);
        assertEquals(4, table.getColumnCount());

        SwingUtilities.invokeLater(() -> button(d, "Add...").doClick());
        fillForm("*.example.com/api/*", false, PROTOBUF, "/tmp/none.desc");
        // Column 1 shows the location and column 3 the response viewer's name.
        assertEquals(List.of("*.example.com/api/*", "Protocol Buffers"), List.of(table.getValueAt(0, 1), table.getValueAt(0, 3)));
        now(() -> table.setRowSelectionInterval(0, 0));
        SwingUtilities.invokeLater(() -> button(d, "Edit...").doClick());
        // Editing row 0 replaces its location and sets the request side to JSON, while the
        // response side stays Protocol Buffers.
        fillForm("*.example.com/v2/*", true, JSON, null);
        SwingUtilities.invokeLater(() -> button(d, "Add...").doClick());
        fillForm("other.test", false, JSON, null);
        assertEquals(2, table.getRowCount());
        // Drops the second row, unticks row 0's enable cell in column 0 and ticks the tool's
        // enable box.
        now(() -> {
            table.setRowSelectionInterval(1, 1);
            button(d, "Remove").doClick();
            table.setValueAt(false, 0, 0);
            button(d, "Enable Viewer Mappings").doClick();
        });
        assertEquals(1, table.getRowCount());
        // Edits stay in the dialog until OK.
        assertTrue(cfg.getMappings().isEmpty(), "nothing applied before OK");
        press(d, "OK");

        assertTrue(cfg.isToolEnabled());
        // OK fires a single configuration change.
        assertEquals(List.of("configuration"), events);
        // Loading the file again shows that the change was saved.
        final var saved = Configuration.load().getViewerMappingConfiguration();
        assertTrue(saved.isToolEnabled() && saved.getMappings().size() == 1);
        final var m = saved.getMappings().get(0);
        final var resp = m.getResponseType();
        // Expected: the row is disabled, with the edited location, a JSON request, and a Protocol
        // Buffers response carrying the first form's descriptor and the delimited tick.
        assertEquals(List.of(false, "*.example.com/v2/*", JSON, PROTOBUF, "/tmp/none.desc", true), List.of(m.isEnabled(), m.getLocation().toString(),
                m.getRequestType().getType(), resp.getType(), resp.getProtobufDescriptor(), resp.isProtobufDelimited()));
    }

    @Test
    void exportThenImportCopiesRowsIntoTheTable() throws Exception {
        // One mapping with only a response side, and one with host, path and only a request side.
        cfg.getMappings().addAll(List.of(mapping("a.test", null, null, PROTOBUF), mapping("*.b.test", "/x/*", JSON, null)));
        final File file = dir.resolve("export.xml").toFile();
        final var target = new ArrayList<TransactionViewerContentTypeManager$SettingsPanel>();
        now(() -> {
            try {
                final var source = new TransactionViewerContentTypeManager$SettingsPanel();
                source.load();
                source.exportTo(file);
                target.add(new TransactionViewerContentTypeManager$SettingsPanel());
                // Import adds the exported rows to a fresh panel's table, which the test reads
                // instead of cfg.
                target.get(0).importFrom(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertTrue(Files.readString(file.toPath()).contains("<viewerMapping>"));
        final List<?> rows = table(target.get(0)).getRowModel().getRows();
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            final var m = (TransactionViewerContentTypeManager$ViewerContentTypeMapping) rows.get(i);
            assertEquals(cfg.getMappings().get(i).getLocation(), m.getLocation());
            // Rows are new objects with equal locations; the first keeps its response message type
            // test.Item, and the second has no response side.
            assertNotSame(cfg.getMappings().get(i), m);
            assertEquals(i == 0 ? "test.Item" : null, m.getResponseType() == null ? null : m.getResponseType().getProtobufMessageType());
        }
    }

    @Test
    void mappingForOneTransactionIsAppendedEnabledAndSaved() throws Exception {
        final Transaction t = transaction("https", "api.example.com", 8443, "/v1/items?id=3");
        final JFrame frame = frame();
        // The transaction is added to the current session, then the test waits up to ten seconds
        // for the session table to show it.
        final JTable rows = main.getCurrentSessionFrame().getTable();
        main.getCurrentSessionFrame().getSession().addToModel(t);
        for (int i = 0; i < 500 && rows.getRowCount() == 0; i++, Thread.sleep(20)) {
        }
        now(() -> rows.setRowSelectionInterval(0, 0));
        // With the row selected, the Viewer Mapping action opens the form filled from the
        // transaction's URL, with the query dropped.
        SwingUtilities.invokeLater(() -> button(frame, "Viewer Mapping...").doClick());
        assertEquals("https://api.example.com:8443/v1/items", all(await("Edit Viewer Mapping"), JTextField.class).get(0).getText());
        // The location is left as filled and the response side is set to Protocol Buffers.
        fillForm(null, false, PROTOBUF, null);

        // Saving from this form enables the tool, appends an enabled mapping, writes the file and
        // updates the open view.
        assertTrue(cfg.isToolEnabled());
        assertEquals(List.of("configuration"), events);
        assertEquals(1, cfg.getMappings().size());
        assertTrue(cfg.getMappings().get(0).isEnabled());
        assertEquals(PROTOBUF, getContentTypeConfig(t, false).getType());
        // The third tabbed pane in the view panel holds the response viewers.
        assertTrue(all(main.getCurrentSessionFrame().getTransactionViewPanel(), JTabbedPane.class).get(2).indexOfTab("Protocol Buffers") >= 0, "the open view follows");
        assertEquals(1, Configuration.load().getViewerMappingConfiguration().getMappings().size());
    }

    /**
     * Writes a descriptor set for t.proto in package test with messages Order and Item, where Item
     * has int32 field id with number 1, and returns the file's path.
     */
    static String descriptorSet() throws IOException {
        final var id = FieldDescriptorProto.newBuilder().setName("id").setNumber(1).setType(FieldDescriptorProto.Type.TYPE_INT32);
        final Path f = dir.resolve("t.desc");
        Files.write(f, FileDescriptorSet.newBuilder().addFile(FileDescriptorProto.newBuilder().setName("t.proto").setPackage("test")
                .addMessageType(DescriptorProto.newBuilder().setName("Order")).addMessageType(DescriptorProto.newBuilder().setName("Item").addField(id)))
                .build().toByteArray());
        return f.toString();
    }

    static void awaitMark(JLabel mark, String description) throws Exception {
        // Polls the status label's icon description up to 100 times, 50 ms apart, then asserts on
        // the event dispatch thread so that a miss reports the actual value.
        for (int i = 0; i < 100 && !description.equals(((ImageIcon) mark.getIcon()).getDescription()); i++) {
            Thread.sleep(50);
        }
        now(() -> assertEquals(description, ((ImageIcon) mark.getIcon()).getDescription()));
    }

    @Test
    void protobufOptionsLookUpTheDescriptorAfterThePause() throws Exception {
        final JPanel panel = new JPanel();
        new ProtobufOptionsPanel().addToPanel(panel);
        final JTextField field = all(panel, JTextField.class).get(0);
        final JComboBox<?> types = all(panel, JComboBox.class).get(0);
        final JLabel mark = all(panel, JLabel.class).stream().filter(l -> l.getIcon() != null).findFirst().orElseThrow();
        final String path = descriptorSet();

        final long start = System.currentTimeMillis();
        now(() -> field.setText(path));
        awaitMark(mark, "tree/valid");
        // The valid mark must not appear until at least 900 ms after the text change, which shows
        // that the lookup waits for a pause.
        assertTrue(System.currentTimeMillis() - start >= 900, "looked up only after the pause");
        // Item is listed before Order even though Order is declared first.
        assertEquals(List.of("test.Item", "test.Order"), List.of(types.getItemAt(0), types.getItemAt(1)));

        // A missing file turns the mark invalid but leaves the earlier message types in the box.
        now(() -> field.setText(dir.resolve("missing.desc").toString()));
        awaitMark(mark, "tree/invalid");
        assertEquals(2, types.getItemCount());
    }

    @Test
    void enabledProtobufMappingPicksTheProtobufViewerWhateverTheContentType() throws Exception {
        final Transaction t = transaction("http", "api.example.com", -1, "/api/item");
        final ProxyEvent pe = new ProxyEvent(null, null);
        pe.setResponseHeader(new Fields());
        pe.getResponseHeader().setField("Content-Type", "application/octet-stream");
        // The test later expects these bytes to show as field id with value 150 under message
        // test.Item.
        final byte[] body = {0x08, (byte) 0x96, 0x01};
        TransactionEvents.responseHeaderReceived(t, pe);
        TransactionEvents.responseBodyReceived(t, pe, body, body.length);
        TransactionEvents.responseReceived(t, pe);
        cfg.getMappings().add(new TransactionViewerContentTypeManager$ViewerContentTypeMapping(new Location(null, "*.example.com", null, "/api/*"), null,
                new TransactionViewerContentTypeManager$ViewerContentTypeConfig(PROTOBUF, descriptorSet(), "test.Item", false)));
        cfg.setToolEnabled(true);

        final TransactionViewPanel panel = new TransactionViewPanel();
        final JTabbedPane response = all(panel, JTabbedPane.class).get(2);
        now(() -> panel.setTransaction(t));
        final int tab = response.indexOfTab("Protocol Buffers");
        assertTrue(tab >= 0);
        final List<String> cells = new ArrayList<>();
        // Gathers every cell of every table in the Protocol Buffers tab as text.
        for (JTable table : all(response.getComponentAt(tab), JTable.class)) {
            for (int i = 0; i < table.getRowCount() * table.getColumnCount(); i++) {
                cells.add(String.valueOf(table.getValueAt(i / table.getColumnCount(), i % table.getColumnCount())));
            }
        }
        assertTrue(cells.stream().anyMatch(c -> c.contains("id")) && cells.contains("150"), cells.toString());

        // With the tool off, the same transaction gets no Protocol Buffers tab.
        cfg.setToolEnabled(false);
        now(() -> panel.setTransaction(t));
        assertEquals(-1, response.indexOfTab("Protocol Buffers"));
    }

    @Test
    void lookupTakesTheFirstEnabledMatchingMappingForThatSide() {
        final Transaction plain = transaction("http", "www.example.com", -1, "/api/list?x=1");
        final Transaction secure = transaction("https", "www.example.com", 443, "/api/list");
        final var off = mapping("*.example.com", null, JSON, JSON);
        off.setEnabled(false);
        final var https = mapping("*.example.com", "/api/*", null, PROTOBUF);
        https.getLocation().setProtocol("https");
        // Order matters here: a disabled mapping, an https-only one for responses, a catch-all for
        // responses, a www one for requests, and one for another path.
        cfg.getMappings().addAll(List.of(off, https, mapping("*.example.com", null, null, JSON), mapping("www.example.com", "/api/*", PROTOBUF, null),
                mapping("*.example.com", "/other/*", JSON, null)));
        // With the tool off there is no result, even for a matching mapping.
        assertNull(getContentTypeConfig(secure, false), "tool off");

        cfg.setToolEnabled(true);
        // For the https transaction's response, the disabled mapping is skipped and the https one
        // is the first match.
        assertEquals(PROTOBUF, getContentTypeConfig(secure, false).getType());
        // The plain http response fails the https mapping's protocol and falls through to the
        // catch-all, JSON.
        assertEquals(JSON, getContentTypeConfig(plain, false).getType());
        assertEquals(PROTOBUF, getContentTypeConfig(plain, true).getType());
        // example.org matches none of the host patterns.
        assertNull(getContentTypeConfig(transaction("http", "example.org", -1, "/api/list"), false));
        // Port 8443 no longer matches the https transaction on 443, so the catch-all's JSON wins.
        https.getLocation().setPort("8443");
        assertEquals(JSON, getContentTypeConfig(secure, false).getType());
    }

    @Test
    void panelEditsBadImportsAndReloadedSettingsLeaveTheLiveMappingsAlone() throws Exception {
        final Transaction t = transaction("http", "a.test", -1, "/x");
        // The live mapping sits at this transaction's own location with a JSON response.
        cfg.getMappings().add(new TransactionViewerContentTypeManager$ViewerContentTypeMapping(locationOf(t), null, config(JSON, null)));
        SwingUtilities.invokeLater(() -> showMappingForm(null, t));
        // The form for a transaction whose location already has a mapping updates that mapping, so
        // one mapping remains, now with a JSON request side.
        fillForm(null, true, JSON, null);
        assertEquals(1, cfg.getMappings().size());
        assertEquals(JSON, cfg.getMappings().get(0).getRequestType().getType());

        // A copy loaded from disk has its own listeners, and firing on it reaches the listener
        // added here.
        final var reloaded = Configuration.load().getViewerMappingConfiguration();
        reloaded.addPropertyChangeListener(e -> events.add("reloaded"));
        reloaded.fireUpdated();
        assertTrue(events.contains("reloaded"));

        final var panel = new TransactionViewerContentTypeManager$SettingsPanel();
        // A panel loaded from the live settings takes an untick and a location change in its own
        // table.
        now(panel::load);
        now(() -> table(panel).setValueAt(false, 0, 0));
        SwingUtilities.invokeLater(() -> all(panel, TableEditorPanel.class).get(0).edit(0));
        final JDialog f = await("Edit Viewer Mapping");
        now(() -> all(f, JTextField.class).get(0).setText("changed.test"));
        press(f, "OK");
        assertEquals("changed.test", table(panel).getValueAt(0, 1));

        final Path junk = dir.resolve("junk.xml");
        // Text that is not XML and XML holding another type both make import throw, leaving the
        // table at one row.
        for (String text : new String[]{"<not-xml", "<com.xk72.net.Location/>"}) {
            Files.writeString(junk, text);
            assertThrows(IOException.class, () -> panel.importFrom(junk.toFile()));
            assertEquals(1, table(panel).getRowCount());
        }
        // The live mapping keeps its old location and stays enabled, since the panel was never
        // applied with OK.
        assertEquals("http://a.test/x", cfg.getMappings().get(0).getLocation().toString());
        assertTrue(cfg.getMappings().get(0).isEnabled(), "an untick not applied by OK");
    }

}
