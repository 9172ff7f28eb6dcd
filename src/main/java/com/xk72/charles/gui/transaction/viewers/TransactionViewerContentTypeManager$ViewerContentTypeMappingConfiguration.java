/*
 * XStream-aliased tool configuration that holds the list of viewer mappings. It reports those
 * mappings as the locations the tool uses, and callers announce changes through one
 * 'configuration' property event.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.Locatable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("viewerMappings")

public class TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration

        extends AbstractEnabledToolConfiguration

        implements LocationUsingToolConfiguration {

    /**
     * Starts as an empty list; setMappings replaces the list object itself rather than its
     * contents.
     */
    private List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings = new ArrayList<TransactionViewerContentTypeManager$ViewerContentTypeMapping>(0);

    public List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> getMappings() {

        return mappings;
    }

    public void setMappings(List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings) {

        this.mappings = mappings;
    }

    public Collection<? extends Locatable> getUsedLocations() {

        // Each mapping is Locatable, so the mapping list itself serves as the collection of used
        // locations.
        return getMappings();
    }

    public void fireUpdated() {

        // With null old and new values, PropertyChangeSupport always delivers the event, so every
        // call reaches the listeners without any value comparison.
        propertyChangeSupport.firePropertyChange("configuration", null, null);
    }

}
