/*
 * Change listener that commits a mapping from the form panel. It enables the mapping, appends it
 * to the manager's configuration when addNew is set, turns the tool on if it was off, notifies
 * configuration listeners and saves the application config.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class MappingSaveListener

        implements ChangeListener {

    private TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel formPanel;
    /**
     * When false the mapping object is only updated and not appended, so an edited entry is not
     * added to the list again.
     */
    private boolean addNew;

    private TransactionViewerContentTypeManager manager;

    MappingSaveListener(TransactionViewerContentTypeManager manager, TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel formPanel, boolean addNew) {

        this.manager = manager;
        this.formPanel = formPanel;
        this.addNew = addNew;

    }

    public final void stateChanged(ChangeEvent changeEvent) {

        final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration = manager.configuration;

        final TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = formPanel.getValue();
        // Forced on even if the mapping had been disabled, so saving from the editor always leaves
        // it active.
        mapping.setEnabled(true);
        if (addNew) {
            configuration.getMappings().add(mapping);
        }
        if (!configuration.isToolEnabled()) {
            configuration.setToolEnabled(true);
        }
        configuration.fireUpdated();

        CharlesContext.getInstance().saveConfig();

    }

}
