package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.net.HostMatcher;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The viewer mappings tool: rules that choose the viewer for transactions at given locations
 * whatever their Content-Type says. There is one instance; its configuration is kept in the
 * program's configuration.
 */
public class TransactionViewerContentTypeManager {

    /**
     * Created eagerly; getInstance refills its configuration on every call.
     */
    private static final TransactionViewerContentTypeManager instance = new TransactionViewerContentTypeManager();

    TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration;

    private TransactionViewerContentTypeManager() {
    }

    /**
     * The single manager, holding the configuration the program's settings hold now.
     */
    public static TransactionViewerContentTypeManager getInstance() {
        // Read again on every call, so a configuration object the program's settings have replaced
        // is picked up.
        instance.configuration = CharlesContext.getInstance().getConfiguration().getViewerMappingConfiguration();
        return instance;
    }

    public static String getToolName() {
        return "Viewer Mappings";
    }

    public static TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getConfiguration() {
        return getInstance().configuration;
    }

    /**
     * The viewer chosen for the request or response of a transaction by the first enabled mapping
     * that matches its location and names a type for that side; null when the tool is off or none
     * does.
     */
    public static TransactionViewerContentTypeManager$ViewerContentTypeConfig getContentTypeConfig(Transaction t, boolean request) {
        final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration c = getConfiguration();
        // With the tool off, or no mapping list, no mapping applies.
        if (t == null || !c.isToolEnabled() || c.getMappings() == null) {
            return null;
        }
        final Location location = locationOf(t);
        // List order matters: the first match wins.
        for (TransactionViewerContentTypeManager$ViewerContentTypeMapping m : c.getMappings()) {
            final Location l = m.getLocation();
            final TransactionViewerContentTypeManager$ViewerContentTypeConfig config = request ? m.getRequestType() : m.getResponseType();
            // A mapping that names no type for this side is skipped, so a later mapping can still
            // supply it. The protocol is wildcard-matched here, apart from the rest of the
            // location.
            if (m.isEnabled() && l != null && config != null && HostMatcher.wildcardMatches(l.getProtocol(), location.getProtocol()) && l.matches(location, true, true)) {
                return config;
            }
        }
        return null;
    }

    static Location locationOf(Transaction t) {
        // A negative port becomes a null port rather than the string "-1".
        return new Location(t.getProtocol(), t.getHost(), t.getPort() < 0 ? null : String.valueOf(t.getPort()), t.getPath());
    }

    public static void showSettings(Component parent) {
        new TransactionViewerContentTypeManager$SettingsPanel().showDialog(parent);
    }

    /**
     * Opens the mapping form for the transaction's location: the mapping already kept for that
     * location, else a new one. Saving it applies it at once.
     */
    public static boolean showMappingForm(Component parent, Transaction t) {
        if (t == null) {
            return false;
        }
        final TransactionViewerContentTypeManager manager = getInstance();
        final Location location = locationOf(t);
        TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = null;
        // Matches by exact location equality, not by wildcard. There is no break, so when several
        // mappings share the location, the last one is edited.
        for (TransactionViewerContentTypeManager$ViewerContentTypeMapping m : manager.configuration.getMappings()) {
            if (location.equals(m.getLocation())) {
                mapping = m;
            }
        }
        final TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel form = new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(parent);
        form.setValue(mapping != null ? mapping : new TransactionViewerContentTypeManager$ViewerContentTypeMapping(location, null, null));
        // The listener is told whether the mapping is new, that is, whether none existed for this
        // location.
        form.addChangeListener(new MappingSaveListener(manager, form, mapping == null));
        return form.showDialog();
    }

    public static Action createSettingsAction(Component parent) {
        return new AbstractAction(getToolName() + "...") {
            public void actionPerformed(ActionEvent e) {
                showSettings(parent);
            }
        };
    }

    public static Action createMappingAction(Component parent, Supplier<Transaction> selected) {
        return new AbstractAction("Viewer Mapping...") {
            public void actionPerformed(ActionEvent e) {
                // The supplier may give null; showMappingForm then returns false without opening
                // anything.
                showMappingForm(parent, selected.get());
            }
        };
    }

}
