/*
 * A Swing panel stacking an enable checkbox, a blurb, the subclass's content panel, an optional
 * import/export button row and a help label in one column. Subclasses supply the live
 * configuration and move values between it and their widgets: load pushes the live configuration
 * into the widgets, and save pulls them back, calls configurationUpdated and saves through the
 * context. showDialog wraps load and save around a modal OK/Cancel dialog. Import and export go
 * through XStream XML files, and export fills a fresh configuration rather than the live one.
 */
package com.xk72.charles.tools.gui;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormHelper;
import com.xk72.charles.gui.settings.ImportExportPanel;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Settings of a tool that can be switched on and off: an enable box above the tool's own content.
 * OK applies the panel to the live configuration and saves it.
 */
public abstract class EnabledToolSettingsPanel<C extends AbstractEnabledToolConfiguration> extends JPanel {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.tools.gui.EnabledToolSettingsPanel");

    /**
     * Shared application context, used here only to save the configuration after OK.
     */
    protected final CharlesContext ctx = CharlesContext.getInstance();
    /**
     * Subclasses put their own widgets here; it fills the single growing row of the layout.
     */
    protected final EnableAwareJPanel contentPanel = new EnableAwareJPanel(new BorderLayout());

    private final String toolName;
    private final JCheckBox enabledBox;
    /**
     * Stays empty unless the subclass also implements ImportExportPanel.
     */
    private final JPanel buttons = new JPanel(new MigLayout("ins 0"));
    private final JLabel helpLabel = new JLabel();

    public EnabledToolSettingsPanel(String toolName, String blurb) {
        // Five rows in add order: checkbox, blurb, content (the only row that grows), buttons,
        // help.
        super(new MigLayout("wrap 1, fill", "[grow,fill]", "[][][grow,fill][][]"));
        this.toolName = toolName;
        enabledBox = new JCheckBox("Enable " + toolName);
        add(enabledBox);
        add(FormHelper.createBlurb(blurb));
        add(contentPanel);
        add(buttons);
        add(helpLabel);
        // The check runs in the superclass constructor, so it sees the subclass's interfaces even
        // though subclass fields are not yet set.
        if (this instanceof ImportExportPanel) {
            final JButton importButton = new JButton("Import...");
            importButton.addActionListener(e -> chooseFile(true));
            final JButton exportButton = new JButton("Export...");
            exportButton.addActionListener(e -> chooseFile(false));
            buttons.add(importButton);
            buttons.add(exportButton);
        }
    }

    public void setHelp(String help) {
        // The text goes into HTML with a fixed-width div so the label wraps long help at 360
        // pixels; help may itself contain HTML.
        helpLabel.setText("<html><div style='width:360px'><small>" + help + "</small></div></html>");
    }

    public boolean isToolEnabled() {
        return enabledBox.isSelected();
    }

    public void setToolEnabled(boolean enabled) {
        enabledBox.setSelected(enabled);
    }

    /**
     * The configuration that load reads from and save writes into.
     */
    protected abstract C getConfiguration();

    /**
     * Must return a new, empty instance each time; it is used both for export and to register the
     * class's XStream annotations.
     */
    protected abstract C newConfiguration();

    /**
     * Puts what the panel shows into the given configuration.
     */
    protected abstract void populate(C configuration);

    /**
     * Called by save after populate and before the config is saved, so listeners see the new
     * values.
     */
    protected abstract void configurationUpdated();

    /**
     * Shows the given configuration's content in the panel.
     */
    protected abstract void importConfiguration(C configuration);

    /**
     * Shows the live configuration.
     */
    public void load() {
        // The checkbox is set before the content so subclasses can read isToolEnabled while
        // importing.
        final C configuration = getConfiguration();
        setToolEnabled(configuration.isToolEnabled());
        importConfiguration(configuration);
    }

    /**
     * Applies the panel to the live configuration, tells its listeners and saves it.
     */
    public void save() {
        final C configuration = getConfiguration();
        // Order matters: values are written, then announced, then saved, so the saved file holds
        // what listeners were told.
        configuration.setToolEnabled(isToolEnabled());
        populate(configuration);
        configurationUpdated();
        ctx.saveConfig();
    }

    /**
     * Shows the live configuration in a modal dialog titled by the tool name; OK saves.
     */
    public boolean showDialog(Component parent) {
        load();
        // The panel itself is the dialog's message, so it appears above the OK and Cancel buttons.
        final JOptionPane pane = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        final JDialog dialog = pane.createDialog(parent, toolName);
        dialog.setResizable(true);
        dialog.setVisible(true);
        // setVisible blocks until the modal dialog closes, so the choice is already in
        // pane.getValue() here.
        dialog.dispose();
        // Closing the window or pressing Cancel leaves a value other than OK_OPTION, and then
        // nothing is saved.
        if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
            save();
            return true;
        }
        return false;
    }

    private XStream createXStream() {
        final XStream xstream = new XStream();
        // Adds the com.xk72 package tree to the types XStream accepts when reading.
        xstream.allowTypesByWildcard(new String[]{"com.xk72.**"});
        // Annotations are read from the concrete configuration class so the XML uses the names
        // that class declares.
        xstream.processAnnotations(newConfiguration().getClass());
        return xstream;
    }

    public void exportTo(File file) throws IOException {
        // Export writes what the panel shows, not what is live, so unsaved edits are exported too.
        final C configuration = newConfiguration();
        configuration.setToolEnabled(isToolEnabled());
        populate(configuration);
        try (OutputStream out = new FileOutputStream(file)) {
            createXStream().toXML(configuration, out);
        }
    }

    /**
     * Reads a configuration exported by this tool and shows its content in the panel.
     */
    public void importFrom(File file) throws IOException {
        final C configuration;
        try (InputStream in = new FileInputStream(file)) {
            // The configuration is only shown in the panel; it reaches the live configuration only
            // if the user then saves.
            configuration = (C) createXStream().fromXML(in);
            importConfiguration(configuration);
        } catch (XStreamException | ClassCastException e) {
            // Parse and type errors become IOException so chooseFile reports them like any file
            // error.
            throw new IOException("Not a " + toolName + " settings file: " + file, e);
        }
    }

    private void chooseFile(boolean importing) {
        final JFileChooser chooser = new JFileChooser();
        // A cancelled or failed chooser returns without touching the panel or any file.
        if ((importing ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this)) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            if (importing) {
                importFrom(chooser.getSelectedFile());
            } else {
                exportTo(chooser.getSelectedFile());
            }
        } catch (IOException e) {
            // The failure is logged with its cause, and only the message is shown to the user.
            logger.log(Level.INFO, "Settings " + (importing ? "import" : "export") + " failed", e);
            JOptionPane.showMessageDialog(this, e.getMessage(), toolName, JOptionPane.ERROR_MESSAGE);
        }
    }

}
