/*
 * Pairs a labelled combo box of viewer content types with a ProtobufOptionsPanel, so one side of a
 * mapping can be edited as a ViewerContentTypeConfig. setConfiguration pushes a stored config into
 * both widgets, and buildConfiguration reads them back. The combo's first entry is null, meaning
 * no type, and in that case buildConfiguration returns null. Static helpers load a MacOSSupport
 * implementation by class name and cache it in a shared field.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.FormHelper;
import com.xk72.charles.macos.MacOSSupport;

import java.awt.LayoutManager;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ContentTypeSelector {

    /**
     * Used only as the label text, with ':' appended in addToPanel.
     */
    private String title;

    JComboBox typeCombo;
    ProtobufOptionsPanel protobufPanel;

    public ContentTypeSelector(String title) {

        protobufPanel = new ProtobufOptionsPanel();
        this.title = title;

        // One slot longer than values(), so index 0 can hold null and the combo offers an empty
        // choice ahead of every constant; with nine constants the array has ten entries.
        final TransactionViewer$ViewerContentType[] types = new TransactionViewer$ViewerContentType[1 + TransactionViewer$ViewerContentType.values().length];
        types[0] = null;

        // Copies types.length - 1 elements, which is every constant, into positions 1 onward.
        System.arraycopy(TransactionViewer$ViewerContentType.values(), 0, types, 1, types.length - 1);

        typeCombo = new JComboBox(types);

        // Hide options initially
        protobufPanel.setOptionsVisible(false);

        typeCombo.addItemListener(new TypeSelectionListener(this));

    }

    private ProtobufOptionsPanel getProtobufPanel() {

        return protobufPanel;

    }

    public final void addToPanel(final JPanel target, final String constraints) {

        target.add(new JLabel(title + ":"), constraints);
        target.add(typeCombo);

        protobufPanel.addToPanel(target);

    }

    public final void setConfiguration(TransactionViewerContentTypeManager$ViewerContentTypeConfig c) {

        // A null config selects the empty entry, blanks the protobuf fields and selects the
        // Unknown payload option.
        typeCombo.setSelectedItem(c == null ? null : c.getType());

        // The descriptor must be set before the message type: setDescriptor fills the message-type
        // list synchronously, and the combo only accepts a type that is already in that list.
        protobufPanel.setDescriptor(c == null ? "" : c.getProtobufDescriptor());
        protobufPanel.setMessageType(c == null ? "" : c.getProtobufMessageType());
        protobufPanel.setDelimitedMode(c == null ? null : c.isProtobufDelimited());

    }

    public final TransactionViewerContentTypeManager$ViewerContentTypeConfig buildConfiguration() {

        final TransactionViewer$ViewerContentType viewerContentType = (TransactionViewer$ViewerContentType) typeCombo.getSelectedItem();
        // When no type is chosen the result is no config at all, whatever the protobuf fields
        // hold.
        if (viewerContentType == null) {
            return null;
        } else {
            return new TransactionViewerContentTypeManager$ViewerContentTypeConfig(viewerContentType, protobufPanel.getDescriptor(), protobufPanel.getMessageType(), protobufPanel.isDelimited());
        }

    }

    public static LayoutManager createLayout() {

        return FormHelper.createLayout("hidemode 3");

    }

    /**
     * Leaves title, typeCombo and protobufPanel null, so addToPanel, setConfiguration and
     * buildConfiguration need the titled constructor.
     */
    public ContentTypeSelector() {
    }

    public static MacOSSupport macOsHelper;

    /**
     * Every Throwable is caught, so a failed class lookup or a failing helper check gives false
     * instead of an exception.
     */
    public static boolean isMacOsAvailable() {
        try {
            Class.forName("com.xk72.charles.macos.c");
            return getMacOsHelper().isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Synchronized lazy initialisation: it tries the first class name, quietly falls back to the
     * second, and throws a RuntimeException with the cause's message only if both fail; the
     * instance it finds is cached for later calls.
     */
    public static synchronized MacOSSupport getMacOsHelper() {
        if (macOsHelper == null) {
            try {
                macOsHelper = (MacOSSupport) Class.forName("com.xk72.charles.macos.gui.b").newInstance();
            } catch (Throwable t) {
            }

            if (macOsHelper == null) {
                try {
                    macOsHelper = (MacOSSupport) Class.forName("com.xk72.charles.macos.c").newInstance();
                } catch (Throwable t) {
                    throw new RuntimeException(t.getMessage());
                }
            }
        }
        return macOsHelper;
    }

}
