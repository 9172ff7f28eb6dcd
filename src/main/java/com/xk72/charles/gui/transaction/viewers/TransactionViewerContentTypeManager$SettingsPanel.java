/*
 * Settings panel for the viewer content-type mappings tool. It lists mappings in a table and edits
 * single rows with the mapping form panel. Through the EnabledToolSettingsPanel hooks it copies
 * data between the table and a ViewerContentTypeMappingConfiguration. populate writes the table
 * rows into a configuration, configurationUpdated notifies the live configuration's listeners, and
 * importConfiguration loads imported mappings into the table.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.RowTable;
import com.xk72.charles.gui.lib.TableEditorPanel;
import com.xk72.charles.gui.settings.ImportExportPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;

public class TransactionViewerContentTypeManager$SettingsPanel

        extends EnabledToolSettingsPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration>

        implements ImportExportPanel<TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration> {

    private final TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel tableModel;

    public TransactionViewerContentTypeManager$SettingsPanel() {

        super(TransactionViewerContentTypeManager.getToolName(), CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.blurb"));
        setHelp(ctx.getBundle().getString("tools.ViewerContentType.help"));

        tableModel = new TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel();

        // The row table is built on tableModel, so rows edited in this panel are the same rows
        // that populate later stores in the configuration.
        final TableEditorPanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappingEditPanel = new TableEditorPanel(new RowTable(tableModel), new ColumnWidthConfigurer());
        mappingEditPanel.setEditor(new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(this));
        mappingEditPanel.setOwner(this);

        contentPanel.setContent(mappingEditPanel);

    }

    protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getConfiguration() {

        // Returns the manager's live configuration, whereas newConfiguration gives a fresh empty
        // one.
        return TransactionViewerContentTypeManager.getConfiguration();

    }

    protected TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration newConfiguration() {

        return new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();

    }

    protected void populate(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration) {

        // Hands the table's row list over as the configuration's mapping list.
        configuration.setMappings(tableModel.getRows());

    }

    protected void configurationUpdated() {

        // Notifies listeners of the live configuration obtained from the manager, not of any
        // configuration that was passed to populate.
        TransactionViewerContentTypeManager.getConfiguration().fireUpdated();

    }

    protected void importConfiguration(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration importedConfiguration) {

        // Replaces every table row with the imported mappings, passed through ListUtils.copy; the
        // rows the table held before are discarded.
        tableModel.setRows(ListUtils.copy(importedConfiguration.getMappings()));

    }

}
